/*
 * Holds the outcome of one job run: an id, the job name, start and finish times, the return code
 * and a map of details. JobReportManagerImpl fills in a missing id when it saves a report, and its
 * queries count a ret of 0 as success.
 */
package com.lorridex.etl.model;

import java.util.Date;
import java.util.Map;

public class JobReport {
    private String id;
    private String name;
    private Date startAt;
    private Date finishAt;
    private int ret;
    private Map<String, Object> detailMap;

    public String getId() {
        return id;
    }
    public void setId(String id) {
        this.id = id;
    }
    public String getName() {
        return name;
    }
    public void setName(String name) {
        this.name = name;
    }
    public Date getStartAt() {
        return startAt;
    }
    public void setStartAt(Date startAt) {
        this.startAt = startAt;
    }
    public void setFinishAt(Date finishAt) {
        this.finishAt = finishAt;
    }
    public int getRet() {
        return ret;
    }
    public void setRet(int ret) {
        this.ret = ret;
    }
    public Map<String, Object> getDetailMap() {
        return detailMap;
    }
    public void setDetailMap(Map<String, Object> detailMap) {
        this.detailMap = detailMap;
    }
}
