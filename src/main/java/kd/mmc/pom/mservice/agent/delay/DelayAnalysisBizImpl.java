/*
 * Computes delay statistics for manufacturing order entries whose planned end falls in a date
 * window, and assembles them into a dashboard payload. computeOverview checks the parameters and
 * builds one filter array. It streams pom_mftorder entry rows once to count on-time starts,
 * delays, delay-day buckets and, in byOrder mode, on-time finishes. In byQuantity mode it passes
 * the same filters to calcOnTimeFinishByQty, which sums qualifying inbound quantities from
 * im_mdc_mftmanuinbill. OverviewComputation carries the overview and distribution from that single
 * pass; queryDashboardDetail checks a permission item and then adds a root-cause summary from a
 * dispatched service.
 */
package kd.mmc.pom.mservice.agent.delay;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pom.business.delay.util.DelayParamUtils;
import kd.mmc.pom.common.utils.ParamUtils;
import kd.mmc.pom.common.utils.PomDateUtil;
import kd.mmc.pom.common.utils.PomMftOrderPermHelper;
import kd.mmc.pom.common.utils.WorkshopFilterHelper;
import kd.mmc.pom.mservice.api.agent.delay.IDelayAnalysisBizService;

/**
 * 延期分析业务服务
 * <p>
 * 提供延期概览、延期分布统计及仪表盘聚合。
 */
public class DelayAnalysisBizImpl implements IDelayAnalysisBizService {

    private static final Log logger = LogFactory.getLog(DelayAnalysisBizImpl.class);

    /** 查询服务前缀 */
    private static final String DS_PREFIX = "DelayAnalysisBizImpl";

    /** 业务服务所属云/应用 */
    private static final String MMC = "mmc";
    /**
     * Cloud and app codes that DispatchServiceHelper uses to locate IRootCauseAnalysisService in
     * queryDashboardDetail.
     */
    private static final String POM = "pom";

    /** 应用编号 */
    private static final String APP_NUMBER = "mmc-pom-formplugin";

    /** 任务状态：已完工 */
    private static final String TASK_STATUS_ENDWORK = "C";

    /** 可计算延期的任务状态 */
    private static final Set<String> DELAY_ELIGIBLE_STATUS = new HashSet<>(Arrays.asList("A", "B", "D"));

    /** 延期工单数量上限 */
    private static final int MAX_DELAYED_ORDERS = 100000;

    // ================================================================
    //  延期概览核心查询
    // ================================================================

    /**
     * 查询延期概览
     */
    private Map<String, Object> queryOverview(Map<String, Object> params) {
        // Runs the full computation, including the extra inbound queries in byQuantity mode, and
        // keeps only the overview half.
        return computeOverview(params).overview;
    }

    /**
     * 一次流式聚合计算产出的 overview 与 distribution。
     */
    private static final class OverviewComputation {
        /**
         * Holds totalOrderCount, delayedOrderCount and a nested metrics map whose four rates may
         * be null.
         */
        final Map<String, Object> overview;
        /**
         * Always four buckets in a fixed order, 1-3, 4-7, 8-14 and 15+ days, as built by
         * buildDistribution.
         */
        final List<Map<String, Object>> distribution;

        OverviewComputation(Map<String, Object> overview,
                            List<Map<String, Object>> distribution) {
            this.overview = overview;
            this.distribution = distribution;
        }
    }

    /**
     * 统一计算查询：单次流式遍历同时计算延期概览指标与延期分布维度。
     */
    private OverviewComputation computeOverview(Map<String, Object> params) {
        // 1. 解析参数
        Set<Long> orgIds = ParamUtils.getLongSetParam(params, "orgId");
        // 同时兼容 startDate/endDate 和 dateFrom/dateTo
        String dateFrom = ParamUtils.getStringParam(params, "startDate");
        // startDate wins; dateFrom is read only when startDate yields null, and endDate/dateTo
        // follow the same rule.
        if (dateFrom == null) {
            dateFrom = ParamUtils.getStringParam(params, "dateFrom");
        }
        String dateTo = ParamUtils.getStringParam(params, "endDate");
        if (dateTo == null) {
            dateTo = ParamUtils.getStringParam(params, "dateTo");
        }
        Set<Long> workCenterIds = ParamUtils.getLongSetParam(params, "workCenterId");
        Set<Long> departmentIds = ParamUtils.getLongSetParam(params, "deptId");
        Set<Long> workshopIds = ParamUtils.getLongSetParam(params, "workshopId");
        // 车间筛选映射到工作中心
        Set<Long> mergedWorkCenterIds = WorkshopFilterHelper.mergeWorkCenterIds(workCenterIds, workshopIds);
        // A null set means no work-center restriction, while an empty set means the workshop
        // filter matched no work centers. That case returns the all-null result before any query
        // and before the date checks, so missing dates are not reported then.
        if (mergedWorkCenterIds != null && mergedWorkCenterIds.isEmpty()) {
            return buildEmptyComputation();
        }

        // 准时完工率计算方式: byOrder(按工单数) / byQuantity(按数量)，默认byQuantity
        String completionCalcMode = ParamUtils.getStringParam(params, "completionCalcMode");
        // An absent or empty mode falls back to quantity-based completion rate.
        if (StringUtils.isEmpty(completionCalcMode)) {
            completionCalcMode = "byQuantity";
        }

        if (StringUtils.isEmpty(dateFrom)) {
            throw new KDBizException(new ErrorCode("mmc_pom.100001",
                ResManager.loadKDString("查询开始日期(startDate/dateFrom)不能为空，格式需为 yyyy-MM-dd","DelayAnalysisBizImpl_0","mmc-pom-mservice")));
        }
        if (StringUtils.isEmpty(dateTo)) {
            throw new KDBizException(new ErrorCode("mmc_pom.100001",
                ResManager.loadKDString("查询结束日期(endDate/dateTo)不能为空，格式需为 yyyy-MM-dd","DelayAnalysisBizImpl_1","mmc-pom-mservice")));
        }
        // The comparison is exact and case-sensitive, so "ByOrder" is rejected with error
        // mmc_pom.100003.
        if (!"byOrder".equals(completionCalcMode) && !"byQuantity".equals(completionCalcMode)) {
            throw new KDBizException(new ErrorCode("mmc_pom.100003",
                String.format(ResManager.loadKDString("准时完工率计算方式(completionCalcMode)无效，当前值=%s，支持：byOrder, byQuantity","DelayAnalysisBizImpl_2","mmc-pom-mservice"), completionCalcMode)));
        }

        // 日期格式校验
        Date startDate = PomDateUtil.parseDate(dateFrom);
        Date endDate = PomDateUtil.parseDate(dateTo);
        // PomDateUtil.parseDate signals a bad format by returning null, which is turned into error
        // mmc_pom.100002 here.
        if (startDate == null) {
            throw new KDBizException(new ErrorCode("mmc_pom.100002",
                String.format(ResManager.loadKDString("查询开始日期格式不合法：%s，需为 yyyy-MM-dd","DelayAnalysisBizImpl_3","mmc-pom-mservice"), dateFrom)));
        }
        if (endDate == null) {
            throw new KDBizException(new ErrorCode("mmc_pom.100002",
                String.format(ResManager.loadKDString("查询结束日期格式不合法：%s，需为 yyyy-MM-dd","DelayAnalysisBizImpl_4","mmc-pom-mservice"), dateTo)));
        }
        // Equal dates pass, which gives a one-day window.
        if (startDate.after(endDate)) {
            throw new KDBizException(new ErrorCode("mmc_pom.300001",
                String.format(ResManager.loadKDString("查询开始日期不能晚于结束日期：%1$s ~ %2$s","DelayAnalysisBizImpl_5","mmc-pom-mservice"), dateFrom, dateTo)));
        }

        // 结束日期取当天结束时间
        Date endDateInclusive = PomDateUtil.getEndOfDay(endDate);
        // Captured once so every row in the scan measures open delays against the same instant.
        Date today = new Date();

        try {
            // 2. 构建工单查询条件
            List<QFilter> filters = new ArrayList<>(16);
            // The header filter compares billstatus with the same "C" constant that the row loop
            // uses for task status.
            filters.add(new QFilter("billstatus", "=", TASK_STATUS_ENDWORK));
            filters.add(new QFilter("treeentryentity.planendtime", ">=", startDate));
            // The upper bound is the end of the end date, so an entry planned to finish late in
            // the afternoon of that day is still included; a plain midnight bound would drop it.
            filters.add(new QFilter("treeentryentity.planendtime", "<=", endDateInclusive));
            // Null or empty id sets add no condition, so omitting org, dept or work center widens
            // the query rather than emptying it.
            if (orgIds != null && !orgIds.isEmpty()) {
                filters.add(new QFilter("org", "in", orgIds));
            }
            if (departmentIds != null && !departmentIds.isEmpty()) {
                filters.add(new QFilter("treeentryentity.producedept", "in", departmentIds));
            }
            if (mergedWorkCenterIds != null && !mergedWorkCenterIds.isEmpty()) {
                filters.add(new QFilter("treeentryentity.workcenter", "in", mergedWorkCenterIds));
            }
            // 数据权限过滤
            filters.addAll(PomMftOrderPermHelper.buildMftOrderPermFilters());
            // Shared with calcOnTimeFinishByQty so both rates cover the same order set.
            QFilter[] qf = filters.toArray(new QFilter[0]);

            // 3. 一次流式遍历同时计算延期概览指标与延期分布维度
            String selectFields = "treeentryentity.id AS entryid,"
                + "treeentryentity.taskstatus AS taskstatus,"
                + "treeentryentity.planbegintime AS planbegintime,"
                + "treeentryentity.startworktime AS startworktime,"
                + "treeentryentity.planendtime AS planendtime,"
                + "treeentryentity.endworktime AS endworktime,"
                + "treeentryentity.baseqty AS baseqty,"
                + "treeentryentity.quainwaqty AS quainwaqty,"
                + "treeentryentity.unquainwaqty AS unquainwaqty,"
                + "treeentryentity.scrinwaqty AS scrinwaqty,"
                + "treeentryentity.inwarmin AS inwarmin";

            // Selecting treeentryentity fields yields one row per entry, so these counts are per
            // entry row, not per order header.
            int totalOrderCount = 0;
            int delayedOrderCount = 0;
            int onTimeStartCount = 0;
            int onTimeFinishCount = 0;
            long totalDelayDays = 0;
            int range1to3 = 0;
            int range4to7 = 0;
            int range8to14 = 0;
            int range15plus = 0;

            // try-with-resources closes the DataSet even when the loop throws.
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    DS_PREFIX + "-overview", "pom_mftorder", selectFields, qf, null)) {
                for (Row row : ds) {
                    totalOrderCount++;

                    String taskStatus = row.getString("taskstatus");
                    Date planBegin = row.getDate("planbegintime");
                    Date startWork = row.getDate("startworktime");
                    Date planEnd = row.getDate("planendtime");
                    Date endWork = row.getDate("endworktime");
                    BigDecimal baseQty = row.getBigDecimal("baseqty");
                    BigDecimal quainwaQty = row.getBigDecimal("quainwaqty");
                    BigDecimal unquainwaQty = row.getBigDecimal("unquainwaqty");
                    BigDecimal scrinwaQty = row.getBigDecimal("scrinwaqty");
                    BigDecimal inwarmin = row.getBigDecimal("inwarmin");

                    // 准时开工：实际开工时间不晚于计划开工时间
                    if (startWork != null && planBegin != null && !startWork.after(planBegin)) {
                        onTimeStartCount++;
                    }

                    // 延期判定：有实际完工时间时与计划完工时间比较，否则以当前时间与计划完工时间比较
                    boolean isDelayed = false;
                    long delayDays = 0;
                    // For TASK_STATUS_ENDWORK rows only the recorded end time matters; there is no
                    // fallback to today, so a row with no endworktime is never delayed.
                    if (TASK_STATUS_ENDWORK.equals(taskStatus)) {
                        if (endWork != null && planEnd != null && endWork.after(planEnd)) {
                            isDelayed = true;
                            delayDays = PomDateUtil.daysBetween(planEnd, endWork);
                        }
                    } else if (DELAY_ELIGIBLE_STATUS.contains(taskStatus)) {
                        // For statuses A, B and D the actual end wins when present. Otherwise a
                        // planned end already in the past counts as an open delay measured up to
                        // today. Rows with any other status are never delayed.
                        if (endWork != null) {
                            if (planEnd != null && endWork.after(planEnd)) {
                                isDelayed = true;
                                delayDays = PomDateUtil.daysBetween(planEnd, endWork);
                            }
                        } else if (planEnd != null && planEnd.before(today)) {
                            isDelayed = true;
                            delayDays = PomDateUtil.daysBetween(planEnd, today);
                        }
                    }

                    // Buckets test only upper bounds, so 3 goes to 1-3, 7 to 4-7, 8 to 8-14 and 15
                    // to 15+. Any day count of 3 or less, including 0 if daysBetween returns it
                    // for a same-day delay, lands in 1-3.
                    if (isDelayed) {
                        delayedOrderCount++;
                        totalDelayDays += delayDays;
                        // 仅延期工单参与分档
                        if (delayDays <= 3) {
                            range1to3++;
                        } else if (delayDays <= 7) {
                            range4to7++;
                        } else if (delayDays <= 14) {
                            range8to14++;
                        } else {
                            range15plus++;
                        }
                    }

                    // 准时完工率(按工单数)：实际完工时间不晚于计划完工时间 + 入库数量合计>=最小入库量
                    if ("byOrder".equals(completionCalcMode)) {
                        // Missing inbound quantities count as zero rather than voiding the row.
                        BigDecimal totalInwaQty = BigDecimal.ZERO;
                        if (quainwaQty != null) {
                            totalInwaQty = totalInwaQty.add(quainwaQty);
                        }
                        if (unquainwaQty != null) {
                            totalInwaQty = totalInwaQty.add(unquainwaQty);
                        }
                        if (scrinwaQty != null) {
                            totalInwaQty = totalInwaQty.add(scrinwaQty);
                        }
                        // 最小入库量：inwarmin优先，其次 baseqty
                        BigDecimal inboundLimit = inwarmin != null ? inwarmin
                            : (baseQty != null ? baseQty : BigDecimal.ZERO);
                        // The row counts as on time when it ended no later than planned and
                        // inbound met the limit. Example: inwarmin null and baseqty 100, with
                        // inbound 60+30+10=100, passes; 60+30 would not.
                        if (endWork != null && planEnd != null
                                && !endWork.after(planEnd)
                                && totalInwaQty.compareTo(inboundLimit) >= 0) {
                            onTimeFinishCount++;
                        }
                    }
                }
            }

            // 安全阈值保护
            if (delayedOrderCount > MAX_DELAYED_ORDERS) {
                throw new KDBizException(new ErrorCode("mmc_pom.300003",
                    String.format(ResManager.loadKDString("异常分析数据超过%s条，请缩小查询范围后重试","DelayAnalysisBizImpl_6","mmc-pom-mservice"), MAX_DELAYED_ORDERS)));
            }

            // 4. 准时完工率 — 按数量统计需要额外查询入库单
            BigDecimal onTimeCompletionRate;
            // Quantity mode ignores onTimeFinishCount and runs two further queries with the same
            // filters.
            if ("byQuantity".equals(completionCalcMode)) {
                onTimeCompletionRate = calcOnTimeFinishByQty(qf, today);
            } else {
                // With no rows the rate is null rather than zero, so callers can tell "no data"
                // from "0%".
                onTimeCompletionRate = (totalOrderCount > 0)
                    ? ParamUtils.calcPercent(onTimeFinishCount, totalOrderCount, 2) : null;
            }

            // 5. 构建结果
            Map<String, Object> result = new LinkedHashMap<>(16);
            result.put("totalOrderCount", totalOrderCount);
            result.put("delayedOrderCount", delayedOrderCount);

            Map<String, Object> metrics = new LinkedHashMap<>(16);
            // Start and delay rates share totalOrderCount as denominator and are computed by
            // ParamUtils.calcPercent to two decimals.
            metrics.put("onTimeStartRate", (totalOrderCount > 0) ? ParamUtils.calcPercent(onTimeStartCount, totalOrderCount, 2) : null);
            metrics.put("onTimeCompletionRate", onTimeCompletionRate);
            metrics.put("delayRate", (totalOrderCount > 0) ? ParamUtils.calcPercent(delayedOrderCount, totalOrderCount, 2) : null);
            // Mean over delayed rows only, HALF_UP to two places; for example 10 total days over 4
            // delayed rows gives 2.50.
            metrics.put("avgDelayDays", (delayedOrderCount > 0) ? BigDecimal.valueOf(totalDelayDays).divide(BigDecimal.valueOf(delayedOrderCount), 2, RoundingMode.HALF_UP) : null);
            result.put("metrics", metrics);

            // Bucket percentages are relative to delayed rows, not to all rows.
            List<Map<String, Object>> distribution = buildDistribution(
                delayedOrderCount, range1to3, range4to7, range8to14, range15plus);
            return new OverviewComputation(result, distribution);

        } catch (KDBizException e) {
            // Business errors keep their own codes, such as the date and limit errors above,
            // instead of being rewrapped.
            throw e;
        } catch (Exception e) {
            // Any other failure, such as a query error, is logged and rethrown as mmc_pom.500001
            // with the cause attached.
            logger.error("delay analysis overview error", e);
            throw new KDBizException(e, new ErrorCode("mmc_pom.500001",
                String.format(ResManager.loadKDString("延期概览查询失败：%s","DelayAnalysisBizImpl_7","mmc-pom-mservice"), e.getMessage())));
        }
    }

    /**
     * 查询延期分布维度
     */
    private List<Map<String, Object>> queryDelayDistribution(Map<String, Object> params) {
        // Recomputes the whole overview, including any inbound queries, just to return the
        // distribution.
        return computeOverview(params).distribution;
    }

    // ================================================================
    //  按数量统计准时完工率
    // ================================================================

    /**
     * 按数量统计准时完工率
     * <p>公式：计划完工日期当天及之前实际入库数量合计 / 计划数量合计</p>
     */
    private BigDecimal calcOnTimeFinishByQty(QFilter[] orderQf, Date today) {
        // 1. 查询每个工单分录的计划完工时间和基本数量
        String entrySelect = "id AS orderid,"
            + "treeentryentity.id AS entryid,"
            + "treeentryentity.planendtime AS planendtime,"
            + "treeentryentity.baseqty AS baseqty";
        // Maps entry id to planned end so inbound lines can be matched and checked against their
        // own entry's deadline.
        Map<Long, Date> entryPlanEndMap = new HashMap<>(16);
        // Groups entry ids by order header id; only the key set is used, as the filter for inbound
        // bills.
        Map<Long, Set<Long>> orderEntryMap = new HashMap<>(16);
        BigDecimal totalBaseQty = BigDecimal.ZERO;

        // Uses the same filters as the overview pass, so the denominator covers the same entries.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                DS_PREFIX + "-byQtyEntries", "pom_mftorder", entrySelect, orderQf, null)) {
            for (Row row : ds) {
                long orderId = row.getLong("orderid");
                long entryId = row.getLong("entryid");
                BigDecimal bq = row.getBigDecimal("baseqty");
                Date pe = row.getDate("planendtime");
                // A null baseqty adds nothing to the denominator, but the entry is still tracked
                // for matching.
                if (bq != null) {
                    totalBaseQty = totalBaseQty.add(bq);
                }
                entryPlanEndMap.put(entryId, pe);
                orderEntryMap.computeIfAbsent(orderId, k -> new HashSet<>()).add(entryId);
            }
        }

        // 计划数量合计为0时返回null
        if (totalBaseQty.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }

        Set<Long> orderIds = orderEntryMap.keySet();
        Map<Long, BigDecimal> inQtyByEntry = new HashMap<>(16);

        // 2. 查询工单入库单中每个分录的入库数量，仅计入业务日期不晚于计划完工日当天的入库
        if (!orderIds.isEmpty()) {
            // Inbound bills are selected by order header and billstatus "C"; matching to
            // individual entries happens in the loop.
            QFilter[] inbillQf = {
                    new QFilter("billstatus", "=", "C"),
                    new QFilter("billentry.manubillid", "in", orderIds)
            };
            try (DataSet inbillDs = QueryServiceHelper.queryDataSet(
                    DS_PREFIX + "-byQtyInbill", "im_mdc_mftmanuinbill",
                    "billentry.manuentryid AS srcentryid, billentry.baseqty AS qty, biztime",
                    inbillQf, null)) {
                for (Row row : inbillDs) {
                    Long srcEntryId = row.getLong("srcentryid");
                    // Skips inbound lines whose source entry lies outside the query window, even
                    // when its order had other entries inside it.
                    if (srcEntryId == null || !entryPlanEndMap.containsKey(srcEntryId)) {
                        continue;
                    }
                    Date planEnd = entryPlanEndMap.get(srcEntryId);
                    Date bizTime = row.getDate("biztime");
                    // The cutoff is the end of the planned-end day, so inbound posted later on
                    // that same day still counts. An entry with no planned end, or a line with no
                    // biztime, contributes nothing.
                    if (planEnd == null || bizTime == null
                            || bizTime.after(PomDateUtil.getEndOfDay(planEnd))) {
                        continue;
                    }
                    BigDecimal qty = row.getBigDecimal("qty");
                    if (qty != null) {
                        // Several inbound lines for one entry accumulate into one total.
                        inQtyByEntry.merge(srcEntryId, qty, BigDecimal::add);
                    }
                }
            }
        }

        // 3. 汇总：计划完工日期合格的工单分录入库数量之和
        BigDecimal totalInQty = BigDecimal.ZERO;
        // Only tracked entries can appear in inQtyByEntry, so this equals the sum of all matched
        // on-time inbound.
        for (Long entryId : entryPlanEndMap.keySet()) {
            BigDecimal qty = inQtyByEntry.getOrDefault(entryId, BigDecimal.ZERO);
            totalInQty = totalInQty.add(qty);
        }

        // Example: 150 on-time inbound against 200 planned gives 150*100/200 = 75.00. Over-receipt
        // can push the result above 100.
        return totalInQty.multiply(BigDecimal.valueOf(100)).divide(totalBaseQty, 2, RoundingMode.HALF_UP);
    }

    // ================================================================
    //  辅助方法
    // ================================================================

    /** 构建空结果(所有 metrics 字段均为 null) */
    private OverviewComputation buildEmptyComputation() {
        // Keeps the same shape as a normal result, so callers can read the keys without null
        // checks on the maps themselves.
        Map<String, Object> result = new LinkedHashMap<>(16);
        result.put("totalOrderCount", 0);
        result.put("delayedOrderCount", 0);
        Map<String, Object> metrics = new LinkedHashMap<>(16);
        metrics.put("onTimeStartRate", null);
        metrics.put("onTimeCompletionRate", null);
        metrics.put("delayRate", null);
        metrics.put("avgDelayDays", null);
        result.put("metrics", metrics);
        return new OverviewComputation(result, buildDistribution(0, 0, 0, 0, 0));
    }

    /** 构建 AI 摘要文本 */
    private String buildAiSummary(int total, int delayed, Map<String, Object> metrics) {
        // Missing metrics appear as "0.0" and "0.00" rather than "null"; %% in the pattern prints
        // a literal percent sign.
        Object dr = metrics.get("delayRate");
        Object avg = metrics.get("avgDelayDays");
        String drStr = (dr != null) ? dr.toString() : "0.0";
        String avgStr = (avg != null) ? avg.toString() : "0.00";
        return String.format(ResManager.loadKDString("本期共 %1$d 张工单，延期 %2$d 张，延期率 %3$s%%。平均延期 %4$s 天。","DelayAnalysisBizImpl_8","mmc-pom-mservice"), total, delayed, drStr, avgStr);
    }

    /** 构建延期分布维度数据 */
    private List<Map<String, Object>> buildDistribution(int total, int range1to3, int range4to7, int range8to14, int range15plus) {
        // Labels are fixed English strings, and the order matches the bucket order in
        // computeOverview.
        List<Map<String, Object>> list = new ArrayList<>(16);
        list.add(distItem("1-3 days", range1to3, total));
        list.add(distItem("4-7 days", range4to7, total));
        list.add(distItem("8-14 days", range8to14, total));
        list.add(distItem("15+ days", range15plus, total));
        return list;
    }

    /** 构建单个分布维度项 */
    private Map<String, Object> distItem(String range, int count, int total) {
        Map<String, Object> m = new LinkedHashMap<>(16);
        m.put("range", range);
        m.put("count", count);
        // Bucket percentages use one decimal place, while the overview rates use two.
        m.put("percent", ParamUtils.calcPercent(count, total, 1));
        return m;
    }

    // ================================================================
    //  仪表盘聚合
    // ================================================================

    @Override
    public Map<String, Object> queryDashboardDetail(Map<String, Object> params) {
        // 权限校验：延期异常定位分析权限项
        String entityNum = "pom_ppanalysisagent";
        // The permission item is looked up by number on each call; if it is not found the id is
        // null and access is denied.
        String permItemId = getPermItemId("delay-exception-locate");
        if (!hasOperationPermission(RequestContext.get().getCurrUserId(), entityNum, permItemId)) {
            // Denial returns a success=false map with a localized message rather than throwing, so
            // callers must check for this different shape.
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("error", ResManager.loadKDString(
                    "无“生产管理”应用下的“生产进度分析智能体”“延期异常定位分析”权限，请联系管理员。",
                    "PpAnalysisAgentPerm_3", "mmc-pom-mservice"));
            return result;
        }

        // Insertion order keeps overview, distribution and rootCause in that sequence for the
        // caller.
        Map<String, Object> result = new LinkedHashMap<>(8);
        long startTime = System.currentTimeMillis();
        logger.info("[DelayBiz] queryDashboardDetail start, params={}", params);

        // 1. 延期概览 + 延期分布维度（单次流式聚合一次完成）
        long overviewStartTime = System.currentTimeMillis();
        // Parameter errors from computeOverview propagate as KDBizException; this method does not
        // catch them.
        OverviewComputation computation = computeOverview(params);
        result.put("overview", computation.overview);
        result.put("distribution", computation.distribution);
        logger.info("[DelayBiz] overview+distribution cost {} ms", System.currentTimeMillis() - overviewStartTime);

        // 2. 根因分析（委托给 IRootCauseAnalysisService）
        long rootCauseStartTime = System.currentTimeMillis();
        // The root-cause service receives the caller's params map unchanged and its result is cast
        // to a map.
        Map<String, Object> rootCause = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                MMC, POM, "IRootCauseAnalysisService", "querySummary", new Object[]{params});
        result.put("rootCause", rootCause);
        enhanceAiSummary(result);
        logger.info("[DelayBiz] rootCause cost {} ms", System.currentTimeMillis() - rootCauseStartTime);

        logger.info("[DelayBiz] queryDashboardDetail total cost {} ms", System.currentTimeMillis() - startTime);
        return result;
    }

    /**
     * 生成 AI 总结：概览统计、主要延期原因、整体延期程度及改善建议，写入 overview 的 aiSummary。
     */
    private void enhanceAiSummary(Map<String, Object> result) {
        // Needs both overview and rootCause; if either is missing the result is left untouched and
        // no aiSummary is written.
        Map<String, Object> overview = DelayParamUtils.castMap(result.get("overview"));
        if (overview == null) return;
        Map<String, Object> rootCause = DelayParamUtils.castMap(result.get("rootCause"));
        if (rootCause == null) return;

        int total = ParamUtils.parseInt(overview.get("totalOrderCount"), 0);
        int delayed = ParamUtils.parseInt(overview.get("delayedOrderCount"), 0);
        Map<String, Object> metrics = DelayParamUtils.castMap(overview.get("metrics"));
        if (metrics == null) metrics = new LinkedHashMap<String, Object>(4);
        // parsePercentDouble also reads avgDelayDays, so both values become doubles for the %.2f
        // formats and the severity thresholds.
        double delayRate = ParamUtils.parsePercentDouble(metrics.get("delayRate"));
        double avgDelay = ParamUtils.parsePercentDouble(metrics.get("avgDelayDays"));

        StringBuilder sb = new StringBuilder();
        sb.append(String.format(ResManager.loadKDString("本期共 %1$d 张工单，延期 %2$d 张，延期率 %3$.2f%%，平均延期 %4$.2f 天。","DelayAnalysisServicePlugin_32","mmc-pom-formplugin"),
                total, delayed, delayRate, avgDelay));

        // 按总数降序排序分类，仅数量大于0的分类参与主要原因输出
        List<Map<String, Object>> categories = DelayParamUtils.castMapList(rootCause.get("categories"));
        // One sorted copy feeds both the reasons section and the suggestion, so the two agree on
        // the top category.
        List<Map<String, Object>> sortedCategories = sortByTotalCountDesc(categories);

        if (!sortedCategories.isEmpty()) {
            List<Map<String, Object>> active = new ArrayList<>(sortedCategories.size());
            // Zero-count categories are dropped from the reasons list only; the suggestion checks
            // the top count itself.
            for (Map<String, Object> cat : sortedCategories) { if (ParamUtils.parseInt(cat.get("totalCount"), 0) > 0) active.add(cat); }
            appendTopCategories(sb, active);
        }

        String level;
        // Either condition raises the level. Example: rate 20 with 16 days is severe; rate 35 with
        // 3 days is moderate; rate 10 with 2 days is mild.
        if (delayRate >= 80 || avgDelay >= 15) { level = ResManager.loadKDString("严重","DelayAnalysisServicePlugin_33","mmc-pom-formplugin"); }
        else if (delayRate >= 30 || avgDelay >= 7) { level = ResManager.loadKDString("中度","DelayAnalysisServicePlugin_34","mmc-pom-formplugin"); }
        else { level = ResManager.loadKDString("轻度","DelayAnalysisServicePlugin_35","mmc-pom-formplugin"); }
        sb.append(String.format(ResManager.loadKDString("整体延期程度属于%s水平。","DelayAnalysisServicePlugin_36","mmc-pom-formplugin"), level));

        // 建议
        appendImprovementSuggestion(sb, sortedCategories);
        overview.put("aiSummary", sb.toString());
    }

    /** 按总数降序排序分类（用于展示段和建议段） */
    private List<Map<String, Object>> sortByTotalCountDesc(List<Map<String, Object>> categories) {
        if (categories == null || categories.isEmpty()) return Collections.emptyList();
        List<Map<String, Object>> sorted = new ArrayList<>(categories);
        // Sorts a copy, so the caller's list keeps its order. Counts that fail to parse are
        // treated as 0, and List.sort is stable, so ties keep their original order.
        sorted.sort((a, b) -> ParamUtils.parseInt(b.get("totalCount"), 0) - ParamUtils.parseInt(a.get("totalCount"), 0));
        return sorted;
    }

    /** 展示段：基于一级排序结果输出主要原因+二级子项 */
    private void appendTopCategories(StringBuilder sb, List<Map<String, Object>> active) {
        if (active.isEmpty()) return;
        sb.append(ResManager.loadKDString("导致延期的主要原因：","DelayAnalysisServicePlugin_37","mmc-pom-formplugin"));
        // Lists at most three categories, joined by the localized "then" separator after the
        // first.
        for (int i = 0; i < active.size() && i < 3; i++) {
            Map<String, Object> cat = active.get(i);
            String name = cat.get("category") != null ? cat.get("category").toString() : ResManager.loadKDString("未知","DelayAnalysisServicePlugin_38","mmc-pom-formplugin");
            int count = ParamUtils.parseInt(cat.get("totalCount"), 0);
            double pct = ParamUtils.parsePercentDouble(cat.get("percent"));
            if (i > 0) sb.append(ResManager.loadKDString("；其次","DelayAnalysisServicePlugin_39","mmc-pom-formplugin"));
            sb.append(String.format(ResManager.loadKDString("%s（%d单，占%.2f%%）","DelayAnalysisServicePlugin_40","mmc-pom-formplugin"), name, count, pct));
            List<Map<String, Object>> children = DelayParamUtils.castMapList(cat.get("children"));
            // Only sub-items with a positive count are listed, and a missing subCategory name
            // prints as empty text.
            if (children != null) {
                List<String> subItems = new ArrayList<>(children.size());
                for (Map<String, Object> child : children) {
                    if (ParamUtils.parseInt(child.get("count"), 0) > 0) {
                        String subName = child.get("subCategory") != null ? child.get("subCategory").toString() : "";
                        subItems.add(String.format(ResManager.loadKDString("%1$s%2$d单","DelayAnalysisServicePlugin_41","mmc-pom-formplugin"), subName, ParamUtils.parseInt(child.get("count"), 0)));
                    }
                }
                if (!subItems.isEmpty()) sb.append(String.format(ResManager.loadKDString("含%1$s","DelayAnalysisServicePlugin_42","mmc-pom-formplugin"), String.join(ResManager.loadKDString("、","DelayAnalysisServicePlugin_43","mmc-pom-formplugin"), subItems)));
            }
        }
        sb.append("。");
    }

    /** 建议段：基于排序结果取 top1 */
    private void appendImprovementSuggestion(StringBuilder sb, List<Map<String, Object>> sortedCategories) {
        // With no categories, or a top count of zero, a generic monitoring suggestion is written
        // instead.
        if (sortedCategories.isEmpty() || ParamUtils.parseInt(sortedCategories.get(0).get("totalCount"), 0) <= 0) {
            sb.append(ResManager.loadKDString("建议持续监控延期指标，保持当前生产管理水平。","DelayAnalysisServicePlugin_44","mmc-pom-formplugin")); return;
        }
        String topCat = sortedCategories.get(0).get("category") != null ? sortedCategories.get(0).get("category").toString() : "";
        String topCode = sortedCategories.get(0).get("categoryCode") != null ? sortedCategories.get(0).get("categoryCode").toString() : "";
        // A null categoryCode is turned into "" above, because a switch on a null String throws.
        // That empty code then falls to the default branch, which names the top category.
        switch (topCode) {
            case "MATERIAL": sb.append(ResManager.loadKDString("建议优先关注供应链稳定性和物料齐套率，加强供应商交货管控。","DelayAnalysisServicePlugin_45","mmc-pom-formplugin")); break;
            case "EQUIPMENT": sb.append(ResManager.loadKDString("建议加强设备维保和工序效率管控，减少设备停机和工序耗时过长。","DelayAnalysisServicePlugin_46","mmc-pom-formplugin")); break;
            case "PROCESS_PLAN": sb.append(ResManager.loadKDString("建议优化工单下达流程和计划编排，减少工单下达滞后和计划变更。","DelayAnalysisServicePlugin_47","mmc-pom-formplugin")); break;
            default: sb.append(ResManager.loadKDString("建议针对","DelayAnalysisServicePlugin_48","mmc-pom-formplugin")).append(topCat).append(ResManager.loadKDString("进行专项改善。","DelayAnalysisServicePlugin_49","mmc-pom-formplugin"));
        }
    }

    // ================================================================
    //  工具方法
    // ================================================================

    /** 根据权限项编号获取权限项ID */
    private String getPermItemId(String permNumber) {
        // Loads only the id field of the permission item whose number matches.
        DynamicObject permItem = BusinessDataServiceHelper.loadSingle(
                "perm_permitem", "id", new QFilter[]{
                        new QFilter("number", "=", permNumber)
                });
        return (permItem == null) ? null : permItem.getString("id");
    }

    /** 判断用户是否具有指定实体下指定权限项的操作权限 */
    private boolean hasOperationPermission(long userId, String entityNum, String permItemId) {
        // A missing permission item id means no permission, without calling the permission
        // service.
        if (permItemId == null) return false;
        return PermissionServiceHelper.hasSpecificPerm(userId, entityNum, permItemId);
    }

}
