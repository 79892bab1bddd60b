// Stand-in for a Talend-generated job: counts the lines of the file named by the context's input,
// sleeping delay ms at each line, and writes the count to the file named by output, if any.
package demo.wordcount_0_1;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import routines.system.api.TalendJob;

public class WordCount implements TalendJob {
    private final String jobName = "WordCount";
    private final String jobVersion = "0.1";
    private String contextStr = "Default";
    private Map<String, Object> globalMap = new HashMap<String, Object>();
    private Map<String, Boolean> ok_Hash = new HashMap<String, Boolean>();
    private Map<String, Long> start_Hash = new HashMap<String, Long>();
    private Map<String, Long> end_Hash = new HashMap<String, Long>();
    private String status = "";
    private String exceptionStackTrace;

    public String getExceptionStackTrace() {
        return exceptionStackTrace;
    }

    public int runJobInTOS(String[] args) {
        String component = "tFileRowCount_1";
        start_Hash.put(component, System.currentTimeMillis());
        try {
            Properties context = new Properties();
            context.load(getClass().getResourceAsStream("contexts/" + contextStr + ".properties"));
            // Every argument is read as a --context_param pair and the context stays Default.
            // Talend-generated jobs also accept other options, such as --context= to choose the
            // context.
            for (String arg : args) {
                String[] param = arg.substring("--context_param ".length()).split("=", 2);
                context.setProperty(param[0], param[1]);
            }
            List<String> lines = Files.readAllLines(Paths.get(context.getProperty("input")));
            for (String line : lines) {
                Thread.sleep(Long.parseLong(context.getProperty("delay")));
            }
            globalMap.put(component + "_COUNT", lines.size());
            if (!context.getProperty("output").isEmpty()) {
                Files.write(Paths.get(context.getProperty("output")), Arrays.asList("" + lines.size()));
            }
            ok_Hash.put(component, true);
            status = "end";
            return 0;
        } catch (Exception e) {
            ok_Hash.put(component, false);
            status = "failure";
            StringWriter trace = new StringWriter();
            e.printStackTrace(new PrintWriter(trace));
            exceptionStackTrace = trace.toString();
            return 1;
        } finally {
            end_Hash.put(component, System.currentTimeMillis());
        }
    }
}
