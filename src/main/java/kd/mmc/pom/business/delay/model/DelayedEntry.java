/*
 * Mutable holder for one delayed work-order entry. It carries identifiers, plan and actual times,
 * quantities, one boolean flag for each kind of process finding, and the delay length.
 */
package kd.mmc.pom.business.delay.model;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 延期的工单分录
 */
public class DelayedEntry {

    public Long orderId;
    public Long entryId;
    public Long workCenterId;
    public Long orgId;
    public String orderNo;
    public String productCode;
    public String workCenterName;
    public String taskStatus;
    /** 下达时间 */
    public Date transmitTime;
    public Date planBeginTime;
    public Date planEndTime;
    public Date actualStartTime;
    public Date actualEndTime;
    /** 是否工序管理（交易类型） */
    public boolean isProcedureManaged;
    public BigDecimal baseQty;
    public BigDecimal completedQty;
    /**
     * The has* flags are independent and all start false, so one entry can carry several findings
     * at once.
     */
    public boolean hasLongProcess;
    public boolean hasPlanChange;
    public boolean hasProcessChange;
    public boolean hasProcessScrap;
    public boolean hasProcessRework;
    public boolean hasFinishedDefect;
    /** 完工废品数量 */
    public BigDecimal workWasteQty;
    /** 其他异常原因，格式 id###id */
    public String bizData;
    /** 延期天数 */
    public long delayDays;

    /**
     * Leaves every field at its default: references null, flags false, delayDays 0.
     */
    public DelayedEntry() {
    }

    /**
     * Sets only the two IDs; every other field keeps its default.
     */
    public DelayedEntry(Long orderId, Long entryId) {
        this.orderId = orderId;
        this.entryId = entryId;
    }
}
