/*
 * Computes nine production-progress figures for a date window: planned, completed and in-process
 * quantities, on-time start rate, on-time finish rate, rework quantity and rate, picking pairs,
 * and yield rate. analyze checks a permission item first, then turns the request map into filters
 * on pom_mftorder and, when needed, on sfc_manftech. Workshop and process work-center selections
 * become sets of order ids, which are intersected and passed to every order-side calculation. Each
 * figure has its own method, which either queries order entries or sfc_manftech process rows
 * depending on the resolved intent strings. The results come back as a map keyed by figure name,
 * with rates as percentages to two decimals.
 */
package kd.mmc.pom.mservice.agent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.helper.AgentDataPermHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pom.mservice.api.agent.IMftOrderProgressAnalysisService;

// 生产进度分析统计查询服务实现类（9 指标）。
public class MftOrderProgressAnalysisImpl implements IMftOrderProgressAnalysisService {

    private static final Log logger = LogFactory.getLog(MftOrderProgressAnalysisImpl.class);

    /**
     * Prefix for the name of every DataSet query here. Each method adds its own suffix, such as
     * "-planCompWip" or "-sum-" plus the field alias, so each query gets its own name.
     */
    private static final String DS_PREFIX = "MftOrderProgressAnalysisImpl";

    /**
     * Order entity read by every order-side calculation. Its data-permission filters are appended
     * once in analyze, and the resulting array is shared by all of those calculations.
     */
    private static final String ENTITY_MFT_ORDER = "pom_mftorder";

    /**
     * Process entity that supplies every byProcess figure. It also supplies the order ids used for
     * the workshop and process work-center filters.
     */
    private static final String ENTITY_MFT_TECH = "sfc_manftech";

    // 执行生产进度分析统计查询，计算 9 个指标；出现异常时返回包含 error 的结果。
    @Override
    public Map<String, Object> analyze(Map<String, Object> params) {
        String entityNum = "pom_ppanalysisagent";
        // The permission item is looked up by its number. If no item is found, getPermItemId
        // returns null, and hasOperationPermission then treats the user as having no permission.
        String permItemId = getPermItemId("production-report-production");
        long userId = RequestContext.get().getCurrUserId();
        if (!hasOperationPermission(userId, entityNum, permItemId)) {
            // Only this denial result carries a success flag. The parse and query error results
            // further down carry only an error key.
            Map<String, Object> result = new HashMap<String, Object>();
            result.put("success", false);
            result.put("error", ResManager.loadKDString(
                    "无“生产管理”应用下的“生产进度分析智能体”“生产月报”权限，请联系管理员。",
                    "PpAnalysisAgentPerm_0", "mmc-pom-mservice"));
            return result;
        }
        // Each id set is null when its key is missing, is not a List, or holds no convertible
        // value. Every filter below is added only for a non-null, non-empty set.
        Set<Long> orgIds = getLongSetParam(params, "orgId");
        String dateFrom = getStringParam(params, "dateFrom");
        String dateTo = getStringParam(params, "dateTo");
        Set<Long> workCenterIds = getLongSetParam(params, "workCenterId");
        Set<Long> departmentIds = getLongSetParam(params, "deptId");
        Set<Long> workshopIds = getLongSetParam(params, "workshopId");

        String intentOnTimeFinish = AgentParamHelper.resolveIntentOnTimeFinish(params);
        String intentReworkRate = AgentParamHelper.resolveIntentReworkRate(params);
        // Everything from here on sits inside the try block, so a failing query or a bad date
        // becomes an error map instead of an exception thrown to the caller.
        try {
            // 未识别到指标意图时，默认使用 byOrder
            if (StringUtils.isEmpty(intentOnTimeFinish)) {
                intentOnTimeFinish = "byOrder";
            }
            if (StringUtils.isEmpty(intentReworkRate)) {
                intentReworkRate = "byOrder";
            }

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // A missing dateFrom or dateTo passes null to parse, which throws
            // NullPointerException. That lands in the generic catch, not the date-format catch.
            Date startDate = sdf.parse(dateFrom);
            Date endDate = sdf.parse(dateTo);
            Calendar cal = Calendar.getInstance();
            // Moves the end date to the last millisecond of that day. Without this, plan end times
            // later than midnight on the final day would fall outside the "<=" filter.
            cal.setTime(endDate);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            Date endDateInclusive = cal.getTime();

            // The rework intent alone decides the mode of the planned/completed/WIP, start-rate,
            // rework, picking and yield figures. The on-time finish figure follows its own intent.
            boolean isByProcess = "byProcess".equals(intentReworkRate);

            // 构建 pom_mftorder 主查询过滤条件
            List<QFilter> orderFilters = new ArrayList<>();
            // Only orders in status C are counted. The process-side filters and the inbound and
            // report queries below apply the same status rule.
            orderFilters.add(new QFilter("billstatus", "=", "C"));
            // Orders are chosen by entry plan end time inside the inclusive window. The
            // process-side filters use the process plan finish time for the same window.
            orderFilters.add(new QFilter("treeentryentity.planendtime", ">=", startDate));
            orderFilters.add(new QFilter("treeentryentity.planendtime", "<=", endDateInclusive));
            if (orgIds != null && !orgIds.isEmpty()) {
                orderFilters.add(new QFilter("org", "in", orgIds));
            }
            // 工作中心：仅在非 byProcess 时放入 orderFilters（工序模式由 sfc_manftech 过滤）
            if (workCenterIds != null && !workCenterIds.isEmpty() && !isByProcess) {
                orderFilters.add(new QFilter("treeentryentity.workcenter", "in", workCenterIds));
            }
            // 部门：使用字段 producedept
            if (departmentIds != null && !departmentIds.isEmpty()) {
                // Department ids match producedept on the order side. buildSfcManftechFilters
                // matches the same ids against productionworkshop.
                orderFilters.add(new QFilter("treeentryentity.producedept", "in", departmentIds));
            }

            // 先确定车间/工序工作中心对应的工单ID集合（为空时直接返回全零结果）
            Set<Long> filteredOrderIdsByWorkshop = null;
            // Workshop exists only on process rows, so it is turned into order ids first. No
            // matching order means every figure would be empty, so the zero result is returned
            // before any further query.
            if (workshopIds != null && !workshopIds.isEmpty()) {
                filteredOrderIdsByWorkshop = queryOrderIdsByWorkshop(workshopIds);
                if (filteredOrderIdsByWorkshop.isEmpty()) {
                    return buildZeroResult();
                }
            }
            Set<Long> filteredOrderIdsByProcessWc = null;
            // In process mode the work-center selection is applied through process rows instead of
            // the order entry field. An empty id set again ends in the zero result.
            if (isByProcess && workCenterIds != null && !workCenterIds.isEmpty()) {
                filteredOrderIdsByProcessWc = queryOrderIdsByProcessWorkCenter(workCenterIds);
                if (filteredOrderIdsByProcessWc.isEmpty()) {
                    return buildZeroResult();
                }
            }
            // 合并车间与工序工作中心两个过滤集合（求交集），null 表示无该过滤
            Set<Long> mergedFilteredOrderIds = null;
            // When both sets are present, only orders in both are kept. Example: workshop orders
            // {1,2,3} and work-center orders {2,4} leave {2}. An empty intersection returns the
            // zero result.
            if (filteredOrderIdsByWorkshop != null && filteredOrderIdsByProcessWc != null) {
                mergedFilteredOrderIds = new HashSet<>(filteredOrderIdsByWorkshop);
                mergedFilteredOrderIds.retainAll(filteredOrderIdsByProcessWc);
                if (mergedFilteredOrderIds.isEmpty()) {
                    return buildZeroResult();
                }
            } else if (filteredOrderIdsByWorkshop != null) {
                mergedFilteredOrderIds = filteredOrderIdsByWorkshop;
            } else if (filteredOrderIdsByProcessWc != null) {
                mergedFilteredOrderIds = filteredOrderIdsByProcessWc;
            }

            // 拼接 pom_mftorder 数据权限过滤条件
            QFilter[] orderQfArray = orderFilters.toArray(new QFilter[0]);
            // The permission filters are appended once here. buildOrderFilters later only copies
            // this array and adds an id condition, so the shared array is never changed.
            orderQfArray = AgentDataPermHelper.appendPermFilters(orderQfArray, ENTITY_MFT_ORDER);

            // 构建 sfc_manftech 查询过滤条件（工序模式使用）
            List<QFilter> sfcProcessFilters = null;
            // The process filters are built when either intent is byProcess. On-time finish in
            // process mode needs them even when the rework intent is byOrder. In all other cases
            // the list stays null, and no process-mode method is reached.
            if (isByProcess || "byProcess".equals(intentOnTimeFinish)) {
                sfcProcessFilters = buildSfcManftechFilters(
                        orgIds, workCenterIds, departmentIds, workshopIds,
                        startDate, endDateInclusive);
                // 拼接 sfc_manftech 数据权限过滤条件
                sfcProcessFilters.addAll(AgentDataPermHelper.getPermFilters(ENTITY_MFT_TECH));
            }

            // 1. 计划完工数、已完工数、在制数
            BigDecimal[] planCompWip = calcPlanCompletedAndWip(orderQfArray, mergedFilteredOrderIds, intentReworkRate, sfcProcessFilters);
            // The array order is fixed by both producers: index 0 planned, 1 completed, 2 WIP.
            BigDecimal plannedQty = planCompWip[0];
            BigDecimal completedQty = planCompWip[1];
            BigDecimal wipQty = planCompWip[2];

            // 2. 按时开工率
            BigDecimal onTimeStartRate = calcOnTimeStartRate(orderQfArray, mergedFilteredOrderIds, intentReworkRate, sfcProcessFilters);

            // 3. 按时完工率
            BigDecimal onTimeFinishRate = calcOnTimeFinishRate(orderQfArray, mergedFilteredOrderIds, intentOnTimeFinish, intentReworkRate, startDate, endDateInclusive, sfcProcessFilters);

            // 4. 返工数与返工率
            BigDecimal reworkQty = calcReworkQty(orderQfArray, mergedFilteredOrderIds, intentReworkRate, sfcProcessFilters);
            // Rework rate is rework quantity over planned quantity. Example: 12 reworked against
            // 400 planned gives 1200 / 400 = 3.00. A planned quantity of zero gives null, not a
            // division error.
            BigDecimal reworkRate = calcRate(reworkQty, plannedQty);

            // 5. 投料对数
            BigDecimal pickingQty = calcPickingQty(orderQfArray, mergedFilteredOrderIds, intentReworkRate, sfcProcessFilters);

            // 6. 投入产出率
            BigDecimal yieldQty = calcYieldQty(orderQfArray, mergedFilteredOrderIds, intentReworkRate, sfcProcessFilters);

            // 投入产出率 = 累计良品数量 / 计划完工数量 × 100%
            BigDecimal yieldRate = calcRate(yieldQty, plannedQty);

            // Rates may be null here when their base was zero or no rows matched. Quantities are
            // always non-null BigDecimals.
            Map<String, Object> result = new HashMap<>(16);
            result.put("plannedQty", plannedQty);
            result.put("completedQty", completedQty);
            result.put("wipQty", wipQty);
            result.put("onTimeStartRate", onTimeStartRate);
            result.put("onTimeFinishRate", onTimeFinishRate);
            result.put("reworkQty", reworkQty);
            result.put("reworkRate", reworkRate);
            result.put("pickingQty", pickingQty);
            result.put("yieldRate", yieldRate);

            return result;
        } catch (ParseException e) {
            // Only the ParseException branch produces the date-format message. Other failures,
            // including a null date, fall to the generic branch below, which embeds the exception
            // message.
            logger.error("日期解析失败: dateFrom=%s, dateTo=%s", new Object[]{dateFrom, dateTo, e});
            Map<String, Object> errResult = new HashMap<>(2);
            errResult.put("error", ResManager.loadKDString(
                    "日期格式错误，请使用yyyy-MM-dd格式",
                    "MftOrderProgressAnalysisImpl_1", "mmc-pom-mservice"));
            return errResult;
        } catch (Exception e) {
            logger.error("生产进度分析统计查询异常", e);
            Map<String, Object> errResult = new HashMap<>(2);
            errResult.put("error", String.format(ResManager.loadKDString(
                    "查询异常：%1$s",
                    "MftOrderProgressAnalysisImpl_2", "mmc-pom-mservice"), e.getMessage()));
            return errResult;
        }
    }

    // 1. 计划完工数、已完工数、在制数（按模式路由）

    private BigDecimal[] calcPlanCompletedAndWip(QFilter[] baseFilters, Set<Long> filteredOrderIds, String intentReworkRate, List<QFilter> sfcProcessFilters) {
        // Only the rework intent is checked here. In process mode the order id sets are not used,
        // because the process filters already contain the workshop and work-center conditions.
        if ("byProcess".equals(intentReworkRate)) {
            return calcPlanCompletedAndWipByProcess(sfcProcessFilters);
        }
        return calcPlanCompletedAndWipByOrder(baseFilters, filteredOrderIds);
    }

    // 按工单：已完工数 = quainwaqty（合格）+ unquainwaqty（不合格）+ scrinwaqty（报废）。
    private BigDecimal[] calcPlanCompletedAndWipByOrder(QFilter[] baseFilters, Set<Long> filteredOrderIds) {
        // Each row carries one order entry's fields, so every sum below is taken per entry.
        String selectFields = "treeentryentity.baseqty AS baseqty, "
                + "treeentryentity.quainwaqty AS quainwaqty, "
                + "treeentryentity.unquainwaqty AS unquainwaqty, "
                + "treeentryentity.scrinwaqty AS scrinwaqty";
        QFilter[] qf = buildOrderFilters(baseFilters, filteredOrderIds);
        BigDecimal planned = BigDecimal.ZERO;
        BigDecimal completed = BigDecimal.ZERO;
        BigDecimal wip = BigDecimal.ZERO;

        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-planCompWip",
                ENTITY_MFT_ORDER, selectFields, qf, null)) {
            for (Row row : ds) {
                BigDecimal bq = row.getBigDecimal("baseqty");
                BigDecimal quainwa = row.getBigDecimal("quainwaqty");
                BigDecimal unquainwa = row.getBigDecimal("unquainwaqty");
                BigDecimal scrinwa = row.getBigDecimal("scrinwaqty");
                // Null inbound quantities count as zero. Completed is therefore always defined,
                // even for entries that have no inbound yet.
                BigDecimal cq = (quainwa != null ? quainwa : BigDecimal.ZERO)
                        .add(unquainwa != null ? unquainwa : BigDecimal.ZERO)
                        .add(scrinwa != null ? scrinwa : BigDecimal.ZERO);
                if (bq != null) {
                    planned = planned.add(bq);
                }
                completed = completed.add(cq);
                // WIP is summed per entry and only where it is positive, so it is not simply
                // planned minus completed. Example: entries (100 planned, 40 done) and (50
                // planned, 60 done) give WIP 60, while planned minus completed gives 150 - 100 =
                // 50.
                BigDecimal entryWip = (bq != null ? bq : BigDecimal.ZERO).subtract(cq);
                if (entryWip.compareTo(BigDecimal.ZERO) > 0) {
                    wip = wip.add(entryWip);
                }
            }
        }
        return new BigDecimal[]{planned, completed, wip};
    }

    // 按工序：计划完工数 = SUM(oprqty)，已完工数 = SUM(oprtotalreportbaseqty)，
    // 在制数 = 各工序明细行 (oprqty - oprtotalreportbaseqty) 中大于 0 的部分之和。
    private BigDecimal[] calcPlanCompletedAndWipByProcess(List<QFilter> sfcProcessFilters) {
        // Planned here is the process-row quantity and completed is the reported base quantity.
        // Both are summed over every matching process row.
        String selectFields = "oprentryentity.oprqty AS oprqty, "
                + "oprentryentity.oprtotalreportbaseqty AS reportbaseqty";

        BigDecimal planned = BigDecimal.ZERO;
        BigDecimal completed = BigDecimal.ZERO;
        BigDecimal wip = BigDecimal.ZERO;

        try (DataSet ds = QueryServiceHelper.queryDataSet(
                DS_PREFIX + "-planCompWipByProc", ENTITY_MFT_TECH, selectFields,
                sfcProcessFilters.toArray(new QFilter[0]), null)) {
            for (Row row : ds) {
                BigDecimal pq = row.getBigDecimal("oprqty");
                BigDecimal cq = row.getBigDecimal("reportbaseqty");
                if (pq != null) {
                    planned = planned.add(pq);
                }
                if (cq != null) {
                    completed = completed.add(cq);
                }
                // Over-reported rows give a negative difference, and the check below drops it.
                // Example: rows (30 planned, 10 reported) and (20 planned, 25 reported) give WIP
                // 20.
                BigDecimal entryWip = (pq != null ? pq : BigDecimal.ZERO)
                        .subtract(cq != null ? cq : BigDecimal.ZERO);
                if (entryWip.compareTo(BigDecimal.ZERO) > 0) {
                    wip = wip.add(entryWip);
                }
            }
        }
        return new BigDecimal[]{planned, completed, wip};
    }

    // 2. 按时开工率（按模式路由：byProcess 走工序模式）
    private BigDecimal calcOnTimeStartRate(QFilter[] baseFilters, Set<Long> filteredOrderIds,
                                            String intentReworkRate, List<QFilter> sfcProcessFilters) {
        // The rework intent decides the mode here as well. This figure has no separate
        // on-time-start intent.
        if ("byProcess".equals(intentReworkRate)) {
            return calcOnTimeStartRateByProcess(sfcProcessFilters);
        }
        String selectFields = "treeentryentity.id AS entryid, "
                + "treeentryentity.planbegintime AS planbegintime, "
                + "treeentryentity.startworktime AS startworktime";
        QFilter[] qf = buildOrderFilters(baseFilters, filteredOrderIds);
        int totalCount = 0;
        int onTimeCount = 0;

        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-onTimeStart",
                ENTITY_MFT_ORDER, selectFields, qf, null)) {
            for (Row row : ds) {
                // Every entry counts in the denominator, including entries that have not started.
                // Only entries with both times present and a start no later than plan begin count
                // as on time.
                totalCount++;
                Date planBegin = row.getDate("planbegintime");
                Date startWork = row.getDate("startworktime");
                if (startWork != null && planBegin != null && !startWork.after(planBegin)) {
                    onTimeCount++;
                }
            }
        }
        // totalCount=0时返回null，表示数据不足
        if (totalCount == 0) {
            // Null means no entry matched, which is different from a true 0.00 rate.
            return null;
        }
        // The percentage is rounded half-up to two places. Example: 2 on-time entries out of 3
        // gives 200 / 3 = 66.67.
        return BigDecimal.valueOf(onTimeCount)
                .multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(totalCount), 2, RoundingMode.HALF_UP);
    }

    // 工序按时开工率：基于 sfc_manftech oprentryentity 明细行，actualstarttime <= oprplanbegintime 的行占比
    private BigDecimal calcOnTimeStartRateByProcess(List<QFilter> sfcProcessFilters) {
        String selectFields = "oprentryentity.actualstarttime AS actualstarttime, "
                + "oprentryentity.oprplanbegintime AS planbegintime";
        int totalCount = 0;
        int onTimeCount = 0;

        try (DataSet ds = QueryServiceHelper.queryDataSet(
                DS_PREFIX + "-onTimeStartByProc", ENTITY_MFT_TECH, selectFields,
                sfcProcessFilters.toArray(new QFilter[0]), null)) {
            for (Row row : ds) {
                // Every process row counts in the denominator. A row with no actual start time can
                // only lower the rate.
                totalCount++;
                Date actualStart = row.getDate("actualstarttime");
                Date planBegin = row.getDate("planbegintime");
                if (actualStart != null && planBegin != null && !actualStart.after(planBegin)) {
                    onTimeCount++;
                }
            }
        }
        if (totalCount == 0) {
            return null;
        }
        // Same percentage rule as the order mode. Example: 7 on-time rows out of 8 gives 700 / 8 =
        // 87.50.
        return BigDecimal.valueOf(onTimeCount)
                .multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(totalCount), 2, RoundingMode.HALF_UP);
    }

    // 3. 按时完工率（按模式路由：byProcess / byQuantity / byOrder）
    private BigDecimal calcOnTimeFinishRate(QFilter[] baseFilters, Set<Long> filteredOrderIds,
                                             String intentOnTimeFinish, String intentReworkRate,
                                             Date startDate, Date endDateInclusive,
                                             List<QFilter> sfcProcessFilters) {
        // byProcess：按工序明细行的报工数量统计
        if ("byProcess".equals(intentOnTimeFinish)) {
            // This is the only figure routed by the on-time finish intent. An unrecognised value
            // falls through to the byOrder branch.
            return calcOnTimeFinishRateByProcess(sfcProcessFilters);
        }

        // byQuantity：按时入库数量占计划基本数量的比例
        if ("byQuantity".equals(intentOnTimeFinish)) {
            return calcOnTimeFinishRateByQty(baseFilters, filteredOrderIds);
        }

        // byOrder：工单级按时完工率
        return calcOnTimeFinishRateByOrder(baseFilters, filteredOrderIds);
    }

    // 工单级按时完工率：工单实际完工时间(endworktime) <= 计划完工时间 且
    // 实际完工数量(合格+不合格+报废) >= inwarmin 的分录占比。
    private BigDecimal calcOnTimeFinishRateByOrder(QFilter[] baseFilters, Set<Long> filteredOrderIds) {
        String selectFields = "treeentryentity.planendtime AS planendtime, "
                + "treeentryentity.endworktime AS endworktime, "
                + "treeentryentity.quainwaqty AS quainwaqty, "
                + "treeentryentity.unquainwaqty AS unquainwaqty, "
                + "treeentryentity.scrinwaqty AS scrinwaqty, "
                + "treeentryentity.inwarmin AS inwarmin";
        QFilter[] qf = buildOrderFilters(baseFilters, filteredOrderIds);
        int totalCount = 0;
        int onTimeCount = 0;

        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-onTimeFinishByOrder",
                ENTITY_MFT_ORDER, selectFields, qf, null)) {
            for (Row row : ds) {
                // The rate counts entries, not quantities. An entry counts as on time only if it
                // ended no later than planned and its inbound total reached inwarmin.
                totalCount++;
                Date planEnd = row.getDate("planendtime");
                Date endWork = row.getDate("endworktime");
                BigDecimal qualifiedQty = row.getBigDecimal("quainwaqty");
                BigDecimal unqualifiedQty = row.getBigDecimal("unquainwaqty");
                BigDecimal scrappedQty = row.getBigDecimal("scrinwaqty");
                BigDecimal inwarMin = row.getBigDecimal("inwarmin");
                if (qualifiedQty == null) {
                    qualifiedQty = BigDecimal.ZERO;
                }
                if (unqualifiedQty == null) {
                    unqualifiedQty = BigDecimal.ZERO;
                }
                if (scrappedQty == null) {
                    scrappedQty = BigDecimal.ZERO;
                }
                BigDecimal totalInboundQty = qualifiedQty.add(unqualifiedQty).add(scrappedQty);
                // 按时完工：工单实际完工时间 <= 计划完工时间，且实际完工数量 >= inwarmin
                if (endWork != null && planEnd != null && !endWork.after(planEnd)
                        && inwarMin != null && totalInboundQty.compareTo(inwarMin) >= 0) {
                    onTimeCount++;
                }
            }
        }
        // totalCount=0时返回null，表示数据不足
        if (totalCount == 0) {
            return null;
        }
        // Example: 5 of 8 entries on time gives 500 / 8 = 62.50.
        return BigDecimal.valueOf(onTimeCount)
                .multiply(BigDecimal.valueOf(100))
                .divide(BigDecimal.valueOf(totalCount), 2, RoundingMode.HALF_UP);
    }

    // byQuantity 数量维度按时完工率：
    // 先查全量分录ID及对应计划完工日期，再查im_mdc_mftmanuinbill中属于这些分录的单据，
    // 判断入库日期是否 <= 计划完工日期，累加对应的入库基本数量（baseqty），
    // ÷ SUM(baseqty)（全量分录总基本数量） × 100%
    private BigDecimal calcOnTimeFinishRateByQty(QFilter[] baseFilters, Set<Long> filteredOrderIds) {
        String selectFields = "treeentryentity.id AS entryid, "
                + "treeentryentity.baseqty AS baseqty, "
                + "treeentryentity.planendtime AS planendtime";
        QFilter[] qf = buildOrderFilters(baseFilters, filteredOrderIds);
        Map<Long, Date> entryPlanEndMap = new HashMap<>();  // entryId -> planendtime
        BigDecimal totalBasicQty = BigDecimal.ZERO;  // SUM(baseqty)：所有分录总基本数量
        Set<Long> entryIds = new HashSet<>();  // 收集全量分录ID，传给im表做IN过滤

        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-onTimeFinishQty",
                ENTITY_MFT_ORDER, selectFields, qf, null)) {
            for (Row row : ds) {
                // The entry id is the key that links inbound bill lines back to their entry's plan
                // end time.
                Long entryId = row.getLong("entryid");
                if (entryId != null) {
                    totalBasicQty = totalBasicQty.add(row.getBigDecimal("baseqty"));
                    entryPlanEndMap.put(entryId, row.getDate("planendtime"));
                    entryIds.add(entryId);
                }
            }
        }

        // 分母为0时返回null，表示数据不足
        if (totalBasicQty.compareTo(BigDecimal.ZERO) == 0 || entryIds.isEmpty()) {
            return null;
        }

        // 遍历im_mdc_mftmanuinbill，直接用IN过滤刚才查到的全量分录ID，
        // 判断入库日期 <= 对应计划完工日期，累加对应的入库基本数量（baseqty字段）
        BigDecimal onTimeCompletedQty = BigDecimal.ZERO;
        List<QFilter> manuFilters = new ArrayList<>();
        manuFilters.add(new QFilter("billstatus", "=", "C"));
        // Only lines of status-C inbound bills that point at entries selected above are read. Each
        // line is then judged against its own entry's plan end time.
        manuFilters.add(new QFilter("billentry.manuentryid", "in", entryIds));
        String manuSelect = "billentry.manuentryid AS entryid, billentry.baseqty AS baseqty, biztime";
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                DS_PREFIX + "-manuForOnTimeQty",
                "im_mdc_mftmanuinbill", manuSelect,
                manuFilters.toArray(new QFilter[0]), null)) {
            for (Row row : ds) {
                Long entryId = row.getLong("entryid");
                Date planEnd = entryPlanEndMap.get(entryId);
                Date bizTime = row.getDate("biztime");
                // Lines whose entry id has no plan end, or that have no business time, are left
                // out of the on-time quantity.
                if (planEnd != null && bizTime != null && !bizTime.after(planEnd)) {
                    onTimeCompletedQty = onTimeCompletedQty.add(row.getBigDecimal("baseqty"));
                }
            }
        }

        // Example: 150 on time against 200 planned base quantity gives 15000 / 200 = 75.00.
        // Inbound can exceed plan, so the result can be above 100.
        return onTimeCompletedQty
                .multiply(BigDecimal.valueOf(100))
                .divide(totalBasicQty, 2, RoundingMode.HALF_UP);
    }

    // 按工序按时完工率：基于 sfc_manftech oprentryentity 明细行，actualcompletiontime <= oprplanfinishtime 的行的报工基本数量占比
    // 分母与分子均使用 oprentryentity.oprtotalreportbaseqty；若分母为0，返回null（数据不足）
    private BigDecimal calcOnTimeFinishRateByProcess(List<QFilter> sfcProcessFilters) {
        String selectFields = "oprentryentity.actualcompletiontime AS actualendtime, "
                + "oprentryentity.oprplanfinishtime AS planendtime, "
                + "oprentryentity.oprtotalreportbaseqty AS reportbaseqty";
        BigDecimal totalReportedQty = BigDecimal.ZERO;
        BigDecimal onTimeReportedQty = BigDecimal.ZERO;

        try (DataSet ds = QueryServiceHelper.queryDataSet(
                DS_PREFIX + "-onTimeFinishByProc", ENTITY_MFT_TECH, selectFields,
                sfcProcessFilters.toArray(new QFilter[0]), null)) {
            for (Row row : ds) {
                // 分母：累加每行工序明细的已报工基本数量
                BigDecimal reportedQty = row.getBigDecimal("reportbaseqty");
                if (reportedQty == null) {
                    reportedQty = BigDecimal.ZERO;
                }
                totalReportedQty = totalReportedQty.add(reportedQty);
                // 分子：若该行工序实际完工时间不晚于计划完工时间，则其报工基本数量计入分子
                Date actualEnd = row.getDate("actualendtime");
                Date planEnd = row.getDate("planendtime");
                if (actualEnd != null && planEnd != null && !actualEnd.after(planEnd)) {
                    // Example: rows reporting 80 on time and 20 late give 8000 / 100 = 80.00.
                    onTimeReportedQty = onTimeReportedQty.add(reportedQty);
                }
            }
        }
        // 分母为0（SUM(oprtotalreportbaseqty)=0）时返回null，表示数据不足
        if (totalReportedQty.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        return onTimeReportedQty
                .multiply(BigDecimal.valueOf(100))
                .divide(totalReportedQty, 2, RoundingMode.HALF_UP);
    }

    // 4. 返工数量（按模式路由：默认按投单）
    private BigDecimal calcReworkQty(QFilter[] baseFilters, Set<Long> filteredOrderIds,
                                      String intentReworkRate, List<QFilter> sfcProcessFilters) {
        if ("byProcess".equals(intentReworkRate)) {
            return calcReworkQtyByProcess(sfcProcessFilters);
        }
        return calcReworkQtyByWorkOrder(baseFilters, filteredOrderIds);
    }

    // 按投单：返工数量 = SUM(pom_mftorderreport.sumentry.reworkbsqty)（返工基本数量）。
    // 单据状态为 C，关联投单分录（mftentryid IN 投单分录ID集合）。
    private BigDecimal calcReworkQtyByWorkOrder(QFilter[] baseFilters, Set<Long> filteredOrderIds) {
        // The entry ids come from the same filtered order query as the other order-side figures.
        // With no entries, zero is returned without querying reports.
        Set<Long> entryIdsLong = queryOrderEntryIds(baseFilters, filteredOrderIds);
        if (entryIdsLong.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // pom_mftorderreport.sumentry.mftentryid 按字符串匹配，需将 Long 转为 String
        List<QFilter> reportFilters = new ArrayList<>();
        reportFilters.add(new QFilter("billstatus", "=", "C"));
        // Only status-C report bills whose summary entries point at the selected order entries are
        // summed.
        reportFilters.add(new QFilter("sumentry.mftentryid", "in", toStringSet(entryIdsLong)));
        String selectFields = "sumentry.reworkbsqty AS reworkbsqty";
        return sumField("pom_mftorderreport", selectFields,
                reportFilters.toArray(new QFilter[0]), "reworkbsqty");
    }

    // 按工序：返工数量（基本数量） = SUM(oprtotalreworkbaseqty)
    private BigDecimal calcReworkQtyByProcess(List<QFilter> sfcProcessFilters) {
        // Sums the accumulated rework base quantity of every matching process row.
        String selectFields = "oprentryentity.oprtotalreworkbaseqty AS oprtotalreworkbaseqty";
        return sumField(ENTITY_MFT_TECH, selectFields,
                sfcProcessFilters.toArray(new QFilter[0]), "oprtotalreworkbaseqty");
    }

    // 5. 投料对数 = SUM(pickingpairs)。按模式路由：byProcess 通过 sfc_manftech 反查投单分录
    private BigDecimal calcPickingQty(QFilter[] baseFilters, Set<Long> filteredOrderIds,
                                       String intentReworkRate, List<QFilter> sfcProcessFilters) {
        // Process mode goes from process rows to order entries, so only entries linked to a
        // matching process row are counted.
        if("byProcess".equals(intentReworkRate)){
            return calcPickingQtyByProcess(sfcProcessFilters);
        }
        String selectFields = "treeentryentity.pickingpairs AS pickingpairs";
        QFilter[] qf = buildOrderFilters(baseFilters, filteredOrderIds);
        // Picking pairs are summed per order entry. Null values are skipped by sumField.
        return sumField(ENTITY_MFT_ORDER, selectFields, qf, "pickingpairs");
    }

    // 按工序：投料对数 = SUM(pickingpairs)，通过 sfc_manftech.mftentryseq 反查 pom_mftorder.treeentryentity.id
    private BigDecimal calcPickingQtyByProcess(List<QFilter> sfcProcessFilters) {
        // 从 sfc_manftech 查出所有关联的投单分录ID（mftentryseq 字段）
        Set<Long> entryIds = queryEntryIdsFromSfcManftech(sfcProcessFilters);
        if (entryIds.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // 通过投单分录ID查投单 treeentryentity.pickingpairs，求和
        String selectFields = "treeentryentity.pickingpairs AS pickingpairs";
        // Only the entry id condition is used here. Status, date and permission filters apply only
        // through the process rows that produced the ids.
        QFilter entryFilter = new QFilter("treeentryentity.id", "in", entryIds);
        return sumField(ENTITY_MFT_ORDER, selectFields, new QFilter[]{entryFilter}, "pickingpairs");
    }

    // 累计良品入库数量 = SUM(im_mdc_mftmanuinbill.billentry.qty)（状态为 C 的入库单明细行中 qualitystatus=A 的数量）
    // 分录ID来源：byProcess 通过 sfc_manftech 反查；其余通过 pom_mftorder 查。
    // 分录ID为空时返回0。
    private BigDecimal calcInputOutputQty(QFilter[] baseFilters, Set<Long> filteredOrderIds,
                                           String intentReworkRate, List<QFilter> sfcProcessFilters) {
        // 先确定查入库单时用的分录ID集合
        Set<Long> entryIdsLong;
        if ("byProcess".equals(intentReworkRate)) {
            entryIdsLong = queryEntryIdsFromSfcManftech(sfcProcessFilters);
        } else {
            entryIdsLong = queryOrderEntryIds(baseFilters, filteredOrderIds);
        }
        if (entryIdsLong.isEmpty()) {
            return BigDecimal.ZERO;
        }

        // 按 billentry.manuentryid IN 分录ID 过滤，并叠加良品（qualitystatus=A）过滤
        List<QFilter> manuFilters = new ArrayList<>();
        manuFilters.add(new QFilter("billstatus", "=", "C"));
        manuFilters.add(new QFilter("billentry.manuentryid", "in", entryIdsLong));
        manuFilters.add(new QFilter("billentry.qualitystatus", "=", "A"));
        String selectFields = "billentry.qty AS qty";
        return sumField(
                "im_mdc_mftmanuinbill", selectFields, manuFilters.toArray(new QFilter[0]), "qty");
    }

    // 6. 投入产出率分子（按模式路由）
    private BigDecimal calcYieldQty(QFilter[] baseFilters, Set<Long> filteredOrderIds,
                                     String intentReworkRate, List<QFilter> sfcProcessFilters) {
        // 按工序：分子 = SUM(oprentryentity.oprtotalqualifiedbaseqty)（工序累计良品基本数量）
        if ("byProcess".equals(intentReworkRate)) {
            // In process mode the numerator is the accumulated qualified base quantity of every
            // matching process row. This pairs with the process-mode planned quantity used as the
            // rate base.
            String selectFields = "oprentryentity.oprtotalqualifiedbaseqty AS qualifiedbaseqty";
            BigDecimal total = BigDecimal.ZERO;
            DataSet ds = QueryServiceHelper.queryDataSet(
                    DS_PREFIX + "-yieldByProc", ENTITY_MFT_TECH, selectFields,
                    sfcProcessFilters.toArray(new QFilter[0]), null);
            if (ds != null) {
                try {
                    // The loop runs only for a non-null DataSet, and finally always closes it.
                    // Nulls are skipped, so the total stays zero when nothing matches.
                    for (Row row : ds) {
                        BigDecimal val = row.getBigDecimal("qualifiedbaseqty");
                        if (val != null) {
                            total = total.add(val);
                        }
                    }
                } finally {
                    ds.close();
                }
            }
            return total;
        }
        // 按投单维度：查 pom_mftorder treeentryentity.quainwaqty（合格入库数量），SUM
        String selectFields = "treeentryentity.quainwaqty AS quainwaqty";
        QFilter[] qf = buildOrderFilters(baseFilters, filteredOrderIds);
        BigDecimal total = BigDecimal.ZERO;
        DataSet ds = QueryServiceHelper.queryDataSet(
                DS_PREFIX + "-yieldByOrder", ENTITY_MFT_ORDER, selectFields, qf, null);
        if (ds != null) {
            try {
                for (Row row : ds) {
                    BigDecimal val = row.getBigDecimal("quainwaqty");
                    if (val != null) {
                        total = total.add(val);
                    }
                }
            } finally {
                ds.close();
            }
        }
        return total;
    }

    // ========== 辅助方法 ==========

    // 对 QueryServiceHelper 查询结果按指定字段求和的通用方法。
    private BigDecimal sumField(String entityName, String selectFields, QFilter[] filters, String fieldAlias) {
        // Returns zero, never null, when no row matches or every value is null. Callers can
        // therefore use the result without a null check.
        BigDecimal sum = BigDecimal.ZERO;
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                DS_PREFIX + "-sum-" + fieldAlias, entityName, selectFields, filters, null)) {
            for (Row row : ds) {
                BigDecimal val = row.getBigDecimal(fieldAlias);
                if (val != null) {
                    sum = sum.add(val);
                }
            }
        }
        return sum;
    }

    // 计算百分比：value * 100 / base，基准为 0 或 null 时返回 null，value 为 null 时返回 0
    private BigDecimal calcRate(BigDecimal value, BigDecimal base) {
        // The base is checked before the value. A zero base gives null even when the value is
        // null, while a null value with a valid base gives 0.
        if (base == null || base.compareTo(BigDecimal.ZERO) == 0) {
            return null;
        }
        if (value == null) {
            return BigDecimal.ZERO;
        }
        // Example: 45 over 60 gives 4500 / 60 = 75.00, rounded half-up to two decimals.
        return value.multiply(BigDecimal.valueOf(100))
                .divide(base, 2, RoundingMode.HALF_UP);
    }

    // 查询投单分录ID集合
    private Set<Long> queryOrderEntryIds(QFilter[] baseFilters, Set<Long> filteredOrderIds) {
        // A set is used so repeated entry ids collapse to one.
        Set<Long> idSet = new HashSet<>();
        QFilter[] qf = buildOrderFilters(baseFilters, filteredOrderIds);
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                DS_PREFIX + "-entryIds", ENTITY_MFT_ORDER, "treeentryentity.id AS entryid", qf, null)) {
            for (Row row : ds) {
                // Null ids are skipped, so callers can test isEmpty to mean that no entry matched.
                Long entryId = row.getLong("entryid");
                if (entryId != null) {
                    idSet.add(entryId);
                }
            }
        }
        return idSet;
    }

    // 从 sfc_manftech 查询关联的投单分录ID集合（mftentryseq 字段，取别名 entryId）。
    private Set<Long> queryEntryIdsFromSfcManftech(List<QFilter> sfcProcessFilters) {
        Set<Long> idSet = new HashSet<>();
        // The alias is entryId with a capital I, and the getLong call below must use exactly that
        // name.
        String selectFields = "mftentryseq AS entryId";
        DataSet ds = QueryServiceHelper.queryDataSet(
                DS_PREFIX + "-sfcEntryIds",
                ENTITY_MFT_TECH, selectFields,
                sfcProcessFilters.toArray(new QFilter[0]), null);
        try {
            // Rows without mftentryseq are skipped. Several process rows for one entry add it only
            // once.
            for (Row row : ds) {
                Long entryId = row.getLong("entryId");
                if (entryId != null) {
                    idSet.add(entryId);
                }
            }
        } finally {
            ds.close();
        }
        return idSet;
    }

    // 根据车间ID集合，通过 sfc_manftech 查询关联的工单ID集合
    // 查询 sfc_manftech 中 oprentryentity.oprworkshop IN workshopIds 的记录，收集 manufactureorderid。
    // 返回符合车间条件的工单ID集合，用于过滤 pom_mftorder
    private Set<Long> queryOrderIdsByWorkshop(Set<Long> workshopIds) {
        Set<Long> idSet = new HashSet<>();
        // Returns an empty set for null or empty input, and analyze then returns the zero result.
        // analyze calls this only with a non-empty set.
        if (workshopIds == null || workshopIds.isEmpty()) {
            return idSet;
        }
        // Only the status and workshop conditions are applied, with no date or organisation
        // condition. The date window reaches the orders through the order filters that the
        // returned ids are combined with.
        QFilter filter = new QFilter("billstatus", "=", "C")
                .and("oprentryentity.oprworkshop", "in", workshopIds);

        DataSet ds = QueryServiceHelper.queryDataSet(
                DS_PREFIX + "-workshop",
                ENTITY_MFT_TECH,
                "manufactureorderid",
                new QFilter[]{filter}, null);
        try {
            for (Row row : ds) {
                // manufactureorderid 以 String 返回；需转 Long 与 pom_mftorder.id (Long) 匹配。
                String orderIdStr = row.getString("manufactureorderid");
                // Blank ids are skipped. An id that is not a number is logged and skipped instead
                // of failing the whole analysis.
                if (orderIdStr != null && !orderIdStr.isEmpty()) {
                    try {
                        idSet.add(Long.parseLong(orderIdStr));
                    } catch (NumberFormatException e) {
                        logger.warn("manufactureorderid无法转为Long: %s", orderIdStr);
                    }
                }
            }
        } finally {
            ds.close();
        }
        return idSet;
    }

    //根据工序工作中心ID集合，通过 sfc_manftech 查询关联的工单ID集合。
    //查询 sfc_manftech 中 oprentryentity.oprworkcenter IN workCenterIds 的记录，收集 manufactureorderid（String→Long）。
    // 在 byProcess 模式下，用 pom_mftorder.id IN (sfc工单) 代替 pom_mftorder.treeentryentity.workcenter 过滤。
    private Set<Long> queryOrderIdsByProcessWorkCenter(Set<Long> workCenterIds) {
        Set<Long> idSet = new HashSet<>();
        if (workCenterIds == null || workCenterIds.isEmpty()) {
            return idSet;
        }
        // Mirrors the workshop lookup but matches the process work center. Only the status and
        // work-center conditions apply here.
        QFilter filter = new QFilter("billstatus", "=", "C")
                .and("oprentryentity.oprworkcenter", "in", workCenterIds);
        DataSet ds = QueryServiceHelper.queryDataSet(
                DS_PREFIX + "-processWc",
                ENTITY_MFT_TECH,
                "manufactureorderid",
                new QFilter[]{filter}, null);
        try {
            for (Row row : ds) {
                // manufactureorderid 以 String 返回；需转 Long 与 pom_mftorder.id (Long) 匹配。
                String orderIdStr = row.getString("manufactureorderid");
                // Same String-to-Long conversion as the workshop lookup. Bad ids are logged and
                // dropped.
                if (orderIdStr != null && !orderIdStr.isEmpty()) {
                    try {
                        idSet.add(Long.parseLong(orderIdStr));
                    } catch (NumberFormatException e) {
                        logger.warn("manufactureorderid无法转为Long: %s", orderIdStr);
                    }
                }
            }
        } finally {
            ds.close();
        }
        return idSet;
    }


    // 构建投单查询过滤条件（若有 filteredOrderIds 则追加 id in 条件）
    private QFilter[] buildOrderFilters(QFilter[] baseFilters, Set<Long> filteredOrderIds) {
        // With no id restriction, the shared base array is returned as is rather than copied.
        if (filteredOrderIds == null || filteredOrderIds.isEmpty()) {
            return baseFilters;
        }
        // The base filters are copied into a new list before the id condition is added, so the
        // shared base array is never extended or altered.
        List<QFilter> merged = new ArrayList<>(baseFilters.length + 1);
        for (QFilter f : baseFilters) {
            merged.add(f);
        }
        merged.add(new QFilter("id", "in", filteredOrderIds));
        return merged.toArray(new QFilter[0]);
    }

    // 构建 sfc_manftech 查询过滤条件
    private List<QFilter> buildSfcManftechFilters(Set<Long> orgIds, Set<Long> workCenterIds,Set<Long> deptIds,Set<Long> workshopIds,Date startDate, Date endDateInclusive) {
        // The window here uses the process plan finish time, while the order side uses the entry
        // plan end time, so the two modes can select different records for the same dates.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter("oprentryentity.oprplanfinishtime", ">=", startDate));
        filters.add(new QFilter("oprentryentity.oprplanfinishtime", "<=", endDateInclusive));
        if (orgIds != null && !orgIds.isEmpty()) {
            filters.add(new QFilter("org", "in", orgIds));
        }
        if (workCenterIds != null && !workCenterIds.isEmpty()) {
            // Unlike the order filters, work center is always applied here, because in process
            // mode this is where that selection takes effect.
            filters.add(new QFilter("oprentryentity.oprworkcenter", "in", workCenterIds));
        }
        if (deptIds != null && !deptIds.isEmpty()) {
            // sfc_manftech 使用 productionworkshop 字段匹配部门
            filters.add(new QFilter("productionworkshop", "in", deptIds));
        }
        if (workshopIds != null && !workshopIds.isEmpty()) {
            // Workshop is matched directly on process rows here. On the order side it is matched
            // through order ids.
            filters.add(new QFilter("oprentryentity.oprworkshop", "in", workshopIds));
        }
        return filters;
    }

    // 构建全零结果（无符合条件数据时使用）
    private Map<String, Object> buildZeroResult() {
        // 比率类指标无数据时返回 null
        Map<String, Object> result = new HashMap<>(16);
        // The keys match the normal result map. Quantities are zero and rates are null, which
        // matches what the calculations return when no rows match.
        result.put("plannedQty", BigDecimal.ZERO);
        result.put("completedQty", BigDecimal.ZERO);
        result.put("wipQty", BigDecimal.ZERO);
        result.put("onTimeStartRate", null);
        result.put("onTimeFinishRate", null);
        result.put("reworkQty", BigDecimal.ZERO);
        result.put("reworkRate", null);
        result.put("pickingQty", BigDecimal.ZERO);
        result.put("yieldRate", null);
        return result;
    }

    // 获取String参数
    private String getStringParam(Map<String, Object> params, String key) {
        // A key present with a null value and a missing key both return null. Any other value is
        // returned through toString.
        if (params != null && params.containsKey(key)) {
            Object val = params.get(key);
            return val != null ? val.toString() : null;
        }
        return null;
    }

    // 从参数Map中提取List类型的值并转换为Long的Set，无法转换的元素跳过；无有效值时返回 null。
    private Set<Long> getLongSetParam(Map<String, Object> params, String key) {
        if (params == null || !params.containsKey(key)) {
            return null;
        }
        Object val = params.get(key);
        // Only a List is accepted. A single number or string under the key is treated as absent.
        if (!(val instanceof List)) {
            return null;
        }
        List<?> list = (List<?>) val;
        if (list.isEmpty()) {
            return null;
        }
        // The set is sized for the list at the usual 0.75 load factor, with a floor of 16.
        // Example: 30 items gives 30 / 0.75 + 1 = 41.
        Set<Long> ids = new HashSet<>(Math.max((int) (list.size() / 0.75f) + 1, 16));
        for (Object item : list) {
            if (item == null) {
                continue;
            }
            // Numbers are converted with longValue, which truncates a fractional value such as 3.9
            // to 3.
            if (item instanceof Number) {
                ids.add(((Number) item).longValue());
                continue;
            }
            try {
                // Strings such as "12" are parsed. Values that cannot be parsed are logged and
                // skipped.
                ids.add(Long.parseLong(item.toString()));
            } catch (NumberFormatException e) {
                logger.warn("getLongSetParam: %s 值 %s 无法转为 Long，跳过", key, item);
            }
        }
        // Null is returned when no item converted, so a list of only bad values means no filter,
        // the same as an absent key.
        return ids.isEmpty() ? null : ids;
    }

    // 将 Set<Long> 转为 Set<String>，用于查询 String 类型字段（如 pom_mftorderreport.sumentry.mftentryid）。
    private Set<String> toStringSet(Set<Long> longSet) {
        // Empty input gives an empty set. The one caller in this file always passes a non-empty
        // set.
        if (longSet == null || longSet.isEmpty()) {
            return new HashSet<String>();
        }
        Set<String> strSet = new HashSet<String>((int) (longSet.size() / 0.75f) + 1);
        for (Long val : longSet) {
            if (val != null) {
                // Values are converted with Long.toString, so they are plain decimal digits
                // without padding.
                strSet.add(val.toString());
            }
        }
        return strSet;
    }

    // 根据权限编码查询权限项 ID。
    private String getPermItemId(String permNumber) {
        // Loads only the id of the permission item whose number matches. If no such item exists,
        // the method returns null.
        DynamicObject permItem = BusinessDataServiceHelper.loadSingle(
                "perm_permitem",
                "id",
                new QFilter[]{new QFilter("number", "=", permNumber)}
        );
        if (permItem == null) {
            return null;
        }
        return permItem.getString("id");
    }

    // 判断当前用户是否具有指定权限项。参数顺序：(userId, 实体编码, 权限项ID)。
    private boolean hasOperationPermission(long userId, String entityNum, String permItemId) {
        // A null item id means the item was not found, and access is denied without calling the
        // permission service.
        if (permItemId == null) {
            return false;
        }
        return PermissionServiceHelper.hasSpecificPerm(userId, entityNum, permItemId);
    }
}
