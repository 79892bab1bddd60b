package com.lorridex.etl.service.impl;

import com.lorridex.etl.service.JobManager;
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

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

/**
 * Runs the real applicationContext.xml and etl-servlet.xml on temporary folders.
 */
public class JobManagerImplTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private XmlWebApplicationContext context;
    private JobManager jobManager;
    private MockMvc mvc;

    @Before
    public void start() {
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
}
