/*
 * Stores job run reports and finds them by id, or pages them by name, outcome and time range.
 */
package com.lorridex.etl.service;

import com.lorridex.etl.model.JobReport;
import com.gtis.common.Page;

import java.util.Date;

public interface JobReportManager {

    JobReport saveJobReport(JobReport report);
    JobReport getJobReport(String id);
    Page<JobReport> getJobReport(String name, Boolean success, Date start, Date end, int offset, int limit);
}
