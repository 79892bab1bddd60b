/*
 * Holds one installed job's settings: name, version, the class to run, a cron expression, an
 * enable flag and string preferences. Jobs sort by name through compareTo, and clone returns a
 * copy with its own preferences map, so changing the copy's preferences leaves the source map as
 * it was, while the other fields are shared as plain references.
 */
package com.lorridex.etl.model;

import java.util.HashMap;
import java.util.Map;

public class Job implements Comparable<Job>, Cloneable {
    private String name;
    private String version;
    private Class<?> jobClass;
    private String crontab;
    private boolean enable;
    private Map<String, String> preferences = new HashMap<String, String>();

    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public String getVersion() {
        return version;
    }
    public void setVersion(String version) {
        this.version = version;
    }
    public Class<?> getJobClass() {
        return jobClass;
    }
    public void setJobClass(Class<?> jobClass) {
        this.jobClass = jobClass;
    }
    public String getCrontab() {
        return crontab;
    }
    public void setCrontab(String crontab) {
        this.crontab = crontab;
    }
    public boolean isEnable() {
        return enable;
    }
    public void setEnable(boolean enable) {
        this.enable = enable;
    }
    public Map<String, String> getPreferences() {
        return preferences;
    }

    public int compareTo(Job o) {
        // Throws NullPointerException if either name is null; the order is case-sensitive String
        // order, so "Zeta" sorts before "alpha".
        return name.compareTo(o.name);
    }

    @Override
    public Job clone() throws CloneNotSupportedException {
        Job job = (Job) super.clone();
        job.preferences = new HashMap<String, String>(preferences);
        return job;
    }
}
