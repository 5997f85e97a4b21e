/*
 * Mutable holder for one delay detail row, pairing one entry with one cause. Dates, rates, degree
 * and sequence are kept as display text, while day counts are ints and quantities, IDs and reason
 * IDs keep their types.
 */
package kd.mmc.pom.business.delay.model;

import java.math.BigDecimal;
import java.util.List;

/**
 * 延期明细行：一个分录的一条延期原因
 */
public class DelayDetailRow {

    public Long orderId;
    public Long entryId;
    /** 原因名称 */
    public String causeCategory;
    /** 原因编码 */
    public String causeCategoryCode;
    public String workCenter;
    public String orderNo;
    public String productCode;
    public String plannedCompletionDate;
    public String estimatedCompletionDate;
    /** 其他异常原因，格式 id###id */
    public String bizData;
    public String orderWorkCenter;
    public String orderPlannedCompletionDate;
    public String processSeq;
    public String processCode;
    public String processName;
    public String processDesc;
    public String delayDegree;
    public int delayDays;
    public int orderDelayDays;
    public String completionRate;
    public String groupKey;
    /**
     * Together with causeCategoryCode, entryId and stockEntryId, this fills the four arguments of
     * NotifyMatchKeyUtil.build. A null ID there becomes an empty segment of the key.
     */
    public Long processPlanEntryId;
    public String shortageMaterialCode;
    public Long responsiblePersonId;
    public String responsiblePerson;
    /** 备料分录ID */
    public Long stockEntryId;
    public BigDecimal workWasteQty;
    public List<Long> otherExceptionReason;
}
