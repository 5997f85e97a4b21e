/*
 * Mutable holder for one process step; quantities and planEndTime stay null until set, and
 * delayDays starts at 0.
 */
package kd.mmc.pom.business.delay.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 工序信息（耗时过长、变更、不良、返工）
 */
public class LongProcessInfo {

    /** 工序计划分录ID */
    public Long processPlanEntryId;
    public String processSeq;
    public String processCode;
    public String processName;
    public String processDesc;
    public String workCenter;
    public BigDecimal junkQty;
    public BigDecimal reworkQty;
    public Date planEndTime;
    public int delayDays;
}
