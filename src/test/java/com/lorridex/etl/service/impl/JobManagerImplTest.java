/*
 * Checks the JobManager and two web pages against the Spring configuration, with the cfg and
 * bundle folders pointed into a temporary folder. The tests cover installing the WordCount job,
 * running it, reading its reports, keeping a schedule across a restart, and stopping a run. Each
 * test gets a new context from start and ends with stop, which also waits for the OSGi framework
 * to halt. Runs go on in the background, so the helpers poll for their results.
 */
package com.lorridex.etl.service.impl;

import com.lorridex.etl.model.Job;
import com.lorridex.etl.model.JobReport;
import com.lorridex.etl.service.JobManager;
import com.lorridex.etl.service.JobReportManager;
import com.lorridex.etl.util.CfgUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.launch.Framework;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.XmlWebApplicationContext;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.*;

/**
 * The real configuration on temporary folders, with the stand-in job bundle.
 */
public class JobManagerImplTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private XmlWebApplicationContext context;
    private JobManager jobManager;
    private MockMvc mvc;

    @Before
    public void start() {
        // Must be set before refresh, because cfg() later reads the job's saved file from tmp/cfg.
        // These properties are JVM-wide and stay set after the test.
        System.setProperty("etl.cfg.dir", tmp.getRoot() + "/cfg");
        System.setProperty("etl.bundle.dir", tmp.getRoot() + "/bundles");
        context = new XmlWebApplicationContext();
        context.setServletContext(new MockServletContext());
        context.setConfigLocations("classpath:applicationContext.xml", "file:src/main/webapp/WEB-INF/etl-servlet.xml");
        context.refresh();
        jobManager = context.getBean(JobManager.class);
        mvc = MockMvcBuilders.webAppContextSetup(context).build();
    }

    @After
    public void stop() throws Exception {
        // The framework bean is fetched before close, since a closed context refuses getBean.
        // Waiting up to 10 s keeps the next start from meeting a framework that is still stopping.
        Framework felix = context.getBean(Framework.class);
        context.close();
        felix.waitForStop(10000);
    }

    @Test
    public void pagesShowJobsFuturesAndInstances() throws Exception {
        mvc.perform(get("/schedule/schedule")).andExpect(view().name("schedule"))
                .andExpect(model().attributeExists("jobs", "futures"));
        mvc.perform(get("/running/running")).andExpect(view().name("running"))
                .andExpect(model().attributeExists("instances"));
    }

    private Job install() throws Exception {
        File jar = new File("stubs/talend-job/target/talend-job.jar");
        assertTrue(jobManager.installJob(jar.toURI().toString(), new FileInputStream(jar)));
        return jobManager.getJob("WordCount");
    }

    private JobReport report(String id) throws InterruptedException {
        JobReportManager reports = context.getBean(JobReportManager.class);
        // Waits at most 100 × 50 ms, about 5 s, and then returns null if no report has arrived.
        for (int i = 0; i < 100 && reports.getJobReport(id) == null; i++) {
            Thread.sleep(50);
        }
        return reports.getJobReport(id);
    }

    private Map<String, String> input(String... lines) throws Exception {
        File input = tmp.newFile();
        Files.write(input.toPath(), Arrays.asList(lines));
        // Copied into a HashMap because singletonMap cannot be changed, and stopLinkEndsARun adds
        // delay to it.
        return new HashMap<String, String>(Collections.singletonMap("input", input.getPath()));
    }

    private Properties cfg() {
        Properties props = new Properties();
        CfgUtils.load(props, new File(tmp.getRoot(), "cfg/WordCount.cfg"));
        return props;
    }

    @Test
    public void installAndRun() throws Exception {
        Job job = install();
        assertEquals("0.1", jobManager.getJobs().get(0).getVersion());
        assertEquals("0", job.getPreferences().get("delay"));
        // getJob hands out a copy, so changing its preferences without saveJob leaves the stored
        // delay at 0.
        job.getPreferences().put("delay", "1");
        assertEquals("0", jobManager.getJob("WordCount").getPreferences().get("delay"));

        JobReport report = report(jobManager.runJob("WordCount", input("a", "b")));
        assertEquals(0, report.getRet());
        // Two input lines give a row count of 2 in the global map of the report details.
        assertEquals(2, ((Map<?, ?>) report.getDetailMap().get("global")).get("tFileRowCount_1_COUNT"));
        // A missing input file makes the job return 1, and errorMessage names the file.
        report = report(jobManager.runJob("WordCount", Collections.singletonMap("input", "missing")));
        assertEquals(1, report.getRet());
        assertTrue(report.getDetailMap().get("errorMessage").toString().contains("missing"));
        // Running a name that is not installed still gives an id and a report, which carries an
        // errorMessage.
        assertNotNull(report(jobManager.runJob("Missing", null)).getDetailMap().get("errorMessage"));
    }

    @Test
    public void scheduleSurvivesRestartUntilDisabledOrRemoved() throws Exception {
        Job job = install();
        // Midnight each day, so the future exists but does not fire during the test.
        job.setCrontab("0 0 0 * * *");
        job.setEnable(true);
        jobManager.saveJob(job);
        assertEquals("WordCount", jobManager.getJobFutures().get(0).getJobName());
        // Schedule settings are written to the job's cfg file under keys that start with an
        // underscore.
        assertEquals("0 0 0 * * *", cfg().getProperty("_crontab"));
        assertEquals("true", cfg().getProperty("_enable"));

        // Calling stop and then start builds a new context on the same folders, so the schedule
        // has to come back from the cfg file.
        stop();
        start();
        job = jobManager.getJob("WordCount");
        assertEquals("0 0 0 * * *", job.getCrontab());
        assertEquals(1, jobManager.getJobFutures().size());

        job.setEnable(false);
        jobManager.saveJob(job);
        // Disabling drops the future and writes _enable false. setJobEnable turns it back on
        // without a saveJob.
        assertTrue(jobManager.getJobFutures().isEmpty());
        assertEquals("false", cfg().getProperty("_enable"));
        jobManager.setJobEnable("WordCount", true);
        assertEquals(1, jobManager.getJobFutures().size());
        jobManager.removeJob("WordCount");
        assertTrue(jobManager.getJobs().isEmpty());
        assertNull(jobManager.getJob("WordCount"));
        assertTrue(jobManager.getJobFutures().isEmpty());
    }

    @Test
    public void stopLinkEndsARun() throws Exception {
        install();
        Map<String, String> params = input("a", "b", "c", "d", "e");
        // A 1000 ms delay at each of five lines keeps the run busy for about 5 s, which leaves
        // time to stop it.
        params.put("delay", "1000");
        String id = jobManager.runJob("WordCount", params);
        // Waits until the run shows up as a running instance before requesting the stop.
        for (int i = 0; i < 100 && jobManager.getJobInstance(id) == null; i++) {
            Thread.sleep(50);
        }
        mvc.perform(get("/running/stop/" + id)).andExpect(redirectedUrl("/running/running"));
        // A stopped run ends with ret 1.
        assertEquals(1, report(id).getRet());
        jobManager.stopJob(id);
    }
}
