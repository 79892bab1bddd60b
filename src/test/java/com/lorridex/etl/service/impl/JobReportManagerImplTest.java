/*
 * Saves three reports straight into a JobReportManagerImpl, with no Spring context, and checks
 * lookup by id, each filter, the newest-first order and paging.
 */
package com.lorridex.etl.service.impl;

import com.gtis.common.Page;
import com.lorridex.etl.model.JobReport;
import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class JobReportManagerImplTest {
    private JobReportManagerImpl manager = new JobReportManagerImpl();

    private JobReport save(String name, int ret, long startAt) {
        JobReport report = new JobReport();
        report.setName(name);
        report.setRet(ret);
        report.setStartAt(new Date(startAt));
        return manager.saveJobReport(report);
    }

    private List<JobReport> query(String name, Boolean success, Date start, Date end) {
        return manager.getJobReport(name, success, start, end, 0, 10).getItems();
    }

    @Test
    public void queryFiltersNewestFirstAndPages() {
        // a is name a, success, t=1000; b is name a, failure, t=2000; c is name b, success,
        // t=3000.
        JobReport a = save("a", 0, 1000), b = save("a", 1, 2000), c = save("b", 0, 3000);
        assertSame(b, manager.getJobReport(b.getId()));
        assertEquals(Arrays.asList(c, b, a), query(null, null, null, null));
        assertEquals(Arrays.asList(b, a), query("a", null, null, null));
        assertEquals(Arrays.asList(c, a), query(null, true, null, null));
        assertEquals(Arrays.asList(b), query(null, false, null, null));
        // Both date bounds are inclusive: start 2000 keeps c and b, which sits exactly at 2000,
        // and end 2000 keeps b and a.
        assertEquals(Arrays.asList(c, b), query(null, null, new Date(2000), null));
        assertEquals(Arrays.asList(b, a), query(null, null, null, new Date(2000)));
        // Offset 1 with limit 1 skips c and returns only b, while the total still counts all 3
        // matches.
        Page<JobReport> page = manager.getJobReport(null, null, null, null, 1, 1);
        assertEquals(Arrays.asList(b), page.getItems());
        assertEquals(3, page.getTotal());
    }
}
