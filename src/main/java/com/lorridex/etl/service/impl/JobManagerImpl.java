/*
 * Keeps a registry of jobs discovered as OSGi services, stores each job's preferences, crontab and
 * enable flag in a per-job .cfg file, and runs jobs on a TaskScheduler. A ServiceTracker opened by
 * init passes matching services to jobAdded and jobRemoved, which create registry entries through
 * saveJob or cancel them through stopJobByName. Cron schedules and one-off runs share the
 * scheduledjobs map keyed by future id. Each JobTask finds its own future there, lists its live
 * JobInstance in jobInstances while it runs, and saves a JobReport when it ends. The setters must
 * be called before init, because init and the tracker callbacks use the bundle context.
 */
package com.lorridex.etl.service.impl;

import com.lorridex.etl.model.Job;
import com.lorridex.etl.model.JobFuture;
import com.lorridex.etl.model.JobInstance;
import com.lorridex.etl.model.JobListener;
import com.lorridex.etl.model.JobReport;
import com.lorridex.etl.service.JobManager;
import com.lorridex.etl.service.JobReportManager;
import com.lorridex.etl.util.CfgUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;

import org.apache.commons.lang.StringUtils;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Filter;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.Resource;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.support.CronTrigger;

public class JobManagerImpl implements JobManager, JobListener{
    protected final static Logger LOG = LoggerFactory.getLogger(JobManagerImpl.class);

    @Autowired private JobReportManager jobReportManager;
    /**
     * Registered jobs keyed by name; getJob hands out clones, so callers edit a copy until they
     * pass it to saveJob.
     */
    private Map<String, Job> jobs = new ConcurrentHashMap<String, Job>();
    /**
     * Keyed by JobFuture id and holding both cron schedules and one-off runs, so one job name can
     * appear under several ids.
     */
    private Map<String, JobFuture> scheduledjobs = new ConcurrentHashMap<String, JobFuture>();
    /**
     * Holds a run's JobInstance only while JobTask.run is executing it, keyed by the same future
     * id.
     */
    private Map<String, JobInstance> jobInstances = new ConcurrentHashMap<String, JobInstance>();
    private TaskScheduler taskScheduler;
    private BundleContext context;
    private File cfgRoot;

    public void setTaskScheduler(TaskScheduler taskScheduler) {
        this.taskScheduler = taskScheduler;
    }
    public void setBundleContext(BundleContext context){
        this.context = context;
    }
    /**
     * Resolved to a File at once; Spring's getFile throws IOException if the resource is not
     * backed by the file system.
     */
    public void setCfgRoot(Resource cfgRoot) throws IOException {
        this.cfgRoot = cfgRoot.getFile();
    }

    /**
     * If cloning throws CloneNotSupportedException, the stored instance itself is returned instead
     * of a copy.
     */
    public Job getJob(String jobName){
        Job job = jobs.get(jobName);
        try {
            if(job != null)
                job = job.clone();
        } catch (CloneNotSupportedException ignored) {
        }
        return job;
    }

    /**
     * Empty preferences mark a job that still has to be read from its defaults and .cfg file,
     * which can also set its crontab and enable flag; otherwise the given preferences are written
     * out. Example: stored job enabled with "0 0 * * * ?", new job enabled with "0 30 * * * ?":
     * crontabChange is true, so the old futures are cancelled and a new cron schedule is started.
     */
    public Job saveJob(Job job){
        if(job.getPreferences().isEmpty()) {
            loadJobCfg(job);
        }else {
            saveJobCfg(job);
        }
        Job srcJob = jobs.get(job.getName());
        if(srcJob != null){
            // A null crontab on the incoming job counts as no change, so the stored schedule is
            // kept.
            boolean crontabChange = job.getCrontab() != null && !job.getCrontab().equals(srcJob.getCrontab());
            // Runs before the enable branch so the old futures are cancelled before any new
            // schedule is registered.
            if(srcJob.isEnable() && (crontabChange || !job.isEnable())){
                changeJobSchedule(job, false);
            }
            if(job.isEnable() && (crontabChange || !srcJob.isEnable())){
                changeJobSchedule(job, true);
            }
        }else if(job.isEnable()){
            changeJobSchedule(job, true);
        }
        // Stored only after scheduling, which replaces any previous Job under this name.
        jobs.put(job.getName(), job);

        return job;
    }

    /**
     * Writes only values that are non-blank and differ from the default; any other entry is reset
     * in the job's own map to the default value. Example: default batch=100 and preference
     * batch="" writes nothing for batch and sets the preference back to "100".
     */
    private void saveJobCfg(Job job) {
        Properties props = new Properties(), defProps = loadDefaultCfg(job);
        for(Map.Entry<String, String> entry : job.getPreferences().entrySet()){
            String defValue = defProps.getProperty(entry.getKey());
            String value = entry.getValue();
            if(StringUtils.isNotBlank(value) && !value.equals(defValue))
                props.put(entry.getKey(), value);
            else
                entry.setValue(defValue);
        }
        // The reserved keys _crontab and _enable share the file with the preferences, and
        // loadJobCfg splits them out again.
        if(job.getCrontab() != null)
            props.put("_crontab", job.getCrontab());
        props.put("_enable", String.valueOf(job.isEnable()));
        CfgUtils.save(props, getCfgFile(job));
    }

    private File getCfgFile(Job job){
        return new File(cfgRoot, job.getName() + ".cfg");
    }

    /**
     * The .cfg file, if present, is loaded into the same Properties that already holds the class
     * defaults.
     */
    private void loadJobCfg(Job job) {
        Properties props = loadDefaultCfg(job);
        File cfg = getCfgFile(job);
        if(cfg.exists()) {
            CfgUtils.load(props, cfg);
        }
        Map<String, String> map = job.getPreferences();
        for(Map.Entry<Object, Object> entry: props.entrySet()){
            String name = (String) entry.getKey();
            String value = (String) entry.getValue();
            // The reserved keys go to job fields; every other key becomes a preference.
            if("_enable".equals(name))
                job.setEnable(Boolean.valueOf(value));
            else if("_crontab".equals(name))
                job.setCrontab(value);
            else
                map.put(name, value);
        }

    }

    /**
     * Creates a throwaway instance of the job class to learn its context name, then reads
     * contexts/<name>.properties from the class's resources. On any failure it logs the error and
     * falls back to props.
     */
    private Properties loadDefaultCfg(Job job) {
        Properties props = new Properties();
        try {
            JobInstance instance = new JobInstance(job.getJobClass().newInstance());
            String s = "contexts/" + instance.getContextStr() +".properties";
            return CfgUtils.load(props, job.getJobClass().getResourceAsStream(s));
        } catch (Exception e) {
            LOG.error("Load job "+job.getName()+ " props error", e);
            return props;
        }
    }

    /**
     * Uninstalls every bundle whose symbolic name equals the job name. The registry entry is
     * dropped later, when the tracker reports the service's removal through jobRemoved.
     */
    public void removeJob(String jobName){
        for(Bundle bundle: context.getBundles()){
            if(bundle.getSymbolicName().equals(jobName)){
                try {
                    bundle.uninstall();
                } catch (BundleException e) {
                    LOG.error("Remove job "+jobName+" error", e);
                }
            }
        }
    }

    /**
     * The name is used as the bundle location. Returns true after starting the bundle and pausing
     * 200 ms; returns false on a BundleException or an interruption.
     */
    public boolean installJob(String name, InputStream inputStream ){
        try {
            Bundle bundle = context.installBundle(name, inputStream);
            bundle.start();
            Thread.sleep(200);
            return true;
        } catch (BundleException e) {
            LOG.error("install job "+name+" error", e);
        } catch (InterruptedException ignored) {}
        return false;
    }

    /**
     * The list is a new sorted copy, but it holds the stored Job objects themselves, not clones.
     */
    public List<Job> getJobs(){
        List<Job> list = new ArrayList<Job>(jobs.values());
        Collections.sort(list);
        return  list;
    }

    public List<JobFuture> getJobFutures(){
        List<JobFuture> list = new ArrayList<JobFuture>(scheduledjobs.values());
        Collections.sort(list);
        return list;
    }

    /**
     * Schedules a single run 10 ms ahead. Locking the task makes its synchronized run wait until
     * the future id is set and the future is registered, even if the scheduler starts it at once.
     * The returned id also identifies the run's report.
     */
    public String runJob(final String jobName, final Map<String, String> params) {
        JobTask task = new JobTask(params);
        synchronized (task) {
            JobFuture future = new JobFuture(jobName, taskScheduler.schedule(task, new Date(System.currentTimeMillis() + 10L)));
            task.setFutureId(future.getId());
            registerJobFuture(future);
            return future.getId();
        }
    }

    /**
     * Interrupts a running execution and clears both maps even when the id is unknown; a task that
     * is interrupted still saves its report in its finally block.
     */
    public void stopJob(String futureId){
        ScheduledFuture future = scheduledjobs.get(futureId);
        if(future != null)
            future.cancel(true);
        scheduledjobs.remove(futureId);
        jobInstances.remove(futureId);
    }

    public JobInstance getJobInstance(String futureId){
        return jobInstances.get(futureId);
    }

    /**
     * Returns the live concurrent map, not a copy, so callers see runs start and finish.
     */
    public Map<String, JobInstance> getJobInstances(){
        return jobInstances;
    }

    /**
     * jobName must be registered, since the looked-up job is dereferenced directly. The schedule
     * changes first, then the flag is flipped and the .cfg file rewritten.
     */
    public void setJobEnable(String jobName, boolean enable){
        Job job = jobs.get(jobName);
        if(job.isEnable() != enable){
            changeJobSchedule(job, enable);
            job.setEnable(enable);
            saveJobCfg(job);
        }
    }

    /**
     * Enabling a job with no crontab schedules nothing. Disabling cancels every future under the
     * job name, including one-off runs started by runJob.
     */
    protected void changeJobSchedule(Job job, boolean enable){
        if(enable) {
            if(job.getCrontab() != null) {
                JobTask task = new JobTask();
                synchronized (task) {
                    // The same lock handshake as runJob protects every cron firing, since each one
                    // calls this task's synchronized run.
                    JobFuture future = new JobFuture(job.getName(), taskScheduler.schedule(task, new CronTrigger(job.getCrontab())));
                    task.setFutureId(future.getId());
                    registerJobFuture(future);
                }
            }
        }else{
            stopJobByName(job.getName());
        }

    }

    /**
     * cancel(false) lets a run already in progress finish. Removing through the iterator is
     * supported by ConcurrentHashMap while other threads update the map.
     */
    protected void stopJobByName(String jobName){
        Iterator<Map.Entry<String, JobFuture>> it = scheduledjobs.entrySet().iterator();
        while(it.hasNext()){
            JobFuture future = it.next().getValue();
            if(jobName.equals(future.getJobName())){
                future.cancel(false);
                it.remove();
                jobInstances.remove(future.getId());
            }
        }
    }

    /**
     * Runs one execution of a job: the future id ties it to its JobFuture, and params, if any,
     * override the job's preferences.
     */
    private class JobTask implements Runnable {
        private String futureId;
        private Map<String, String> params;

        /**
         * Used for cron runs, where params stay null and only the stored preferences apply.
         */
        private JobTask() {
        }

        public JobTask(Map<String, String> params) {
            this.params = params;
        }

        public void setFutureId(String futureId) {
            this.futureId = futureId;
        }

        // Takes the lock that runJob and changeJobSchedule hold until the future id is set.
        public synchronized void run() {
            // Depends on the future being registered before run starts, which the lock on this
            // task guarantees.
            JobFuture future = scheduledjobs.get(futureId);
            Job job = jobs.get(future.getJobName());
            JobReport report = new JobReport();
            // A future with no next time is a one-off run, so the report takes the future id; cron
            // runs leave the report id unset.
            if(!future.hasNextTime()) {
                report.setId(futureId);
            }
            JobInstance instance = null;
            Map<String, Object> detail = new LinkedHashMap<String, Object>();
            try {
                // Copies the preferences so the run-specific params never change the stored job.
                // Example: preference batch=100 with param batch=500 runs with 500.
                Map<String, String> map = new HashMap<String, String>(job.getPreferences());
                if (this.params != null) {
                    map.putAll(this.params);
                }
                report.setName(job.getName());
                instance = new JobInstance(job.getJobClass().newInstance());
                jobInstances.put(futureId, instance);
                instance.setReport(report);
                report.setStartAt(new Date());
                report.setRet(instance.runJob(map));// blocking
            } catch (Exception e) {
                LOG.debug("Run job " + future.getJobName() + " error", e);
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                detail.put("errorMessage", sw.toString());
            } finally {
                // One-off futures are removed once they finish, but cron futures stay registered
                // for their next firing.
                jobInstances.remove(futureId);
                if(!future.hasNextTime()) {
                    scheduledjobs.remove(futureId);
                }
                report.setFinishAt(new Date());
                // instance stays null if the job class cannot be instantiated, so the detail then
                // holds only the exception's errorMessage.
                if(instance != null) {
                    detail.put("global", instance.getGlobalMap());
                    detail.put("ok", instance.getOkHash());
                    detail.put("end", instance.getEndHash());
                    detail.put("start", instance.getStartHash());
                    // A positive return code counts as failure and stores the instance's own error
                    // message.
                    if(report.getRet() > 0){
                        detail.put("errorMessage", instance.getErrorMessage());
                    }
                }
                report.setDetailMap(detail);
                jobReportManager.saveJobReport(report);
            }
        }
    }

    /**
     * Bridges ServiceTracker callbacks to a JobListener, passing each service's "name" property as
     * the job name.
     */
    private class Customizer implements ServiceTrackerCustomizer {
        private JobListener jobListener;

        private Customizer(JobListener jobListener) {
            this.jobListener = jobListener;
        }

        @Override
        public Object addingService(ServiceReference reference) {
            LOG.info("Service with reference " + reference  + " added");
            // Returning null leaves the reference untracked, so only services that could be
            // obtained are reported and later removed.
            Object service = context.getService(reference);
            if(service != null){
                jobListener.jobAdded(service, (String) reference.getProperty("name"));
            }
            return service;
        }

        @Override
        public void modifiedService(ServiceReference reference, Object job) {
            LOG.info("Service " + job + " modified");
        }

        @Override
        public void removedService(ServiceReference reference, Object service) {
            LOG.info("Service " + service + " removed");
            jobListener.jobRemoved(service, (String) reference.getProperty("name"));
            // Releases the service obtained in addingService, after the listener has been told.
            context.ungetService(reference);
        }
    }

    /**
     * The tracker receives only services registered under the TalendJob interface. Opening it also
     * reports services that are already registered, so existing jobs enter the registry now.
     */
    public void init() {
        LOG.info("init calling, creating and opening ServiceTracker...");

        Filter filter = null;
        try {
            filter = this.context.createFilter("(objectClass=routines.system.api.TalendJob)");
        } catch (InvalidSyntaxException e) {
            LOG.error("create jobs filter error ", e);
        }
        ServiceTracker serviceTracker = new ServiceTracker(this.context, filter, new Customizer(this));
        serviceTracker.open();
    }
    private JobFuture registerJobFuture(JobFuture jobFuture) {
        scheduledjobs.put(jobFuture.getId(), jobFuture);
        return jobFuture;
    }

    /**
     * The new Job is given no preferences here, so saveJob takes its load branch and fills them
     * from the defaults and the .cfg file.
     */
    public void jobAdded(Object object, String name) {
        JobInstance instance = new JobInstance(object);
        Job job = new Job();
        job.setName(name);
        job.setVersion(instance.getJobVersion());
        job.setJobClass(object.getClass());
        saveJob(job);

    }
    /**
     * The registry entry is removed under the name the instance reports, while futures are
     * cancelled under the service's "name" property.
     */
    public void jobRemoved(Object object, String name){
        JobInstance instance = new JobInstance(object);
        jobs.remove(instance.getJobName());
        stopJobByName(name);
    }

}
