/*
 * Gives typed access to one job object. Its name, version, context and its global, ok, start and
 * end maps are read straight from fields by name through a BeanAccessorImpl. runJob and
 * getErrorMessage call its methods by name. A JobReport can be attached to the instance for the
 * run.
 */
package com.lorridex.etl.model;

import com.lorridex.etl.util.BeanAccessor;
import com.lorridex.etl.util.BeanAccessorImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A Talend-generated job object from another bundle's class loader, reached by reflection.
 */
public class JobInstance {
    private BeanAccessor job;
    private JobReport report;

    public JobInstance(Object job) {
        this.job = new BeanAccessorImpl(job);
    }

    /**
     * The return type is only a cast, so a field of another type fails with ClassCastException. A
     * field that does not exist makes the accessor throw a BeansException.
     */
    public String getContextStr() {
        return job.getFieldValue("contextStr");
    }
    public String getJobName() {
        return job.getFieldValue("jobName");
    }
    public String getJobVersion() {
        return job.getFieldValue("jobVersion");
    }
    public Map<String, Object> getGlobalMap() {
        return job.getFieldValue("globalMap");
    }
    public Map<String, Object> getOkHash() {
        return job.getFieldValue("ok_Hash");
    }
    public Map<String, Object> getEndHash() {
        return job.getFieldValue("end_Hash");
    }
    public Map<String, Object> getStartHash() {
        return job.getFieldValue("start_Hash");
    }
    public String getErrorMessage() {
        return job.invoke("getExceptionStackTrace");
    }

    public int runJob(Map<String, String> params) {
        List<String> args = new ArrayList<String>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            // Each entry becomes one argument holding the whole text, for example input=/tmp/a
            // gives "--context_param input=/tmp/a". A null map throws NullPointerException.
            args.add("--context_param " + entry.getKey() + "=" + entry.getValue());
        }
        // The cast to Object passes the array as one argument to the varargs invoke, so the job's
        // method gets one String[] and not each string separately.
        return job.<Integer>invoke("runJobInTOS", (Object) args.toArray(new String[0]));
    }

    public JobReport getReport() {
        return report;
    }
    public void setReport(JobReport report) {
        this.report = report;
    }
}
