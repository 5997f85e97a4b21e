/*
 * Counts delayed entries for one work center; count starts at 0.
 */
package kd.mmc.pom.business.delay.model;

/**
 * 工作中心延期汇总
 */
public class WorkCenterAgg {

    public Long id;
    public String name;
    public int count;

    public WorkCenterAgg(Long id, String name) {
        this.id = id;
        this.name = name;
    }
}
