// Stand-in for a Talend-generated job bundle's activator: registers the job as a TalendJob service.
package demo.wordcount_0_1;

import java.util.Hashtable;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import routines.system.api.TalendJob;

public class Activator implements BundleActivator {

    public void start(BundleContext context) {
        Hashtable<String, Object> props = new Hashtable<String, Object>();
        props.put("name", "WordCount");
        context.registerService(TalendJob.class.getName(), new WordCount(), props);
    }

    public void stop(BundleContext context) {
    }
}
