/*
 * Builds the progress view for one production order. It first checks a button permission, then
 * loads every approved entry row of the order by bill number, all of its operations, the delay
 * reasons from DelayDetailImpl, and extra reason categories from the bd/mpdm services. Each row is
 * turned into a result map by buildEntryResult, which chains status evaluation, status text, the
 * current operation, quantities, the on-time inbound rate, the timeline, operation details and a
 * summary sentence. The top-level fields copy the first row's result, and every row's result is
 * returned under entries. All date checks use one midnight-truncated today value, taken once per
 * query and passed down, so every row is judged against the same day. Failures after the
 * permission check come back as a map with an error key instead of being thrown.
 */
package kd.mmc.pom.mservice.agent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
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
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pom.mservice.agent.delay.DelayDetailImpl;
import kd.mmc.pom.mservice.api.agent.IMftOrderDetailService;

/**
 * 单工单进度分析服务实现
 * 
 * 按 orderNo 查询，返回工单+单据行+进度汇总+时间线+工序明细+AI 汇总
 */
public class MftOrderDetailImpl implements IMftOrderDetailService {

    private static final Log logger = LogFactory.getLog(MftOrderDetailImpl.class);
    /**
     * Prefix for the DataSet names given to queryDataSet; each query appends its own suffix so the
     * data sets can be told apart.
     */
    private static final String DS_PREFIX = "MftOrderDetailImpl";

    /** 工单主表 */
    private static final String ENTITY_MFT_ORDER = "pom_mftorder";
    /** 工单工序表 */
    private static final String ENTITY_MFT_TECH = "sfc_manftech";
    private static final String ENTITY_MFT_REPORT = "pom_mftorderreport";

    // ---- 任务状态常量（treeentryentity.taskstatus） ----
    /** 未开始 */
    private static final String TASK_STATUS_NOT_START = "A";
    /** 已开始 */
    private static final String TASK_STATUS_STARTED = "B";
    /** 已完成 */
    private static final String TASK_STATUS_FINISHED = "C";
    /** 部分完成 */
    private static final String TASK_STATUS_PART_FINISHED = "D";

    // ---- 工序状态常量（oprstatus） ----
    /** 创建 */
    private static final String PROCESS_STATUS_CREATED = "A";
    /** 计划 */
    private static final String PROCESS_STATUS_PLANNED = "B";
    /** 计划确认 */
    private static final String PROCESS_STATUS_PLAN_CONFIRMED = "C";
    /** 下达 */
    private static final String PROCESS_STATUS_RELEASED = "D";
    /** 关闭 */
    private static final String PROCESS_STATUS_CLOSED = "G";
    /** 开始 */
    private static final String PROCESS_STATUS_STARTED = "E";
    /** 完成 */
    private static final String PROCESS_STATUS_FINISHED = "F";

    // ---- 状态图标颜色常量 ----
    private static final String COLOR_BLUE = "blue";
    /**
     * evaluateOrderStatus assigns only green, red, gray or blue to statusColor;
     * buildProcessDetails reuses green and red and adds a literal orange for its delay coloring.
     */
    private static final String COLOR_GREEN = "green";
    private static final String COLOR_GRAY = "gray";
    private static final String COLOR_RED = "red";

    // ---- MPDM 异常原因查询常量 ----
    private static final String MSG_TYPE_SINGLE_DELAY = "singledelay";
    /**
     * Service and method names passed to DispatchServiceHelper.invokeBizService under app bd/mpdm;
     * for message type singledelay the first call maps entry IDs to category ID strings joined by
     * the separator below.
     */
    private static final String SERVICE_MPDM_AG_BIZ_DATA_RECORD = "IMpdmAgBizDataRecordService";
    private static final String METHOD_QUERY_BIZ_DATA_BY_UNIQUE_IDS = "queryBizDataByUniqueIds";
    /**
     * Used with String.split, so it is read as a regular expression; # has no special meaning
     * there, so the split happens on the literal three-character run.
     */
    private static final String BIZ_DATA_SEPARATOR = "###";

    // ---- MPDM 类别查询常量 ----
    private static final String SERVICE_MPDM_AG_CATEGORY = "IMpdmAgCategoryService";
    /**
     * The second remote call takes the set of category IDs collected from the first call and
     * returns category details keyed by category ID.
     */
    private static final String METHOD_QUERY_CATEGORY_BY_IDS = "queryCategoryByIds";

    /**
     * Lenient parse for category ID fragments: null, empty or non-numeric text gives null, so the
     * caller skips that fragment instead of failing the whole query.
     */
    private static Long parseLong(String str) {
        if (str == null || str.isEmpty()) return null;
        try {
            return Long.parseLong(str);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * 单工单进度分析查询
     * 传 orderNo 参数，返回整个工单的完整信息（含所有单据行，根级字段取第一分录）
     */
    @Override
    public Map<String, Object> query(Map<String, Object> params) {
        // ==================== 按钮权限校验（生产管理 > 生产进度分析智能体 > 单工单进度分析） ====================
        String entityNum = "pom_ppanalysisagent";
        // Looks up the permission item by its number; if none exists, getPermItemId returns null
        // and hasOperationPermission then denies access.
        String permItemId = getPermItemId("production-report-order");
        long currUserId = RequestContext.get().getCurrUserId();
        // The check runs before any data is read. A denied user gets success=false plus a message,
        // which differs from the later error maps that carry only the error key.
        if (!hasOperationPermission(currUserId, entityNum, permItemId)) {
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("error", ResManager.loadKDString("无“生产管理”应用下的“生产进度分析智能体”“单工单进度分析”权限，请联系管理员。", "PpAnalysisAgentPerm_1", "mmc-pom-mservice"));
            return result;
        }
        // ===================================================================
        String orderNo = getStringParam(params, "orderNo");

        // Everything after the permission check sits inside this try, so any exception, including
        // a failed cast of a remote result, ends as an error map rather than propagating to the
        // caller.
        try {
            // 今日基准日期
            Date today = getTodayDate();

            // 1. 按单据编号查询该工单的所有单据行（同一 orderId 下多行）
            List<Map<String, Object>> allEntries = queryEntriesByBillNo(orderNo);

            // No approved row with this bill number, or no row left visible after the data
            // permission filters, gives an error map whose only key is error.
            if (allEntries.isEmpty()) {
                Map<String, Object> errResult = new LinkedHashMap<>();
                errResult.put("error", String.format(
                        ResManager.loadKDString("未找到工单编号为%1$s的生产工单", "MftOrderDetailImpl_9", "mmc-pom-mservice"),
                        orderNo));
                return errResult;
            }

            // 2. 提取工单级共享字段（所有单据行共用同一工单主数据）
            Map<String, Object> firstEntry = allEntries.get(0);
            // All rows come from one order header, so orderId and orgName are the same on every
            // row and the first row is enough.
            Long orderId = (Long) firstEntry.get("orderId");
            // The bill number echoed in orderInfo is the requested orderNo itself, not the value
            // read back from the row.
            String billNo = orderNo;
            String orgName = (String) firstEntry.get("orgName");

            // 3. 一次性查询该工单的全部工序（按 orderId 过滤）
            Set<Long> orderIdSet = new HashSet<>(1);
            orderIdSet.add(orderId);
            // A one-element set is used because queryProcessesByOrderIds works on batches; the
            // lookup below falls back to an empty list when the order has no approved operations.
            Map<Long, List<Map<String, Object>>> processMap = queryProcessesByOrderIds(orderIdSet);
            List<Map<String, Object>> processes = processMap.getOrDefault(orderId, new ArrayList<>());

            // 3.5 收集该工单所有单据行的 entryId（用于查询异常原因）
            Set<Long> entryIdSet = new HashSet<>(allEntries.size());
            // Collects the entry IDs that key both reason lookups; duplicate IDs collapse in the
            // set.
            for (Map<String, Object> e : allEntries) {
                entryIdSet.add((Long) e.get("entryId"));
            }

            // 异常原因查询
            Map<String, Object> reasonParams = new HashMap<>(4);
            // Both ID sets are passed as lists. The reason map that comes back is keyed by entry
            // ID as a string, which is why the row loop looks it up with String.valueOf(entryId).
            reasonParams.put("orderId", new ArrayList<>(orderIdSet));
            reasonParams.put("entryId", new ArrayList<>(entryIdSet));
            Map<String, List<Map<String, Object>>> exceptionReasonMap =
                    new DelayDetailImpl().queryReasonByEntry(reasonParams);

            // 其它的异常原因：拆分为两步
            // Step 1: 调 MPDM queryBizDataByUniqueIds 获取每个 entryId 对应的分类ID列表（字符串用###拼接）
            Map<String, Object> bizDataParams = new HashMap<>(4);
            // Unlike the reason call, uniqueid is passed as the Set itself.
            bizDataParams.put("msgtype", MSG_TYPE_SINGLE_DELAY);
            bizDataParams.put("uniqueid", entryIdSet);

            // The result is cast unchecked to a map keyed by Long entry ID; the per-row
            // get(entryId) below finds values only if the remote side uses Long keys.
            @SuppressWarnings("unchecked")
            Map<Long, String> otherBizDataMap = (Map<Long, String>) DispatchServiceHelper.invokeBizService(
                    "bd", "mpdm", SERVICE_MPDM_AG_BIZ_DATA_RECORD, METHOD_QUERY_BIZ_DATA_BY_UNIQUE_IDS,
                    new Object[]{bizDataParams});

            // 解析所有分类ID（去重，用于第二步类别查询）
            Set<Long> allCategoryIds = new HashSet<>(16);
            // Example: values "12###34" and "34### 56" give category IDs {12, 34, 56}; fragments
            // that are blank after trimming, or not numeric, are dropped.
            for (String bizDataTag : otherBizDataMap.values()) {
                if (bizDataTag != null && !bizDataTag.isEmpty()) {
                    String[] parts = bizDataTag.split(BIZ_DATA_SEPARATOR);
                    for (String part : parts) {
                        String trimmed = part.trim();
                        if (!trimmed.isEmpty()) {
                            Long catId = parseLong(trimmed);
                            if (catId != null) {
                                allCategoryIds.add(catId);
                            }
                        }
                    }
                }
            }

            // Step 2: 调 IMpdmAgCategoryService.queryCategoryByIds 获取分类详情
            Map<Long, Map<String, Object>> categoryMap = new HashMap<>(0);
            // The second remote call is skipped when no category ID was found, leaving an empty
            // map, so per-row category lookups simply find nothing.
            if (!allCategoryIds.isEmpty()) {
                // Unchecked cast of the remote result to category details keyed by Long category
                // ID.
                categoryMap = (Map<Long, Map<String, Object>>) DispatchServiceHelper.invokeBizService(
                        "bd", "mpdm", SERVICE_MPDM_AG_CATEGORY, METHOD_QUERY_CATEGORY_BY_IDS,
                        new Object[]{allCategoryIds});
            }

            // 4. 按分录ID分组工序，逐行构建 entries 数组
            List<Map<String, Object>> entries = new ArrayList<>(allEntries.size());
            // Rows stay in ascending seq order from queryEntriesByBillNo, so entries.get(0) below
            // is the lowest-seq row.
            for (int i = 0; i < allEntries.size(); i++) {
                Map<String, Object> entry = allEntries.get(i);
                Long entryId = (Long) entry.get("entryId");
                // Every row scans the full operation list, so the cost is rows times operations;
                // operations keep the seq order set in queryProcessesByOrderIds.
                List<Map<String, Object>> entryProcesses = new ArrayList<>(processes.size());
                for (Map<String, Object> p : processes) {
                    // An operation belongs to a row when its entrySeq value (header mftentryseq,
                    // else entrymftentryseq) equals the row's entryId; both are Long, so equals
                    // compares values, and a null entrySeq never matches.
                    if (entryId.equals(p.get("entrySeq"))) {
                        entryProcesses.add(p);
                    }
                }
                // 当前分录的异常原因列表（按 entryId 映射）
                List<Map<String, Object>> exceptionReasonList = exceptionReasonMap.get(String.valueOf(entryId));
                // 当前分录的其它异常原因（以###拼接的分类ID字符串）
                String otherBizData = otherBizDataMap.get(entryId);
                // Rows without reason data pass null here; buildEntryResult turns a null reason
                // list into an empty list and null category text into an empty string.
                entries.add(buildEntryResult(entry, entryProcesses, today, exceptionReasonList, otherBizData, categoryMap));
            }

            // 5. 返回整个工单的统一数据（含所有单据行，默认展示第一分录，前端通过 entries 切换）
            Map<String, Object> firstEntryResult = entries.get(0);

            // LinkedHashMap keeps the insertion order below as the key order of the response.
            Map<String, Object> result = new LinkedHashMap<>(16);

            // ---- 顶部工单body区域数据 ----
            Map<String, Object> orderInfoResult = new LinkedHashMap<>(6);
            orderInfoResult.put("orderNo", billNo);
            // Product, department and unit come from the first row only, although each row can
            // carry its own; the per-row values appear inside entries.
            orderInfoResult.put("productName", firstEntry.getOrDefault("productName", ""));
            orderInfoResult.put("productCode", firstEntry.getOrDefault("productCode", ""));
            orderInfoResult.put("orgName", orgName);
            orderInfoResult.put("deptName", firstEntry.getOrDefault("deptName", ""));
            orderInfoResult.put("unit", firstEntry.getOrDefault("unitName", ""));
            result.put("orderInfo", orderInfoResult);

            // ---- 根级顶层字段（默认取第一分录） ----
            result.put("taskStatus", firstEntryResult.get("taskStatus"));
            result.put("status", firstEntryResult.get("status"));
            result.put("statusColor", firstEntryResult.get("statusColor"));
            result.put("statusInfo", firstEntryResult.get("statusInfo"));
            result.put("currentProcess", firstEntryResult.get("currentProcess"));
            result.put("progress", firstEntryResult.get("progress"));
            result.put("quantities", firstEntryResult.get("quantities"));
            result.put("onTimeFinishRate", firstEntryResult.get("onTimeFinishRate"));
            result.put("timeline", firstEntryResult.get("timeline"));
            result.put("processes", firstEntryResult.get("processes"));
            result.put("hasDelayed", firstEntryResult.get("hasDelayed"));
            result.put("delayDays", firstEntryResult.get("delayDays"));
            result.put("startDelayDays", firstEntryResult.get("startDelayDays"));
            // delayAnalysis is always null and supportsDelayAnalysis always true in this response;
            // nothing here fills the analysis.
            result.put("delayAnalysis", null);
            result.put("supportsDelayAnalysis", true);
            result.put("aiSummary", firstEntryResult.get("aiSummary"));

            // ---- 多单据行数据 ----
            result.put("entryCount", allEntries.size());
            result.put("entries", entries);

            return result;

        } catch (Exception e) {
            // The order number and the exception are logged; the error returned to the caller
            // carries only the exception message.
            logger.error("单工单进度查询异常: orderNo=%s", orderNo, e);
            Map<String, Object> errResult = new LinkedHashMap<>();
            errResult.put("error", String.format(
                    ResManager.loadKDString("查询异常：%1$s", "MftOrderDetailImpl_10", "mmc-pom-mservice"), e.getMessage()
            ));
            return errResult;
        }
    }


    /**
     * 单据分录级别数量统计
     * 直接使用单据分录的 qualifiedqty/scrapqty/reworkqty/repairqty 字段
     */
    private Map<String, BigDecimal> calcQuantitiesByEntry(Map<String, Object> entry) {
        // All four keys start at zero, so a missing source field shows as 0 rather than being
        // absent from the map.
        Map<String, BigDecimal> result = new HashMap<>();
        result.put("qualified", BigDecimal.ZERO);
        result.put("scrap", BigDecimal.ZERO);
        result.put("rework", BigDecimal.ZERO);
        result.put("repair", BigDecimal.ZERO);

        // 换算系数 = baseqty / qty（将字段值换算为基本单位数量）
        BigDecimal qty = (BigDecimal) entry.get("qty");
        BigDecimal baseQty = (BigDecimal) entry.get("baseQty");
        BigDecimal qualifiedQty = (BigDecimal) entry.get("qualifiedQty");
        BigDecimal scrapQty = (BigDecimal) entry.get("scrapQty");
        BigDecimal reworkQty = (BigDecimal) entry.get("reworkQty");
        BigDecimal repairQty = (BigDecimal) entry.get("repairQty");

        BigDecimal convFactor = BigDecimal.ONE;
        // The factor is computed only for a positive qty with baseQty present; a zero, negative or
        // missing qty, or a missing baseQty, leaves it at 1, so the raw values pass through
        // unchanged.
        if (qty != null && baseQty != null && qty.compareTo(BigDecimal.ZERO) > 0) {
            // Example: qty 20 and baseQty 100 give a factor of 5.0000000000, and a qualified
            // quantity of 3 then becomes 15 base units.
            convFactor = baseQty.divide(qty, 10, RoundingMode.HALF_UP);
        }

        if (qualifiedQty != null) {
            // Each converted value is rounded to a whole number with HALF_UP, so 2.5 becomes 3 and
            // 2.4 becomes 2.
            result.put("qualified", qualifiedQty.multiply(convFactor).setScale(0, RoundingMode.HALF_UP));
        }
        if (scrapQty != null) {
            result.put("scrap", scrapQty.multiply(convFactor).setScale(0, RoundingMode.HALF_UP));
        }
        if (reworkQty != null) {
            result.put("rework", reworkQty.multiply(convFactor).setScale(0, RoundingMode.HALF_UP));
        }
        if (repairQty != null) {
            result.put("repair", repairQty.multiply(convFactor).setScale(0, RoundingMode.HALF_UP));
        }

        return result;
    }

    /**
     * AI汇总分析（简化版，不含AI延期原因）
     * 已完工工单不显示进度百分比
     *
     * @param orderNo      工单编号
     * @param entrySeq     单据分录序号（可为null，null则不显示"行号x"）
     * @param statusInfo   状态评估结果（用于判断延期类型）
     * @param plannedQty   计划生产数量
     * @param completedQty 已完成数量
     * @param inProgressQty 在制数量
     * @param planEndDate  计划完工日期
     * @param actualEndDate 实际完工日期（null表示未完工）
     * @param today        今日日期
     * @return 最终返回字符串
     */
    private String buildEntryAiSummary(String orderNo, Integer entrySeq, OrderStatusInfo statusInfo,
                                       BigDecimal plannedQty, BigDecimal completedQty,
                                       BigDecimal inProgressQty, Date planEndDate, Date actualEndDate,
                                       Date today) {
        StringBuilder sb = new StringBuilder();
        // Only a non-null entrySeq adds the row number to the opening sentence. Both variants
        // state the planned, completed and remaining quantities through fmtQty, so 100.000 prints
        // as 100.
        if (entrySeq != null) {
            sb.append(String.format(
                    ResManager.loadKDString("工单%1$s行号%2$s当前状态为%3$s，计划生产%4$s件，已完工%5$s件，剩余%6$s件待生产。", "MftOrderDetailImpl_37", "mmc-pom-mservice"),
                    orderNo, entrySeq, statusInfo.displayStatus,
                    fmtQty(plannedQty), fmtQty(completedQty), fmtQty(inProgressQty)));
        } else {
            sb.append(String.format(
                    ResManager.loadKDString("工单%1$s当前状态为%2$s，计划生产%3$s件，已完工%4$s件，剩余%5$s件待生产。", "MftOrderDetailImpl_38", "mmc-pom-mservice"),
                    orderNo, statusInfo.displayStatus,
                    fmtQty(plannedQty), fmtQty(completedQty), fmtQty(inProgressQty)));
        }

        // A missing plan end is written as the localized "not set" text in every sentence below,
        // so no branch formats a null date.
        String planEndText = planEndDate != null ? formatDate(planEndDate) : ResManager.loadKDString("未设置", "MftOrderDetailImpl_21", "mmc-pom-mservice");

        // The finished branch is picked by comparing the label with strings loaded under the same
        // resource keys evaluateOrderStatus uses, so both places must keep matching keys.
        if (ResManager.loadKDString("按期完工", "MftOrderDetailImpl_12", "mmc-pom-mservice").equals(statusInfo.displayStatus)
                || ResManager.loadKDString("完工延期", "MftOrderDetailImpl_15", "mmc-pom-mservice").equals(statusInfo.displayStatus)) {
            // 已完工：计划完工 vs 实际完工 + 延期天数
            if (actualEndDate != null && statusInfo.isDelayed && planEndDate != null) {
                // Example: plan end on day 10 and actual end on day 13 give 3 delayed days; a
                // delayed finish without an actual end date falls through to the plan-only
                // sentence.
                long delayDays = daysBetween(planEndDate, actualEndDate);
                sb.append(String.format(
                        ResManager.loadKDString("该分录预计完工日期为%1$s，实际完工时间为%2$s，已延期%3$s天", "MftOrderDetailImpl_39", "mmc-pom-mservice"),
                        planEndText, formatDate(actualEndDate), delayDays));
            } else if (actualEndDate != null) {
                sb.append(String.format(
                        ResManager.loadKDString("该分录预计完工日期为%1$s，实际完工时间为%2$s", "MftOrderDetailImpl_40", "mmc-pom-mservice"),
                        planEndText, formatDate(actualEndDate)));
            } else {
                sb.append(String.format(
                        ResManager.loadKDString("该分录预计完工日期为%1$s", "MftOrderDetailImpl_20", "mmc-pom-mservice"),
                        planEndText));
            }
        } else {
            // 未完工：说计划完工 + 距离完工天数 / 已延期天数
            if (planEndDate != null && today.before(planEndDate)) {
                // For unfinished rows, a plan end after today counts the remaining days, so today
                // at day 5 and plan end at day 8 give 3. A plan end at or before today's midnight
                // counts delay days instead, so a plan end exactly at today's midnight reads as
                // delayed by 0 days.
                long remaining = daysBetween(today, planEndDate);
                sb.append(String.format(
                        ResManager.loadKDString("该分录预计完工日期为%1$s距离完工%2$s天", "MftOrderDetailImpl_41", "mmc-pom-mservice"),
                        planEndText, remaining));
            } else if (planEndDate != null && !today.before(planEndDate)) {
                // Example: plan end day 10 and today day 12 give a 2-day delay in the sentence.
                long delayDays = daysBetween(planEndDate, today);
                sb.append(String.format(
                        ResManager.loadKDString("该分录预计完工日期为%1$s，已延期%2$s天", "MftOrderDetailImpl_42", "mmc-pom-mservice"),
                        planEndText, delayDays));
            } else {
                sb.append(String.format(
                        ResManager.loadKDString("该分录预计完工日期为%1$s", "MftOrderDetailImpl_20", "mmc-pom-mservice"),
                        planEndText));
            }
        }
        // One closing full stop is added after whichever date sentence was chosen, before the
        // optional delay sentence.
        sb.append("。");

        // 延期时增加延期原因占位
        if (statusInfo.isDelayed) {
            // Every delayed status, including a start delay, appends the same fixed placeholder
            // sentence; no actual reason text is produced here.
            sb.append(ResManager.loadKDString("主要延期原因：（延期异常定位分析待补充）", "MftOrderDetailImpl_26", "mmc-pom-mservice"));
        }

        return sb.toString();
    }

    // -------------------------------------------------------------------------
    // 内部私有方法
    // -------------------------------------------------------------------------

    /**
     * 按单据编号查询该工单的所有单据行（treeentryentity.seq 升序）
     * 一个 orderNo（billno）对应一个 orderId 下的多条 entries
     */
    private List<Map<String, Object>> queryEntriesByBillNo(String orderNo) {
        // Each map holds one row; the keys written here are the ones buildEntryResult,
        // calcQuantitiesByEntry and calcOnTimeFinishRateForEntry read back.
        List<Map<String, Object>> entries = new ArrayList<>();
        // Fields are aliased so rows can be read by short names. The four quality quantity fields
        // have no alias and are read below by their full treeentryentity paths.
        String selectFields = "id AS orderId,"
                + "treeentryentity.id AS entryId,"
                + "treeentryentity.seq AS entrySeq,"
                + "billno AS orderNumber,"
                + "treeentryentity.taskstatus AS taskStatus,"
                + "treeentryentity.planbegintime AS planStartDate,"
                + "treeentryentity.planendtime AS planEndDate,"
                + "treeentryentity.startworktime AS actualStartDate,"
                + "treeentryentity.endworktime AS actualEndDate,"
                + "treeentryentity.baseqty AS baseQty,"
                + "treeentryentity.quainwaqty AS quainwaqty,"
                + "treeentryentity.unquainwaqty AS unquainwaqty,"
                + "treeentryentity.scrinwaqty AS scrinwaqty,"
                + "treeentryentity.qty AS qty,"
                + "treeentryentity.qualifiedqty,"
                + "treeentryentity.scrapqty,"
                + "treeentryentity.reworkqty,"
                + "treeentryentity.repairqty,"
                + "treeentryentity.baseunit,"
                + "treeentryentity.baseunit.name AS unitName,"
                + "treeentryentity.materielmasterid,"
                + "treeentryentity.materielmasterid.number AS productCode,"
                + "treeentryentity.materielmasterid.name AS productName,"
                + "treeentryentity.workcenter,"
                + "treeentryentity.workcenter.number AS workCenterNumber,"
                + "treeentryentity.workcenter.name AS workCenterName,"
                + "org,"
                + "org.name AS orgName,"
                + "treeentryentity.producedept,"
                + "treeentryentity.producedept.name AS deptName";

        // Only orders with billstatus C match, and the bill number must match exactly.
        QFilter filter = new QFilter("billstatus", "=", "C").and("billno", "=", orderNo);

        // 注入数据权限控制
        for (QFilter pf : AgentDataPermHelper.getPermFilters(ENTITY_MFT_ORDER)) {
            // Each data permission filter is ANDed in, so rows the user may not see are absent;
            // when every row is removed, query reports the order as not found.
            filter = filter.and(pf);
        }

        // try-with-resources closes the DataSet even if mapping a row throws. Rows are sorted by
        // entry seq, which makes index 0 the first row used for the root fields.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                DS_PREFIX + "-entriesByNo", ENTITY_MFT_ORDER, selectFields,
                new QFilter[]{filter}, "treeentryentity.seq ASC")) {
            for (Row row : ds) {
                Map<String, Object> item = new HashMap<>(32);
                item.put("orderId", row.getLong("orderId"));
                item.put("orderNumber", row.getString("orderNumber"));
                item.put("entryId", row.getLong("entryId"));
                // entrySeq is stored as a Long; buildEntryResult narrows it to an Integer for the
                // label.
                item.put("entrySeq", row.getLong("entrySeq"));
                item.put("taskStatus", row.getString("taskStatus"));

                item.put("planStartDate", row.getDate("planStartDate"));
                item.put("planEndDate", row.getDate("planEndDate"));
                item.put("actualStartDate", row.getDate("actualStartDate"));
                item.put("actualEndDate", row.getDate("actualEndDate"));
                item.put("baseQty", row.getBigDecimal("baseQty"));
                // 已完工数量 = quainwaqty + unquainwaqty + scrinwaqty
                BigDecimal quainwa = row.getBigDecimal("quainwaqty");
                BigDecimal unquainwa = row.getBigDecimal("unquainwaqty");
                BigDecimal scrinwa = row.getBigDecimal("scrinwaqty");
                // Completed quantity adds the three inbound quantities with nulls counted as zero,
                // so 80, 5 and null give 85.
                BigDecimal completedQty = (quainwa != null ? quainwa : BigDecimal.ZERO)
                        .add(unquainwa != null ? unquainwa : BigDecimal.ZERO)
                        .add(scrinwa != null ? scrinwa : BigDecimal.ZERO);
                item.put("completedQty", completedQty);
                item.put("qty", row.getBigDecimal("qty"));
                item.put("qualifiedQty", row.getBigDecimal("treeentryentity.qualifiedqty"));
                item.put("scrapQty", row.getBigDecimal("treeentryentity.scrapqty"));
                item.put("reworkQty", row.getBigDecimal("treeentryentity.reworkqty"));
                item.put("repairQty", row.getBigDecimal("treeentryentity.repairqty"));
                item.put("productCode", row.getString("productCode"));
                // The product name falls back to the product code when the name is null or empty.
                item.put("productName", nvl(row.getString("productName"), row.getString("productCode")));
                item.put("workCenterNumber", row.getString("workCenterNumber"));
                item.put("workCenterName", row.getString("workCenterName"));
                item.put("orgName", row.getString("orgName"));
                item.put("deptName", row.getString("deptName"));
                item.put("unitName", row.getString("unitName"));
                entries.add(item);
            }
        }
        return entries;
    }

    /**
     * 按工单ID批量查询所有工序
     */
    private Map<Long, List<Map<String, Object>>> queryProcessesByOrderIds(Set<Long> orderIds) {
        // Maps each order ID to its operations, sorted by operation seq.
        Map<Long, List<Map<String, Object>>> resultMap = new HashMap<>();
        // An empty ID set returns an empty map without running a query.
        if (orderIds.isEmpty()) return resultMap;

        // The header's mftentryseq and the operation row's entrymftentryseq are both selected, so
        // the loop can pick whichever one is present.
        String selectFields = "manufactureorderid AS orderId,"
                + "mftentryseq AS entrySeq,"
                + "oprentryentity.seq AS seq,"
                + "oprentryentity.entrymftentryseq AS opEntrySeq,"
                + "oprentryentity.oprno AS processNo,"
                + "oprentryentity.oproperation,"
                + "oprentryentity.oproperation.number AS operationNumber,"
                + "oprentryentity.oproperation.name AS operationName,"
                + "oprentryentity.oprdescription AS processDesc,"
                + "oprentryentity.oprqty AS plannedQty,"
                + "oprentryentity.oprtotalreportbaseqty AS completedQty,"
                + "oprentryentity.oprplanbegintime AS planStartDate,"
                + "oprentryentity.oprplanfinishtime AS planEndDate,"
                + "oprentryentity.actualstarttime AS actualStartDate,"
                + "oprentryentity.actualcompletiontime AS actualEndDate,"
                + "oprentryentity.oprworkcenter,"
                + "oprentryentity.oprworkcenter.number AS workCenterNumber,"
                + "oprentryentity.oprworkcenter.name AS workCenterName,"
                + "oprentryentity.oprstatus AS processStatus";

        // manufactureorderid is compared with the string forms of the IDs and read back with
        // getString, then parsed to Long for the map key.
        Set<String> orderIdStrs = toStringSet(orderIds);
        // Only operation bills with billstatus C are included, matching the status filter on the
        // order query.
        QFilter filter = new QFilter("manufactureorderid", "in", orderIdStrs)
                .and("billstatus", "=", "C");

        // 注入数据权限控制
        for (QFilter pf : AgentDataPermHelper.getPermFilters(ENTITY_MFT_TECH)) {
            filter = filter.and(pf);
        }

        // No sort order is passed to the query; sorting happens after grouping.
        try (DataSet ds = QueryServiceHelper.queryDataSet(
                DS_PREFIX + "-processes", ENTITY_MFT_TECH, selectFields,
                new QFilter[]{filter}, null)) {
            for (Row row : ds) {
                String orderIdStr = row.getString("orderId");
                // Rows whose order ID is empty or not numeric are skipped instead of failing the
                // query.
                if (orderIdStr == null || orderIdStr.isEmpty()) continue;
                Long orderId;
                try {
                    orderId = Long.parseLong(orderIdStr);
                } catch (NumberFormatException e) {
                    continue;
                }
                Map<String, Object> process = new LinkedHashMap<>();

                // entrySeq：优先取工序头的 mftentryseq，为空时取工序分录的 entrymftentryseq
                // query 中用它与单据行的 entryId 匹配
                Long opEntrySeq = row.getLong("opEntrySeq");   // entrymftentryseq
                Long hdrEntrySeq = row.getLong("entrySeq");    // mftentryseq
                // The header value wins when it is non-null; otherwise the operation row's value
                // is used. query matches this value against the row's entryId.
                process.put("entrySeq", hdrEntrySeq != null ? hdrEntrySeq : opEntrySeq);

                process.put("processNo", row.getString("processNo"));
                process.put("processName", row.getString("operationName"));
                process.put("processDesc", row.getString("processDesc"));
                process.put("plannedQty", row.getBigDecimal("plannedQty"));
                process.put("completedQty", row.getBigDecimal("completedQty"));
                process.put("planStartDate", row.getDate("planStartDate"));
                process.put("planEndDate", row.getDate("planEndDate"));
                process.put("actualStartDate", row.getDate("actualStartDate"));
                process.put("actualEndDate", row.getDate("actualEndDate"));
                process.put("workCenterName", row.getString("workCenterName"));
                process.put("workCenterNumber", row.getString("workCenterNumber"));
                process.put("processStatus", row.getString("processStatus"));
                // seq is kept only for the sort below and is not copied into the operation
                // details.
                process.put("seq", row.getLong("seq"));

                // Groups operations under the parsed order ID, creating the list on first use.
                resultMap.computeIfAbsent(orderId, k -> new ArrayList<>()).add(process);
            }
        }

        // 每个工单内按 seq 排序
        for (Map.Entry<Long, List<Map<String, Object>>> entry : resultMap.entrySet()) {
            // Sorts each order's operations by seq ascending, since the query had no ordering; a
            // missing seq key counts as 0.
            entry.getValue().sort((a, b) -> {
                Long seqA = (Long) a.getOrDefault("seq", 0L);
                Long seqB = (Long) b.getOrDefault("seq", 0L);
                return Long.compare(seqA, seqB);
            });
        }

        return resultMap;
    }

    /**
     * 状态评估结果（展示状态、颜色、是否延期）
     */
    private static class OrderStatusInfo {
        /**
         * displayStatus holds the localized label, which later methods compare with freshly loaded
         * strings to choose branches; color is one of the COLOR_ constants, and isDelayed drives
         * the summary placeholder and hasDelayed.
         */
        String displayStatus;
        String color;
        boolean isDelayed;

        OrderStatusInfo(String displayStatus, String color, boolean isDelayed) {
            this.displayStatus = displayStatus;
            this.color = color;
            this.isDelayed = isDelayed;
        }
    }

    /**
     * 评估单据状态（按 treeentryentity.taskstatus 任务状态分类 + 日期判断延期）
     * 
     * A(未开始) → 未开工 / 开工延期（超计划开始日期）
     * B/D(已开始/部分完成) → 在制 / 在制延期（超计划完工日期）
     * C(已完成) → 按期完工 / 完工延期（实际完工日期 > 计划完工日期）
     * 
     * @param today 今日日期（截断时间），用于判断超计划完工日期等
     */
    private OrderStatusInfo evaluateOrderStatus(String taskStatus, Date planStartDate,
            Date planEndDate, Date actualEndDate, Date today) {

        // Task status C means finished, A not started, and B or D started; any other code,
        // including null, falls through to the not-started result at the end.
        boolean isFinished = TASK_STATUS_FINISHED.equals(taskStatus);
        boolean isNotStarted = TASK_STATUS_NOT_START.equals(taskStatus);
        boolean isStartedOrPartFinished = TASK_STATUS_STARTED.equals(taskStatus) || TASK_STATUS_PART_FINISHED.equals(taskStatus);

        // 1) 已完成：根据实际完工日期与计划完工日期判断是否延期
        if (isFinished) {
            // A finish is late only when both dates exist and the actual end is strictly after the
            // plan end, compared down to the millisecond, so finishing later on a day whose plan
            // end is midnight counts as late.
            boolean delayedFinish = (planEndDate != null && actualEndDate != null
                    && actualEndDate.after(planEndDate));
            if (delayedFinish) {
                return new OrderStatusInfo(ResManager.loadKDString("完工延期", "MftOrderDetailImpl_15", "mmc-pom-mservice"), COLOR_RED, true);
            }
            return new OrderStatusInfo(ResManager.loadKDString("按期完工", "MftOrderDetailImpl_12", "mmc-pom-mservice"), COLOR_GREEN, false);
        }

        // 2) 已开始/部分完成：根据计划完工日期判断是否在制延期
        if (isStartedOrPartFinished) {
            // A started row is late once its plan end lies before today's midnight; a plan end at
            // any time today is not late yet.
            boolean delayedProgress = (planEndDate != null && planEndDate.before(today));
            if (delayedProgress) {
                return new OrderStatusInfo(ResManager.loadKDString("在制延期", "MftOrderDetailImpl_13", "mmc-pom-mservice"), COLOR_RED, true);
            }
            return new OrderStatusInfo(ResManager.loadKDString("在制中", "MftOrderDetailImpl_1", "mmc-pom-mservice"), COLOR_BLUE, false);
        }

        // 3) 未开始：根据计划开始日期判断是否开工延期
        if (isNotStarted) {
            // The same rule applies to the plan start: a not-started row is late only when the
            // plan start is before today's midnight.
            boolean startDelayed = (planStartDate != null && planStartDate.before(today));
            if (startDelayed) {
                return new OrderStatusInfo(ResManager.loadKDString("开工延期", "MftOrderDetailImpl_14", "mmc-pom-mservice"), COLOR_RED, true);
            }
            return new OrderStatusInfo(ResManager.loadKDString("未开工", "MftOrderDetailImpl_3", "mmc-pom-mservice"), COLOR_GRAY, false);
        }

        // 兜底：无法识别的状态视为未开工
        return new OrderStatusInfo(ResManager.loadKDString("未开工", "MftOrderDetailImpl_3", "mmc-pom-mservice"), COLOR_GRAY, false);
    }

    /**
     * 根据工单状态构建 statusInfo 对象（按工单状态显示时间信息）
     *
     * 已完工 → 计划完工/实际完工/描述
     * 在制延期 → 计划完工/当前预计完工/已延期X天
     * 在制中 → 计划完工/当前预计完工/距离完工X天
     * 开工延期 → 计划开工/计划完工/延期开工X天
     * 未开工 → 计划开工/计划完工/延期开工X天/描述
     */
    private Map<String, Object> buildStatusInfoMap(OrderStatusInfo statusInfo,
            Date planStartDate, Date planEndDate, Date actualStartDate,
            Date actualEndDate, Date today) {
        // Fills label, dates and a description chosen by the label from evaluateOrderStatus;
        // missing dates are stored as null through formatDate.
        Map<String, Object> info = new LinkedHashMap<>(8);
        info.put("label", statusInfo.displayStatus);

        // Each branch below compares this label with strings loaded under the resource keys
        // evaluateOrderStatus uses, so renaming a key there means changing it here too.
        String displayStatus = statusInfo.displayStatus;

        if (ResManager.loadKDString("在制中", "MftOrderDetailImpl_1", "mmc-pom-mservice").equals(displayStatus)) {
            // 在制（未延期）
            info.put("plannedFinish", formatDate(planEndDate));
            info.put("estimatedFinish", formatDate(planEndDate));  // 用计划完工代替（无实时预测）
            if (planEndDate != null) {
                // Days left until the plan end. daysBetween is absolute, so argument order does
                // not change the count: today day 5 and plan end day 9 give 4.
                long days = daysBetween(today, planEndDate);
                info.put("description", String.format(ResManager.loadKDString("距离完工%1$s天", "MftOrderDetailImpl_25", "mmc-pom-mservice"), days));
            } else {
                info.put("description", "");
            }
        } else if (ResManager.loadKDString("在制延期", "MftOrderDetailImpl_13", "mmc-pom-mservice").equals(displayStatus)) {
            // 在制延期
            info.put("plannedFinish", formatDate(planEndDate));
            info.put("estimatedFinish", formatDate(planEndDate));
            if (planEndDate != null) {
                // Example: plan end day 10 and today day 14 give delayDays 4. Only this branch and
                // the start-delay branches add the day count as its own key.
                long days = daysBetween(planEndDate, today);
                info.put("delayDays", days);
                info.put("description", String.format(ResManager.loadKDString("已延期%1$s天", "MftOrderDetailImpl_36", "mmc-pom-mservice"), days));
            } else {
                info.put("description", "");
            }
        } else if (ResManager.loadKDString("按期完工", "MftOrderDetailImpl_12", "mmc-pom-mservice").equals(displayStatus)
                || ResManager.loadKDString("完工延期", "MftOrderDetailImpl_15", "mmc-pom-mservice").equals(displayStatus)) {
            // 已完工
            info.put("plannedFinish", formatDate(planEndDate));
            info.put("actualFinish", formatDate(actualEndDate));
            // The delay text needs a delayed status plus both dates; a late finish missing either
            // date reads as finished on time.
            if (statusInfo.isDelayed && actualEndDate != null && planEndDate != null) {
                long delayDays = daysBetween(planEndDate, actualEndDate);
                info.put("description", String.format(ResManager.loadKDString("延期完工%1$s天", "MftOrderDetailImpl_27", "mmc-pom-mservice"), delayDays));
            } else {
                info.put("description", ResManager.loadKDString("准时完工", "MftOrderDetailImpl_28", "mmc-pom-mservice"));
            }
        } else if (ResManager.loadKDString("未开工", "MftOrderDetailImpl_3", "mmc-pom-mservice").equals(displayStatus)) {
            // 未开工
            info.put("plannedStart", formatDate(planStartDate));
            info.put("plannedFinish", formatDate(planEndDate));
            // For rows labeled not started because of task status A, the plan start is not before
            // today, so this is false; it can be true only for the fallback label given to an
            // unrecognized task status.
            if (planStartDate != null && today.after(planStartDate)) {
                long startDelayDays = daysBetween(planStartDate, today);
                info.put("startDelayDays", startDelayDays);
                info.put("description", String.format(ResManager.loadKDString("延期开工%1$s天", "MftOrderDetailImpl_29", "mmc-pom-mservice"), startDelayDays));
            } else if (planStartDate != null) {
                // Uses its own unpadded year/month/day pattern, so month 3, day 5 print as 3/5
                // after the year, unlike formatDate's yyyy-MM-dd.
                SimpleDateFormat fmt = new SimpleDateFormat("yyyy/M/d");
                info.put("description", String.format(ResManager.loadKDString("计划%1$s开工", "MftOrderDetailImpl_30", "mmc-pom-mservice"), fmt.format(planStartDate)));
            } else {
                info.put("description", "");
            }
        } else if (ResManager.loadKDString("开工延期", "MftOrderDetailImpl_14", "mmc-pom-mservice").equals(displayStatus)) {
            // 开工延期
            info.put("plannedStart", formatDate(planStartDate));
            info.put("plannedFinish", formatDate(planEndDate));
            if (planStartDate != null) {
                // Example: plan start day 2 and today day 6 give startDelayDays 4.
                long startDelayDays = daysBetween(planStartDate, today);
                info.put("startDelayDays", startDelayDays);
                info.put("description", String.format(ResManager.loadKDString("延期开工%1$s天", "MftOrderDetailImpl_29", "mmc-pom-mservice"), startDelayDays));
            } else {
                info.put("description", "");
            }
        } else {
            // 兜底
            info.put("description", "");
        }

        return info;
    }

    /**
     * 获取当前正在生产的工序名称
     *
     * 判断逻辑（按优先级）：
     * 1. 有E(开始)工序: 以"、"拼接所有开始工序的描述（描述为空时取工序名称）
     * 2. 无未开工(A创建/B计划/C计划确认/D下达)或状态为空的工序且工序非空: 全部完工
     * 3. 其余: 未开工
     */
    private String getCurrentProcessName(List<Map<String, Object>> processes) {
        // 找出所有"开始"(E)状态的工序 → 列出全部名称
        List<String> startedNames = new ArrayList<>();
        // 是否有A/B/C/D或状态为空的未开工工序
        boolean hasNotStarted = false;

        // Returns the descriptions of started operations, an all-finished text, or a not-started
        // text, checked in that order.
        for (Map<String, Object> p : processes) {
            String status = (String) p.get("processStatus");
            // Started operations are collected by processDesc, or by operation name when the
            // description is blank; an operation with neither is skipped.
            if (PROCESS_STATUS_STARTED.equals(status)) {
                String name = (String) p.get("processDesc");
                if (name == null || name.isEmpty()) {
                    name = (String) p.get("processName");
                }
                if (name != null && !name.isEmpty()) {
                    startedNames.add(name);
                }
            }
            // Statuses A, B, C and D or a missing status set this flag; F and G leave it false.
            if (PROCESS_STATUS_CREATED.equals(status) || PROCESS_STATUS_PLANNED.equals(status)
                    || PROCESS_STATUS_PLAN_CONFIRMED.equals(status)
                    || PROCESS_STATUS_RELEASED.equals(status) || status == null) {
                hasNotStarted = true;
            }
        }

        // 有开始状态的工序 → 列出正在生产的工序名称
        if (!startedNames.isEmpty()) {
            // Started operations are joined with the enumeration comma, so two started operations
            // Cut and Weld give Cut、Weld.
            return String.join("、", startedNames);
        }

        // 有工序且没有未开工工序 → 全部完工
        if (!processes.isEmpty() && !hasNotStarted) {
            // Reached when no operation has a started description and none is A to D or null; an
            // empty list skips this and reads as not started.
            return ResManager.loadKDString("全部完工", "MftOrderDetailImpl_31", "mmc-pom-mservice");
        }

        // 其余 → 未开工
        return ResManager.loadKDString("未开工", "MftOrderDetailImpl_3", "mmc-pom-mservice");
    }

    /**
     * 构建时间线信息（各日期 + 开工/完工延期天数与标签）
     */
    private Map<String, Object> buildTimeline(Date planStartDate, Date planEndDate,
            Date actualStartDate, Date actualEndDate, OrderStatusInfo statusInfo,
            Date today) {
        // Holds the four formatted dates plus start and finish delay counts and labels;
        // buildEntryResult reuses both counts as the row's delay fields.
        Map<String, Object> timeline = new LinkedHashMap<>();

        // 5.1 时间数据
        timeline.put("plannedStart", formatDate(planStartDate));
        // Missing dates are stored as null through formatDate.
        timeline.put("actualStart", formatDate(actualStartDate));
        timeline.put("plannedFinish", formatDate(planEndDate));
        timeline.put("actualFinish", formatDate(actualEndDate));

        // 5.2 开工延期统计
        int startDelayDays = 0;
        String startDelayLabel;
        // Three cases: with both start dates, actual is compared with plan; with only the plan
        // start, today is compared with plan; without a plan start, the label is always on time
        // with 0 days.
        if (actualStartDate != null && planStartDate != null) {
            if (actualStartDate.after(planStartDate)) {
                // The day count is cast to int; plan start day 3 and actual start day 6 give 3.
                startDelayDays = (int) daysBetween(planStartDate, actualStartDate);
                startDelayLabel = String.format(ResManager.loadKDString("延期开工%1$s天", "MftOrderDetailImpl_29", "mmc-pom-mservice"), startDelayDays);
            } else {
                startDelayLabel = ResManager.loadKDString("准时开工", "MftOrderDetailImpl_32", "mmc-pom-mservice");
            }
        } else if (actualStartDate == null && planStartDate != null) {
            // 计划应该开工但还没开工
            if (today.after(planStartDate)) {
                // With a plan start exactly at today's midnight, today.after is false, so the
                // delay only starts counting on the following day.
                startDelayDays = (int) daysBetween(planStartDate, today);
                startDelayLabel = String.format(ResManager.loadKDString("延期开工%1$s天", "MftOrderDetailImpl_29", "mmc-pom-mservice"), startDelayDays);
            } else {
                startDelayLabel = ResManager.loadKDString("准时开工", "MftOrderDetailImpl_32", "mmc-pom-mservice");
            }
        } else {
            startDelayLabel = ResManager.loadKDString("准时开工", "MftOrderDetailImpl_32", "mmc-pom-mservice");
        }
        timeline.put("startDelayDays", startDelayDays);
        timeline.put("startDelayLabel", startDelayLabel);

        // 5.3 完工延期统计
        int finishDelayDays = 0;
        String finishDelayLabel;
        // Rows labeled finished compare their actual end with the plan end; all others compare
        // today with the plan end.
        if (ResManager.loadKDString("按期完工", "MftOrderDetailImpl_12", "mmc-pom-mservice").equals(statusInfo.displayStatus)
                || ResManager.loadKDString("完工延期", "MftOrderDetailImpl_15", "mmc-pom-mservice").equals(statusInfo.displayStatus)) {
            // 已完工：看实际完工是否超过计划完工
            if (actualEndDate != null && planEndDate != null && actualEndDate.after(planEndDate)) {
                // Example: plan end day 10 and actual end day 12 give finishDelayDays 2.
                finishDelayDays = (int) daysBetween(planEndDate, actualEndDate);
                finishDelayLabel = String.format(ResManager.loadKDString("延期完工%1$s天", "MftOrderDetailImpl_27", "mmc-pom-mservice"), finishDelayDays);
            } else {
                finishDelayLabel = ResManager.loadKDString("准时完工", "MftOrderDetailImpl_28", "mmc-pom-mservice");
                // finishDelayDays stays 0
            }
        } else {
            // 未完工：看当前是否已过计划完工日期
            if (planEndDate != null && today.after(planEndDate)) {
                // Example: plan end day 20 and today day 23 give finishDelayDays 3.
                finishDelayDays = (int) daysBetween(planEndDate, today);
                finishDelayLabel = String.format(ResManager.loadKDString("延期%1$s天", "MftOrderDetailImpl_33", "mmc-pom-mservice"), finishDelayDays);
            } else {
                // The not-yet-due label also covers a missing plan end.
                finishDelayLabel = ResManager.loadKDString("未到期", "MftOrderDetailImpl_34", "mmc-pom-mservice");
            }
        }
        // query and buildEntryResult expose finishDelayDays as delayDays and startDelayDays under
        // its own name.
        timeline.put("finishDelayDays", finishDelayDays);
        timeline.put("finishDelayLabel", finishDelayLabel);

        return timeline;
    }

    /**
     * 构建工序详情列表
     */
    private List<Map<String, Object>> buildProcessDetails(List<Map<String, Object>> processes,
            Date today) {
        // Produces one display map per operation, in the seq order of the input list.
        List<Map<String, Object>> details = new ArrayList<>(processes.size());

        for (Map<String, Object> p : processes) {
            Map<String, Object> detail = new LinkedHashMap<>();
            // seqNo carries the operation number, not the seq used for sorting.
            detail.put("seqNo", p.get("processNo"));
            detail.put("name", p.get("processDesc"));     // 使用工序描述而非工序名称
            detail.put("workCenter", p.get("workCenterName"));
            // Quantities are turned into strings with trailing zeros removed, and null shows as
            // "0".
            detail.put("plannedQty", fmtQty((BigDecimal) p.get("plannedQty")));
            detail.put("completedQty", fmtQty((BigDecimal) p.get("completedQty")));

            String processStatus = (String) p.get("processStatus");
            detail.put("processStatus", processStatus);

            Date planStart = (Date) p.get("planStartDate");
            Date planEnd = (Date) p.get("planEndDate");
            Date actualStart = (Date) p.get("actualStartDate");
            Date actualEnd = (Date) p.get("actualEndDate");

            // 按工序状态(oprstatus)判定展示状态
            // A创建/B计划/C计划确认/D下达 → 未开工
            // E开始 → 开工(进行中)
            // F完成 → 完工(已完成)
            // G关闭 → 关闭
            boolean isNotStartedStatus = PROCESS_STATUS_CREATED.equals(processStatus)
                    || PROCESS_STATUS_PLANNED.equals(processStatus)
                    || PROCESS_STATUS_PLAN_CONFIRMED.equals(processStatus)
                    || PROCESS_STATUS_RELEASED.equals(processStatus);
            // Status E is started and F is finished; A to D count as not started.
            boolean isStarted = PROCESS_STATUS_STARTED.equals(processStatus);
            boolean isFinished = PROCESS_STATUS_FINISHED.equals(processStatus);

            String status;
            String statusLabel;
            if (isFinished) {
                // 完工：实际完工超计划完工，或无实际完工且今日已超计划完工 → 完工延期
                boolean delayedFinish = false;
                // A finished operation is late if it ended after its plan end, or if it has no
                // actual end and today is past the plan end.
                if (actualEnd != null && planEnd != null && actualEnd.after(planEnd)) {
                    delayedFinish = true;
                } else if (actualEnd == null && planEnd != null && today.after(planEnd)) {
                    delayedFinish = true;
                }
                if (delayedFinish) {
                    status = "delayed";
                    statusLabel = ResManager.loadKDString("完工延期", "MftOrderDetailImpl_47", "mmc-pom-mservice");
                } else {
                    status = "completed";
                    statusLabel = ResManager.loadKDString("正常完工", "MftOrderDetailImpl_48", "mmc-pom-mservice");
                }
            } else if (isStarted || isNotStartedStatus || PROCESS_STATUS_CLOSED.equals(processStatus)) {
                // 开工：检查实际开工是否超计划开工 → 开工延期
                // 未开工状态也参与延期检查（实际开工为空但计划开工已过期 = 开工延期）
                boolean startDelayed = false;
                // Closed operations (G) share this start check with started and pre-start ones, so
                // a closed operation whose plan start passed without an actual start is labeled
                // start-delayed.
                if (actualStart != null && planStart != null && actualStart.after(planStart)) {
                    // 有实际开工且超计划 → 开工延期
                    startDelayed = true;
                } else if (actualStart == null && planStart != null && today.after(planStart)) {
                    // 无实际开工但计划开工已过期 = 尚未按期开工 → 开工延期
                    startDelayed = true;
                }
                // 如果以上均不满足，再检查完工延期（实际未完工超计划完工）
                if (!startDelayed && isStarted && actualEnd == null && planEnd != null && today.after(planEnd)) {
                    // A started operation past its plan end with no actual end also gets the
                    // start-delayed label, because operations have only these two delay labels.
                    startDelayed = true;
                }
                if (startDelayed) {
                    status = "delayed";
                    statusLabel = ResManager.loadKDString("开工延期", "MftOrderDetailImpl_49", "mmc-pom-mservice");
                } else if (isStarted) {
                    // A started operation with no delay is the only case marked current.
                    status = "current";
                    statusLabel = ResManager.loadKDString("正常开工", "MftOrderDetailImpl_50", "mmc-pom-mservice");
                } else {
                    // 未开工状态（A/B/C/D）或关闭（G）
                    if (PROCESS_STATUS_CREATED.equals(processStatus)) {
                        // Every pre-start code maps to pending; only the label differs.
                        status = "pending";
                        statusLabel = ResManager.loadKDString("创建", "MftOrderDetailImpl_51", "mmc-pom-mservice");
                    } else if (PROCESS_STATUS_PLANNED.equals(processStatus)) {
                        status = "pending";
                        statusLabel = ResManager.loadKDString("计划", "MftOrderDetailImpl_52", "mmc-pom-mservice");
                    } else if (PROCESS_STATUS_PLAN_CONFIRMED.equals(processStatus)) {
                        status = "pending";
                        statusLabel = ResManager.loadKDString("计划确认", "MftOrderDetailImpl_53", "mmc-pom-mservice");
                    } else if (PROCESS_STATUS_RELEASED.equals(processStatus)) {
                        status = "pending";
                        statusLabel = ResManager.loadKDString("下达", "MftOrderDetailImpl_5", "mmc-pom-mservice");
                    } else {
                        // Only G reaches this inner branch, because null and unknown codes never
                        // enter the outer one.
                        status = "pending";
                        statusLabel = ResManager.loadKDString("关闭", "MftOrderDetailImpl_54", "mmc-pom-mservice");
                    }
                }
            } else {
                // 未知状态
                status = "pending";
                // Codes outside A to G, and a null status, show as pending with the released label
                // and skip every delay check.
                statusLabel = ResManager.loadKDString("下达", "MftOrderDetailImpl_5", "mmc-pom-mservice");
            }
            detail.put("status", status);
            detail.put("statusLabel", statusLabel);

            detail.put("plannedStart", formatDate(planStart));
            detail.put("plannedFinish", formatDate(planEnd));
            detail.put("actualStart", formatDate(actualStart));
            detail.put("actualFinish", formatDate(actualEnd));

            // 延期天数：F完成看实际完工 vs 计划完工；非F看今日是否超计划完工
            int delayDays = 0;
            // Delay days are computed separately from the label: finished operations count an
            // actual end past the plan end, and all others count from the plan end to today, with
            // a plan end during today giving 0.
            if (PROCESS_STATUS_FINISHED.equals(processStatus) && actualEnd != null && planEnd != null
                    && actualEnd.after(planEnd)) {
                delayDays = (int) daysBetween(planEnd, actualEnd);
            } else if (!PROCESS_STATUS_FINISHED.equals(processStatus) && planEnd != null && planEnd.before(today)) {
                delayDays = (int) daysBetween(planEnd, today);
            }
            detail.put("delayDays", delayDays);

            // 延期色彩标识
            String delayColor = COLOR_GREEN;
            // Example: 0 days is green, 1 to 4 days orange, and 5 or more red.
            if (delayDays >= 5) {
                delayColor = COLOR_RED;
            } else if (delayDays >= 1) {
                delayColor = "orange";
            }
            detail.put("delayColor", delayColor);

            details.add(detail);
        }

        return details;
    }

    /**
     * 获取当前日期（截断时间到0点0分0秒0毫秒）
     */
    private Date getTodayDate() {
        // Calendar.getInstance uses the default time zone; the result is today at 00:00:00.000 and
        // is shared by every comparison in one query.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * 计算两个日期之间的天数差
     */
    private long daysBetween(Date date1, Date date2) {
        // A null on either side gives 0 days, which callers then show as no delay.
        if (date1 == null || date2 == null) {
            return 0;
        }
        // Both dates are cut to midnight first, so the time of day never adds a partial day: 10:00
        // on day 1 and 09:00 on day 3 give 2.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        cal1.set(Calendar.HOUR_OF_DAY, 0);
        cal1.set(Calendar.MINUTE, 0);
        cal1.set(Calendar.SECOND, 0);
        cal1.set(Calendar.MILLISECOND, 0);

        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        cal2.set(Calendar.HOUR_OF_DAY, 0);
        cal2.set(Calendar.MINUTE, 0);
        cal2.set(Calendar.SECOND, 0);
        cal2.set(Calendar.MILLISECOND, 0);

        // The difference is absolute, so the result is never negative and argument order does not
        // matter; integer division drops any remainder of a day.
        long diffMillis = Math.abs(cal2.getTimeInMillis() - cal1.getTimeInMillis());
        return diffMillis / (1000 * 60 * 60 * 24);
    }

    /**
     * null stays null, so missing dates appear as null rather than empty text. A new
     * SimpleDateFormat is built per call, since SimpleDateFormat instances are not thread-safe.
     */
    private String formatDate(Date date) {
        if (date == null) return null;
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        return sdf.format(date);
    }

    /**
     * Returns null when params is null, the key is absent or its value is null; any other value
     * goes through toString, so a number becomes its text.
     */
    private String getStringParam(Map<String, Object> params, String key) {
        if (params != null && params.containsKey(key)) {
            Object val = params.get(key);
            return val != null ? val.toString() : null;
        }
        return null;
    }

    /**
     * The pattern formatDate uses for every date in the response.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Percentage with two decimals: a null or zero base gives null, and a null value gives 0.
     * Example: 45 of 60 gives 4500 / 60 = 75.00.
     */
    private BigDecimal calcRate(BigDecimal value, BigDecimal base) {
        if (base == null || base.compareTo(BigDecimal.ZERO) == 0) return null;
        if (value == null) return BigDecimal.ZERO;
        return value.multiply(BigDecimal.valueOf(100))
                .divide(base, 2, RoundingMode.HALF_UP);
    }

    /**
     * 计算单个分录按期完工转入率
     * 按期完工转入率 = 完工入库单分录基本数量之和 / 计划生产数量(treeentryentity.baseqty)
     * - 分子：完工入库单 im_mdc_mftmanuinbill 中 billstatus=C 且 biztime<=计划完工日期(planendtime)
     *   且分录行 manuentryid=该分录ID 的 billentry.baseqty 之和
     * - 分母：计划生产数量 baseqty
     * 
     * @param entry 分录数据（含 entryId、planEndDate、baseQty）
     * @return 该分录的按期完工转入率（百分比），计划数量为0或缺少分录ID/计划完工日期时返回 BigDecimal.ZERO
     */
    private BigDecimal calcOnTimeFinishRateForEntry(Map<String, Object> entry) {
        // Both the numerator query and the early returns depend on this row's entryId and plan
        // end.
        Long entryId = (Long) entry.get("entryId");
        Date planEndDate = (Date) entry.get("planEndDate");
        BigDecimal plannedQty = (BigDecimal) entry.getOrDefault("baseQty", BigDecimal.ZERO);

        // A zero planned quantity returns zero before any query, so calcRate's null result never
        // reaches the caller from this path.
        if (plannedQty.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        if (entryId == null || planEndDate == null) {
            return BigDecimal.ZERO;
        }

        // 分子：完工入库单中该分录行的基本数量，按业务日期<=计划完工日期过滤
        List<QFilter> filters = new ArrayList<>();
        // Counts only approved inbound bills (billstatus C) whose entry points to this row and
        // whose business time is no later than the plan end, compared including the time of day.
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter("billentry.manuentryid", "=", entryId));
        filters.add(new QFilter("biztime", "<=", planEndDate));

        String selectFields = "billentry.baseqty AS baseqty";
        BigDecimal onTimeQty = BigDecimal.ZERO;
        // The DataSet is closed in finally; a null DataSet leaves the numerator at zero.
        DataSet ds = QueryServiceHelper.queryDataSet(
                DS_PREFIX + "-onTimeFinishEntry",
                "im_mdc_mftmanuinbill", selectFields,
                filters.toArray(new QFilter[0]), null);
        if (ds != null) {
            try {
                // Several inbound lines for the same row are summed, and null quantities are
                // skipped.
                for (Row row : ds) {
                    BigDecimal qty = row.getBigDecimal("baseqty");
                    if (qty != null) {
                        onTimeQty = onTimeQty.add(qty);
                    }
                }
            } finally {
                ds.close();
            }
        }

        // Example: 90 of a planned 100 received on time gives 90.00; receiving more than planned
        // gives a rate above 100.
        return calcRate(onTimeQty, plannedQty);
    }

    /**
     * Treats an empty string like null, so the fallback also replaces blank names.
     */
    private String nvl(String val, String fallback) {
        return (val != null && !val.isEmpty()) ? val : fallback;
    }

    /** BigDecimal转去掉末尾零的纯数字字符串（null显示为"0"） */
    private static String fmtQty(BigDecimal qty) {
        // Examples: 12.500 becomes 12.5, and 100, which stripTrailingZeros turns into 1E+2, prints
        // as 100 through toPlainString.
        if (qty == null) return "0";
        return qty.stripTrailingZeros().toPlainString();
    }

    /**
     * The string form is what queryProcessesByOrderIds passes to its in filter.
     */
    private Set<String> toStringSet(Set<Long> longSet) {
        Set<String> strSet = new HashSet<>(longSet.size());
        for (Long val : longSet) {
            strSet.add(String.valueOf(val));
        }
        return strSet;
    }

    /**
     * BigDecimal Map 累加辅助方法
     */
    private void addBigDecimal(Map<String, BigDecimal> map, String key, BigDecimal delta) {
        // A null delta leaves the map unchanged; otherwise merge adds it to the existing value or
        // inserts it as the first value.
        if (delta == null) return;
        map.merge(key, delta, BigDecimal::add);
    }

    /**
     * 构建单个单据行的完整结果数据
     *
     * @param entry             单据行级别数据（含 entrySeq / qualifiedQty 等）
     * @param processes         该单据行对应的工序列表
     * @param today             当前日期
     * @param exceptionReasonList 该单据行的异常原因（由 DelayDetailImpl.queryReasonByEntry 返回）
     * @param otherBizData      其它的异常原因（以###拼接的分类ID字符串）
     * @param categoryMap       按分类ID查询的类别详情Map
     * @return                   单据行结果（用于 entries 数组）
     */
    private Map<String, Object> buildEntryResult(Map<String, Object> entry,
            List<Map<String, Object>> processes, Date today,
            List<Map<String, Object>> exceptionReasonList,
            String otherBizData,
            Map<Long, Map<String, Object>> categoryMap) {

        // Reads the row fields that every later step takes as arguments, so each helper works on
        // the same dates and quantities.
        Long entryId = (Long) entry.get("entryId");
        String taskStatus = (String) entry.get("taskStatus");
        Date planStartDate = (Date) entry.get("planStartDate");
        Date planEndDate = (Date) entry.get("planEndDate");
        Date actualStartDate = (Date) entry.get("actualStartDate");
        Date actualEndDate = (Date) entry.get("actualEndDate");
        // The planned quantity is the row's baseQty, so progress, remaining quantity and the
        // on-time rate are all in base units.
        BigDecimal plannedQty = (BigDecimal) entry.getOrDefault("baseQty", BigDecimal.ZERO);
        // completedQty is the inbound sum computed in queryEntriesByBillNo.
        BigDecimal completedQty = (BigDecimal) entry.getOrDefault("completedQty", BigDecimal.ZERO);
        // 行号序号（entrySeq）— 从 entry Map 直接取
        Object entrySeqObj = entry.get("entrySeq");
        // entrySeq arrives as a Long; a missing or non-numeric value gives null, which the output
        // later replaces with 1.
        Integer entrySeq = entrySeqObj instanceof Number ? ((Number) entrySeqObj).intValue() : null;

        // 数量统计（按分录级别，使用分录行的数量字段）
        Map<String, BigDecimal> entryQtys = calcQuantitiesByEntry(entry);
        // calcQuantitiesByEntry always sets all four keys, so these defaults only guard against a
        // change there.
        BigDecimal qualifiedQty = entryQtys.getOrDefault("qualified", BigDecimal.ZERO);
        BigDecimal scrapQty = entryQtys.getOrDefault("scrap", BigDecimal.ZERO);
        BigDecimal reworkQty = entryQtys.getOrDefault("rework", BigDecimal.ZERO);
        BigDecimal repairQty = entryQtys.getOrDefault("repair", BigDecimal.ZERO);

        // 生产中数量 = 计划生产数量 - 已完成数量（不小于0）
        BigDecimal inProgressQty = plannedQty.subtract(completedQty);
        // Remaining quantity is clamped at zero: planned 100 and completed 120 give -20, which is
        // shown as 0.
        if (inProgressQty.compareTo(BigDecimal.ZERO) < 0) {
            inProgressQty = BigDecimal.ZERO;
        }

        // 状态判定
        OrderStatusInfo statusInfo = evaluateOrderStatus(taskStatus, planStartDate, planEndDate, actualEndDate, today);

        // 构建状态信息对象
        Map<String, Object> statusInfoMap = buildStatusInfoMap(statusInfo, planStartDate, planEndDate, actualStartDate, actualEndDate, today);

        // 当前工序
        String currentProcess = getCurrentProcessName(processes);

        // 进度百分比
        BigDecimal progressRate = calcRate(completedQty, plannedQty);
        // A null rate from a zero planned quantity shows as 0.0 progress.
        double progress = progressRate != null ? progressRate.doubleValue() : 0.0;

        // 按期完工转入率（仅对当前分录统计）
        BigDecimal onTimeFinishRate = calcOnTimeFinishRateForEntry(entry);

        // 时间线
        Map<String, Object> timeline = buildTimeline(planStartDate, planEndDate,
                actualStartDate, actualEndDate, statusInfo, today);

        // 工序详情
        List<Map<String, Object>> processDetails = buildProcessDetails(processes, today);

        // 是否存在延期工序（按工序维度判定）
        boolean hasDelayedProcess = false;
        // The row counts a delayed operation when any operation has either delay label, compared
        // through the same resource keys buildProcessDetails uses.
        for (Map<String, Object> proc : processDetails) {
            String label = (String) proc.get("statusLabel");
            if (ResManager.loadKDString("开工延期", "MftOrderDetailImpl_49", "mmc-pom-mservice").equals(label) || ResManager.loadKDString("完工延期", "MftOrderDetailImpl_47", "mmc-pom-mservice").equals(label)) {
                hasDelayedProcess = true;
                break;
            }
        }

        // AI汇总分析（简化版，不含AI延期原因）
        String aiSummary = buildEntryAiSummary((String) entry.get("orderNumber"), entrySeq, statusInfo,
                plannedQty, completedQty, inProgressQty, planEndDate, actualEndDate, today);

        // LinkedHashMap fixes the key order of each row's result.
        Map<String, Object> entryResult = new LinkedHashMap<>(16);
        // 行号序号 & 展示文本
        entryResult.put("entrySeq", entrySeq != null ? entrySeq : 1);
        // The row label uses the same seq fallback of 1 as entrySeq.
        entryResult.put("entryLabel", String.format(ResManager.loadKDString("行号%1$s", "MftOrderDetailImpl_11", "mmc-pom-mservice"), entrySeq != null ? entrySeq : 1));
        // 单位（来自该分录行的基础单位）
        entryResult.put("unit", entry.getOrDefault("unitName", ""));
        // 物料/工作中心/生产部门（分录级别）
        entryResult.put("productName", entry.getOrDefault("productName", ""));
        entryResult.put("productCode", entry.getOrDefault("productCode", ""));
        entryResult.put("workCenterName", entry.getOrDefault("workCenterName", ""));
        entryResult.put("deptName", entry.getOrDefault("deptName", ""));
        entryResult.put("taskStatus", taskStatus);
        entryResult.put("status", statusInfo.displayStatus);
        entryResult.put("statusColor", statusInfo.color);
        entryResult.put("statusInfo", statusInfoMap);
        entryResult.put("currentProcess", currentProcess);
        // Keeps two decimals on the double progress value; calcRate already rounded to two
        // decimals.
        entryResult.put("progress", Math.round(progress * 100.0) / 100.0);
        Map<String, Object> quantities = new LinkedHashMap<>();
        quantities.put("planned", fmtQty(plannedQty));
        quantities.put("completed", fmtQty(completedQty));
        quantities.put("inProgress", fmtQty(inProgressQty));
        quantities.put("qualified", fmtQty(qualifiedQty));
        quantities.put("scrapped", fmtQty(scrapQty));
        quantities.put("reworked", fmtQty(reworkQty));
        quantities.put("repaired", fmtQty(repairQty));
        entryResult.put("quantities", quantities);
        // A null on-time rate shows as 0.0, matching how progress treats a missing rate.
        entryResult.put("onTimeFinishRate", onTimeFinishRate != null ? onTimeFinishRate.doubleValue() : 0.0);
        entryResult.put("timeline", timeline);
        entryResult.put("processes", processDetails);
        // A row is delayed if its own status is delayed or any of its operations is.
        entryResult.put("hasDelayed", hasDelayedProcess || statusInfo.isDelayed);
        // delayDays is the timeline's finish delay and startDelayDays its start delay, so both
        // follow the buildTimeline rules, not the operation rules.
        entryResult.put("delayDays", timeline.get("finishDelayDays"));
        entryResult.put("startDelayDays", timeline.get("startDelayDays"));
        entryResult.put("aiSummary", aiSummary);
        // 单据行级别 - 异常原因
        entryResult.put("exceptionreason", exceptionReasonList != null ? exceptionReasonList : new ArrayList<>(0));
        // 其它的异常原因（以###拼接的分类ID字符串）
        entryResult.put("otherexceptionreason", otherBizData != null ? otherBizData : "");
        // 构建 otherexceptionreasontypes：从原始字符串按###拆分，按分类ID从 categoryMap 中取出当前单据行涉及到的类别详情
        Map<Long, Map<String, Object>> entryCategoryTypes = new HashMap<>(0);
        // Rebuilds this row's category subset with the same split and parse as query, keeping only
        // IDs the category service returned; repeated IDs collapse as map keys.
        if (otherBizData != null && !otherBizData.isEmpty()) {
            String[] parts = otherBizData.split(BIZ_DATA_SEPARATOR);
            for (String part : parts) {
                String trimmed = part.trim();
                if (!trimmed.isEmpty()) {
                    Long catId = parseLong(trimmed);
                    if (catId != null && categoryMap.containsKey(catId)) {
                        entryCategoryTypes.put(catId, categoryMap.get(catId));
                    }
                }
            }
        }
        // An empty map is returned when the row has no category text or none of its IDs were
        // found.
        entryResult.put("otherexceptionreasontypes", entryCategoryTypes);

        return entryResult;
    }

    /**
     * 获取权限点ID（id）
     */
    private String getPermItemId(String permNumber) {
        // Loads perm_permitem by number and returns its id as a string, or null when no item has
        // that number.
        DynamicObject permItem = BusinessDataServiceHelper.loadSingle(
                "perm_permitem",
                "id",
                new QFilter[] { new QFilter("number", "=", permNumber) }
        );
        if (permItem == null) {
            return null;
        }
        return permItem.getString("id");
    }

    /**
     * 按钮权限校验
     */
    private boolean hasOperationPermission(long userId, String entityNum, String permItemId) {
        // A null permission item ID denies access without calling the permission service.
        if (permItemId == null) {
            return false;
        }
        // The permission service decides whether this user holds the item on the agent entity
        // pom_ppanalysisagent.
        return PermissionServiceHelper.hasSpecificPerm(userId, entityNum, permItemId);
    }
}
