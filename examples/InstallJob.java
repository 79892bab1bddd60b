// The README's example: installs the stand-in job to run each minute on a file, runs it once, prints the report.
import com.lorridex.etl.model.Job;
import com.lorridex.etl.model.JobReport;
import com.lorridex.etl.service.JobManager;
import com.lorridex.etl.service.JobReportManager;

import java.io.File;
import java.io.FileInputStream;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class InstallJob {
    public static void main(String[] args) throws Exception {
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("applicationContext.xml");
        JobManager jobManager = context.getBean(JobManager.class);
        File jar = new File("stubs/talend-job/target/talend-job.jar");
        jobManager.installJob(jar.toURI().toString(), new FileInputStream(jar));
        // getJob gives a copy, so the edits below take effect only once saveJob stores them.
        Job job = jobManager.getJob("WordCount");
        // args[0] must name the input file; with no argument this throws
        // ArrayIndexOutOfBoundsException.
        job.getPreferences().put("input", args[0]);
        job.getPreferences().put("delay", "1000");
        // Six fields with seconds first, so it fires at second 0 of every minute.
        job.setCrontab("0 * * * * *");
        job.setEnable(true);
        jobManager.saveJob(job);
        // Returns the run's id at once, while the run and its report follow in the background.
        String id = jobManager.runJob("WordCount", null);
        JobReportManager reports = context.getBean(JobReportManager.class);
        // Polls every 100 ms with no limit, unlike the tests, which give up after about 5 s.
        while (reports.getJobReport(id) == null) {
            Thread.sleep(100);
        }
        JobReport report = reports.getJobReport(id);
        System.out.println(report.getName() + " ret " + report.getRet() + " " + report.getDetailMap());
        context.close();
    }
}
