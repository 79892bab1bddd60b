/*
 * Contract for managing named ETL jobs: finding, saving, installing from a stream and removing
 * them, and listing them. runJob returns a future id, which is then used to stop a run or inspect
 * its live instance; setJobEnable switches a job's scheduling on or off.
 */
package com.lorridex.etl.service;

import com.lorridex.etl.model.Job;
import com.lorridex.etl.model.JobFuture;
import com.lorridex.etl.model.JobInstance;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface JobManager {
    Job getJob(String jobName);
    Job saveJob(Job job);
    void removeJob(String jobName);
    boolean installJob(String name, InputStream inputStream );
    List<Job> getJobs();

    List<JobFuture> getJobFutures();
    String runJob(String jobName, Map<String, String> params);
    void stopJob(String futureId);
    JobInstance getJobInstance(String futureId);
    Map<String, JobInstance> getJobInstances();

    void setJobEnable(String jobName, boolean enable);
}
