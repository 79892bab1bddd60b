/*
 * Keeps reports in a concurrent map keyed by id and answers lookups by id as well as filtered,
 * paged queries. Saving a report whose id is already stored replaces the earlier one, and each
 * query scans every stored report.
 */
package com.lorridex.etl.service.impl;

import com.gtis.common.Page;
import com.lorridex.etl.model.JobReport;
import com.lorridex.etl.service.JobReportManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the reports in memory.
 */
public class JobReportManagerImpl implements JobReportManager {
    private Map<String, JobReport> reports = new ConcurrentHashMap<String, JobReport>();

    public JobReport saveJobReport(JobReport report) {
        // A report saved without an id gets a random UUID. The same object is stored and returned,
        // so the caller's instance carries the new id.
        if (report.getId() == null) {
            report.setId(UUID.randomUUID().toString());
        }
        reports.put(report.getId(), report);
        return report;
    }

    public JobReport getJobReport(String id) {
        return reports.get(id);
    }

    public Page<JobReport> getJobReport(String name, Boolean success, Date start, Date end, int offset, int limit) {
        List<JobReport> list = new ArrayList<JobReport>();
        for (JobReport report : reports.values()) {
            Date startAt = report.getStartAt();
            // A null filter is skipped. The start and end bounds are inclusive, and a report with
            // no start time fails any date filter that is set.
            if ((name == null || name.equals(report.getName()))
                    && (success == null || success == (report.getRet() == 0))
                    && (start == null || startAt != null && !startAt.before(start))
                    && (end == null || startAt != null && !startAt.after(end))) {
                list.add(report);
            }
        }
        // Newest first; reports with no start time go last.
        list.sort(Comparator.comparing(JobReport::getStartAt, Comparator.nullsLast(Comparator.reverseOrder())));
        // Clamping keeps subList in range: with 3 matches, offset 5 and limit 10 give an empty
        // page whose total is still 3.
        int from = Math.min(offset, list.size());
        return new Page<JobReport>(list.subList(from, Math.min(from + limit, list.size())), list.size());
    }
}
