package kd.mmc.pom.business.delay.model;

import java.util.Date;
import java.util.Map;
import java.util.Set;

/**
 * 延期分析查询上下文：一次查询的过滤条件与统计结果
 */
public class DelayAnalysisQueryContext {

    /** 组织ID集合 */
    public Set<Long> orgIds;
    /** 工作中心ID集合（已合并车间） */
    public Set<Long> workCenterIds;
    /** 生产部门ID集合 */
    public Set<Long> departmentIds;
    /** 车间ID集合 */
    public Set<Long> workshopIds;
    /** 工单分录ID集合 */
    public Set<Long> entryIds;
    /** 分录ID -> 变更的工序分录ID */
    public Map<Long, Set<Long>> processChangeMap;
    /** 开始日期（零点） */
    public Date startDate;
    /** 结束日期（当天 23:59:59.999） */
    public Date endDateInclusive;
    /** 本次查询的"今天" */
    public Date today;
    /** 工单编号 */
    public String orderNo;
    /** 延期分录数 */
    public int totalDelayed;
}
