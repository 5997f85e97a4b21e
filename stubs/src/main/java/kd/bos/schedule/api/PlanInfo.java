/*
 * Stand-in for the platform's scheduler plan: when and how often a job runs. Enabled by default.
 */
package kd.bos.schedule.api;

import java.util.Date;

public class PlanInfo {

    private String id;
    private String jobId;
    private String number;
    private String name;
    private Date startTime;
    private Date endTime;
    private RepeatModeEnum repeatMode;
    private int period;
    private String weekdaysExp;
    private String daysExp;
    private boolean enable = true;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public RepeatModeEnum getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatModeEnum repeatMode) {
        this.repeatMode = repeatMode;
    }

    public int getPeriod() {
        return period;
    }

    public void setPeriod(int period) {
        this.period = period;
    }

    public String getWeekdaysExp() {
        return weekdaysExp;
    }

    public void setWeekdaysExp(String weekdaysExp) {
        this.weekdaysExp = weekdaysExp;
    }

    public String getDaysExp() {
        return daysExp;
    }

    public void setDaysExp(String daysExp) {
        this.daysExp = daysExp;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
