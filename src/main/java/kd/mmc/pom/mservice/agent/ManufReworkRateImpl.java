/*
 * Serves three production-progress queries behind the same two-item permission gate and per-entity
 * data-permission filters: a paged group table, an unpaged chart series and an entry-level detail
 * list. Rows are read either from manufacturing-order entries (pom_mftorder) or from process-route
 * operations (sfc_manftech). They are joined in memory with inbound bills and report bills through
 * entry IDs or "entryId_oprNo" keys, then summed into LinkedHashMap groups keyed by the chosen
 * dimensions. Groups carry underscore-prefixed counters that computeRates turns into percentage
 * strings and then deletes, so enrichOnTimeFinishByQuantity must run before computeRates. Every
 * public method catches its exceptions and returns an empty result instead.
 */
package kd.mmc.pom.mservice.agent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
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
import kd.bos.servicehelper.UnitConvertHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pom.common.utils.PomDateUtil;
import kd.mmc.pom.mservice.api.agent.IManufReworkRateService;

/**
 * 生产进度分析服务实现
 * - queryPaged：按工单或按工艺路线在内存中分组聚合，并分页返回
 * - queryChartAggregation：按默认维度返回全部分组（不分页），供图表使用
 * - queryEntryDetail：工单分录明细（可按工序展开）
 */
public class ManufReworkRateImpl implements IManufReworkRateService {

    private static final Log logger = LogFactory.getLog(ManufReworkRateImpl.class);


    // ==================== 实体名称常量 ====================

    /** 生产工单实体 */
    private static final String ENTITY_MFT_ORDER = "pom_mftorder";
    /** 完工入库单实体 */
    private static final String ENTITY_COMPLETED_IN = "pom_mftstock";
    /** 生产工序汇报单实体 */
    private static final String ENTITY_MFT_REPORT = "sfc_processreportbill";
    /** 生产订单汇报单实体（用于获取合格数量/报废数量等字段） */
    private static final String ENTITY_ORDER_REPORT = "pom_mftorderreport";
    /** 生产工艺路线实体 */
    private static final String ENTITY_MFT_TECH = "sfc_manftech";

    // ==================== 工单分录关联前缀 ====================

    private static final String ENTRY_MFT_ORDER = "treeentryentity";
    /** 工单分录ID（treeentryentity.id）的查询别名 */
    private static final String FIELD_ORDER_ENTRY_ID_ALIAS = "entryid";

    // ==================== 汇报单分录关联前缀 ====================

    private static final String ENTRY_REPORT = "sumentry";

    // ==================== 工艺路线工序分录前缀 ====================

    private static final String ENTRY_TECH = "oprentryentity";

    // ==================== pom_mftorder 字段常量 ====================

    private static final String FIELD_ORDER_ID = "id";
    private static final String FIELD_ORDER_ORG = "org";
    /**
     * Every query in this class filters its entity's billstatus against the literal "C", so rows
     * in any other status never reach an aggregate, a detail row or a side-query total.
     */
    private static final String FIELD_ORDER_STATUS = "billstatus";
    private static final String FIELD_ORDER_BILLDATE = "billdate";

    /** 工单分录计划完工时间（用于日期过滤） */
    private static final String FIELD_ORDER_PLANENDTIME = ENTRY_MFT_ORDER + ".planendtime";
    /**
     * queryMftOrders reads the pid of a tree entry as the owning order's ID and the entry's own ID
     * through the "entryid" alias. The two must not be swapped, because inbound and report
     * quantities are always matched by entry ID, never by order ID.
     */
    private static final String FIELD_ORDER_ENTRY_PID = ENTRY_MFT_ORDER + ".pid";
    private static final String FIELD_ORDER_ENTRY_MASTERID = ENTRY_MFT_ORDER + ".materielmasterid";
    private static final String FIELD_ORDER_ENTRY_MATERIALID = ENTRY_MFT_ORDER + ".materielmasterid.material";
    private static final String FIELD_ORDER_ENTRY_PRODUCEDEPT = ENTRY_MFT_ORDER + ".producedept";
    private static final String FIELD_ORDER_ENTRY_WC = ENTRY_MFT_ORDER + ".workcenter";
    /**
     * An entry's baseqty is the plan quantity everywhere. It is summed into the plan totals, used
     * as the minuend of WIP and unfinished quantity, and serves as the denominator of yield,
     * qualified and scrap rates, and of rework rate in by-order mode.
     */
    private static final String FIELD_ORDER_ENTRY_BASEQTY = ENTRY_MFT_ORDER + ".baseqty";
    /**
     * quainwaqty is the yieldRate numerator that computeRates reads as qualifiedInwaQty. In the
     * chart's by-order path it is also added to unquainwaqty and scrinwaqty to form the completed
     * quantity.
     */
    private static final String FIELD_ORDER_ENTRY_QUAINWAQTY = ENTRY_MFT_ORDER + ".quainwaqty";
    private static final String FIELD_ORDER_ENTRY_UNQUAINWAQTY = ENTRY_MFT_ORDER + ".unquainwaqty";
    private static final String FIELD_ORDER_ENTRY_SCRINWAQTY = ENTRY_MFT_ORDER + ".scrinwaqty";
    private static final String FIELD_ORDER_ENTRY_QUALIFIEDQTY = ENTRY_MFT_ORDER + ".qualifiedqty";
    private static final String FIELD_ORDER_ENTRY_SCRAPQTY = ENTRY_MFT_ORDER + ".scrapqty";
    private static final String FIELD_ORDER_ENTRY_REWORKQTY = ENTRY_MFT_ORDER + ".reworkqty";
    private static final String FIELD_ORDER_ENTRY_REPAIRQTY = ENTRY_MFT_ORDER + ".repairqty";

    // ==================== pom_mftstock 字段常量 ====================

    private static final String FIELD_STOCK_ORDERID = "orderid";
    /**
     * In pom_mftstock the orderid column holds the order ID as text. queryCompletedInQty therefore
     * converts Long IDs to strings for the IN filter and parses them back when reading rows.
     */
    private static final String FIELD_STOCK_BASEQTY = "baseqty";
    private static final String FIELD_STOCK_STATUS = "billstatus";

    // ==================== sfc_processreportbill 字段常量 ====================

    private static final String FIELD_REPORT_STATUS = "billstatus";
    /**
     * manufactureid on report entries is compared with stringified order-entry IDs. Together with
     * oprno it forms the "entryId_oprNo" key that links report-bill quantities to one operation of
     * one order entry.
     */
    private static final String FIELD_REPORT_ENTRY_MANUID = ENTRY_REPORT + ".manufactureid";
    private static final String FIELD_REPORT_ENTRY_QUALIFY = ENTRY_REPORT + ".qualifybaseqty";
    private static final String FIELD_REPORT_ENTRY_REWORK = ENTRY_REPORT + ".checkreworkbaseqty";
    private static final String FIELD_REPORT_ENTRY_REPAIR = ENTRY_REPORT + ".repairbaseqty";
    private static final String FIELD_REPORT_ENTRY_JUNK = ENTRY_REPORT + ".junkbaseqty";
    /**
     * completbaseqty is the completed quantity of by-process paged groups and detail rows.
     * By-process chart groups use the route's oprtotalreportbaseqty instead, so the two views can
     * show different completed figures for the same operation.
     */
    private static final String FIELD_REPORT_ENTRY_COMPLET = ENTRY_REPORT + ".completbaseqty";

    // ==================== pom_mftorderreport 字段常量（用于获取合格数量/报废数量等） ====================

    /** 生产订单汇报单分录：生产工单分录ID（关联 pom_mftorder.treeentryentity.id） */
    private static final String FIELD_ORDER_RPT_ENTRY_MFTENTRYID = ENTRY_REPORT + ".mftentryid";
    /** 生产订单汇报单分录：合格数量 */
    private static final String FIELD_ORDER_RPT_ENTRY_QUALIFY = ENTRY_REPORT + ".qualifybsqty";
    /** 生产订单汇报单分录：报废数量 */
    private static final String FIELD_ORDER_RPT_ENTRY_SCRAPPED = ENTRY_REPORT + ".scrappedbsqty";
    /** 生产订单汇报单分录：返工数量 */
    private static final String FIELD_ORDER_RPT_ENTRY_REWORK = ENTRY_REPORT + ".reworkbsqty";
    /** 生产订单汇报单分录：返修数量 */
    private static final String FIELD_ORDER_RPT_ENTRY_REPAIR = ENTRY_REPORT + ".repairbsqty";
    /** 生产订单汇报单头字段：汇报日期 */
    private static final String FIELD_ORDER_RPT_REPORTDATE = "reportdate";

    // ==================== sfc_processreportbill 日期字段 ====================

    private static final String FIELD_REPORT_REPORTDATE = "reportdate";

    // ==================== sfc_manftech 字段常量 ====================

    private static final String FIELD_TECH_ORDERID = "manufactureorderid";
    private static final String FIELD_TECH_STATUS = "billstatus";
    private static final String FIELD_TECH_ORG = "org";
    /**
     * The route header's planfinishtime decides whether a route falls in the [start, end] window.
     * An operation's own plan finish is only used for the on-time comparisons.
     */
    private static final String FIELD_TECH_PLANFINISHTIME = "planfinishtime";
    /**
     * The request's deptId filter is applied to this route field, so in by-process queries a
     * department selection filters on the route's production workshop.
     */
    private static final String FIELD_TECH_PRODUCTIONWORKSHOP = "productionworkshop";

    // ==================== sfc_manftech 工序分录字段常量 ====================

    private static final String FIELD_TECH_ENTRY_WC = "oprentryentity.oprworkcenter";
    /**
     * The request's workshopId filter is matched against each operation's workshop. A route
     * therefore returns only those operations whose workshop is selected, not the whole route.
     */
    private static final String FIELD_TECH_ENTRY_WORKSHOP = "oprentryentity.oprworkshop";
    /**
     * oprqty is the per-operation plan quantity. By-process groups sum it into their plan total
     * and into the default on-time-finish denominator, and by-process detail rows use it to
     * replace the entry plan quantity.
     */
    private static final String FIELD_TECH_ENTRY_PLANQTY = "oprentryentity.oprqty";
    private static final String FIELD_TECH_ENTRY_QUALIFY = "oprentryentity.oprtotalqualifiedbaseqty";
    /**
     * oprtotalreportbaseqty plays two roles. It is the completed quantity of by-process chart
     * groups, and it is the quantity credited toward on-time finish when an operation's actual
     * completion is not after its plan finish.
     */
    private static final String FIELD_TECH_ENTRY_REPORT = "oprentryentity.oprtotalreportbaseqty";
    private static final String FIELD_TECH_ENTRY_JUNK = "oprentryentity.oprtotaljunkbaseqty";
    private static final String FIELD_TECH_ENTRY_REWORK = "oprentryentity.oprtotalreworkbaseqty";
    private static final String FIELD_TECH_ENTRY_REPAIR = "oprentryentity.oprrepairedbaseqty";
    private static final String FIELD_TECH_ENTRY_OPRDESC = "oprentryentity.oprdescription";
    private static final String FIELD_TECH_ENTRY_STATUS = "oprentryentity.oprstatus";
    private static final String FIELD_TECH_ENTRY_PLANBEGIN = "oprentryentity.oprplanbegintime";
    private static final String FIELD_TECH_ENTRY_PLANFINISH = "oprentryentity.oprplanfinishtime";
    private static final String FIELD_TECH_ENTRY_ACTUALSTART = "oprentryentity.actualstarttime";
    private static final String FIELD_TECH_ENTRY_ACTUALCOMP = "oprentryentity.actualcompletiontime";

    /** 物料基础资料字段 */
    private static final String FIELD_TECH_MATERIAL_NUMBER = "material.number";
    /**
     * The material number and name read through the route's material reference become
     * techProductCode and techProductName. In by-process detail rows they replace the entry's
     * product columns when non-null.
     */
    private static final String FIELD_TECH_MATERIAL_NAME = "material.name";

    // ==================== sfc_processreportbill 工序分录字段常量（用于工序级别汇总） ====================

    /** 工序汇报单分录：工序序列号 */
    private static final String FIELD_REPORT_ENTRY_OPRNO = ENTRY_REPORT + ".oprno";


    // ==================== 公开方法 ====================

    /**
     * 分页查询聚合数据（供前端表格使用）
     *
     * @param params 筛选参数（dateFrom、dateTo、calcMode、groupDimensions、orgId、workCenterId、deptId、workshopId、pageNo、pageSize）
     * @return Map: {data, total, pageNo, pageSize}
     */
    @Override
    public Map<String, Object> queryPaged(Map<String, Object> params) {
        // ===== 权限校验 =====
        final String entityNum = "pom_ppanalysisagent";
        // Both permission items are looked up by number on every call. A missing item yields null,
        // which hasOperationPermission treats as no permission, so access needs at least one item
        // to exist and be granted to the current user on pom_ppanalysisagent.
        String permId1 = getPermItemId("production-report-production");
        String permId2 = getPermItemId("production-report-daily");
        boolean hasPerm = hasOperationPermission(RequestContext.get().getCurrUserId(), entityNum, permId1)
                || hasOperationPermission(RequestContext.get().getCurrUserId(), entityNum, permId2);
        // Unlike every other exit of this method, the denial map has only success and error keys,
        // with no data, total, pageNo or pageSize. Callers must check success before reading the
        // paging fields.
        if (!hasPerm) {
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("error", ResManager.loadKDString("无“生产管理”应用下的“生产进度分析智能体”“生产月报”或“生产日报”权限，请联系管理员。", "PpAnalysisAgentPerm_6", "mmc-pom-mservice"));
            return result;
        }

        // ===== 提取参数 =====
        String startDate = getStringParam(params, "dateFrom");
        String endDate = getStringParam(params, "dateTo");
        // The mode and the on-time-finish intent come from AgentParamHelper. Below, calcMode is
        // compared case-insensitively with "byOrder" to choose default dimensions and with
        // "byProcess" to choose the aggregation path.
        String calcMode = AgentParamHelper.resolveCalcMode(params);
        String intentOnTimeFinish = AgentParamHelper.resolveIntentOnTimeFinish(params);

        // groupDimensions：分组维度列表，空则按 calcMode 使用默认分组
        List<String> rawGroupDimensions = getListParam(params, "groupDimensions");

        // 筛选参数（null 表示"全部"，不筛选）
        Set<Long> orgIds = getLongSetParam(params, "orgId");
        // Each filter set is null when its key is absent, its value is not a list, or the list is
        // empty or unparseable. The isFilterExplicitlyEmpty checks below separate an absent key,
        // which means no filtering, from a present but empty one, which means no results.
        Set<Long> workCenterIds = getLongSetParam(params, "workCenterId");
        Set<Long> deptIds = getLongSetParam(params, "deptId");
        Set<Long> workshopIds = getLongSetParam(params, "workshopId");

        // 确定分组维度：groupDimensions 为空时按 calcMode 使用默认组合
        List<String> groupDimensions;
        // getListParam hands back the caller's list as-is or wraps a lone non-empty string, e.g.
        // "org" becomes ["org"]. buildDynamicGroupKey and the sort recognise org, workCenter,
        // department, workshop, productCode and processDesc. Any other name is carried along but
        // has no effect.
        if (rawGroupDimensions != null && !rawGroupDimensions.isEmpty()) {
            groupDimensions = rawGroupDimensions;
        } else {
            List<String> defaults = new ArrayList<>();
            // As for the aggregation path, every value except a case-insensitive "byProcess",
            // including a missing calcMode, gets org/department/productCode as default
            // dimensions; "byProcess" gets org/workshop/processDesc.
            boolean isByOrder = !"byProcess".equalsIgnoreCase(calcMode);
            if (isByOrder) {
                Collections.addAll(defaults, "org", "department", "productCode");
            } else {
                Collections.addAll(defaults, "org", "workshop", "processDesc");
            }
            groupDimensions = defaults;
        }

        // 分页参数（默认每页20条）
        Integer pageNo = params.get("pageNo") != null ? ((Number) params.get("pageNo")).intValue() : null;
        // When present, pageNo and pageSize must be Number instances. Any other type throws here,
        // before the try block, so the exception reaches the caller. Nulls are replaced with 1 and
        // 20 further down.
        Integer pageSize = params.get("pageSize") != null ? ((Number) params.get("pageSize")).intValue() : null;

        // ===== 日期必填校验 =====
        if (startDate == null || startDate.trim().isEmpty()
                || endDate == null || endDate.trim().isEmpty()) {
            // Both dates are required. A missing or blank dateFrom or dateTo returns the empty
            // paged structure before any query runs.
            return buildPagedEmptyResult(0);
        }

        // ===== 显式传空列表时，直接返回空结果 =====
        if (isFilterExplicitlyEmpty(params, "orgId", orgIds)) {
            // A filter key sent with an empty or unparseable list means the caller chose nothing,
            // so the answer is an empty page rather than an unfiltered one. For example, orgId=[]
            // returns no rows, while leaving out orgId covers all organisations.
            return buildPagedEmptyResult(0);
        }
        if (isFilterExplicitlyEmpty(params, "workCenterId", workCenterIds)) {
            return buildPagedEmptyResult(0);
        }
        if (isFilterExplicitlyEmpty(params, "deptId", deptIds)) {
            return buildPagedEmptyResult(0);
        }
        if (isFilterExplicitlyEmpty(params, "workshopId", workshopIds)) {
            return buildPagedEmptyResult(0);
        }

        // Everything from here on runs inside one try block. Any exception, including one thrown
        // by a side query that does not catch its own failures, ends in the catch at the bottom
        // with an empty page.
        try {
            // ===== 解析日期 =====
            Date start = parseDate(startDate.trim());
            // parseDate yields midnight of dateFrom and parseDateEnd yields 23:59:59 of dateTo, so
            // a one-day range covers the whole day. Both parse strictly and return null on bad
            // input.
            Date end = parseDateEnd(endDate.trim());

            // An unparseable date or a start after the end returns an empty page. Equal start and
            // end dates are allowed and cover one day.
            if (start == null || end == null || start.after(end)) {
                return buildPagedEmptyResult(0);
            }

            // The aggregation path runs by order for every calcMode except a case-insensitive
            // "byProcess", including null.
            boolean isByOrder = !"byProcess".equalsIgnoreCase(calcMode);

            // ===== 步骤 1: 分组聚合 =====
            final int pn = (pageNo != null && pageNo > 0) ? pageNo : 1;
            // Missing or non-positive paging values fall back to page 1 with 20 rows, e.g.
            // pageNo=0 and pageSize=-5 become 1 and 20. The response echoes these effective
            // values, not the requested ones.
            final int ps = (pageSize != null && pageSize > 0) ? pageSize : 20;
            // 内存聚合数据结构
            Map<String, Map<String, Object>> groupMap = new LinkedHashMap<>(128);
            // 分组→订单ID集合映射
            Map<String, Set<Long>> groupOrderIdSets = new LinkedHashMap<>(128);
            // 订单→物料映射（仅工单按方法使用）
            Map<Long, String> orderMatIdMap = new HashMap<>(64);
            // The per-order maps are filled only in the by-order branch. For an order with several
            // entries, the material maps keep the first entry read while the plan map sums all
            // entries. groupOrderIdSets is converted to lists after paging for
            // buildOrderGroupCount and the by-process merge.
            Map<Long, String> orderMatNumberMap = new HashMap<>(64);
            // 订单→物料名称映射（仅工单按方法使用）
            Map<Long, String> orderMatNameMap = new HashMap<>(64);
            // 订单→计划生产数量（仅工单按方法使用，从 pom_mftorder 聚合得到）
            Map<Long, BigDecimal> orderPlanQtyMap = new HashMap<>(64);
            // 订单ID列表（工单按方法在 if 分支赋值）
            List<Long> orderIdList = new ArrayList<>(64);
            // 完工入库数量映射（工单按方法初始化）
            Map<Long, BigDecimal> completedQtyMap = null;

            // ===== 按工单（byOrder）：查 pom_mftorder =====
            if (isByOrder) {
                // 步骤 1a: 查 pom_mftorder 数据
                // 过滤条件：billstatus='C' + treeentryentity.planendtime 时间区间 + 组织/部门/工作中心
                QFilter orderFilter = new QFilter(FIELD_ORDER_STATUS, "=", "C");
                // The base filter keeps orders in status C whose entry plan end time lies in
                // [start, end]. The time condition is on the entry field, and each returned row is
                // one order entry.
                orderFilter = orderFilter.and(FIELD_ORDER_PLANENDTIME, ">=", start)
                        .and(FIELD_ORDER_PLANENDTIME, "<=", end);
                // Each optional filter is added only for a non-empty set. Organisation filters the
                // order header, while department and work center filter entry fields.
                if (orgIds != null && !orgIds.isEmpty()) {
                    orderFilter = orderFilter.and(FIELD_ORDER_ORG, "in", orgIds);
                }
                if (deptIds != null && !deptIds.isEmpty()) {
                    orderFilter = orderFilter.and(ENTRY_MFT_ORDER + ".producedept", "in", deptIds);
                }
                if (workCenterIds != null && !workCenterIds.isEmpty()) {
                    orderFilter = orderFilter.and(ENTRY_MFT_ORDER + ".workcenter", "in", workCenterIds);
                }
                // 数据权限过滤：根据用户对 pom_mftorder 的查看权限限制可访问的数据
                for (QFilter pf : AgentDataPermHelper
                        .getPermFilters(ENTITY_MFT_ORDER)) {
                    // Data-permission filters from AgentDataPermHelper are ANDed after the request
                    // filters, so they can only narrow the rows the request already selects.
                    orderFilter = orderFilter.and(pf);
                }

                // Aliased columns (orgNumber, wcName, planStartTime and so on) must match the
                // names passed to row.getString and getDate below. Unaliased columns are read back
                // by their full path, e.g. "treeentryentity.id" or "treeentryentity.baseqty".
                String orderSelectFields = FIELD_ORDER_ID
                        + "," + FIELD_ORDER_ORG
                        + ",org.number AS orgNumber,org.name AS orgName"
                        + "," + ENTRY_MFT_ORDER + ".id"
                        + "," + ENTRY_MFT_ORDER + ".workcenter"
                        + "," + ENTRY_MFT_ORDER + ".workcenter.number AS wcNumber"
                        + "," + ENTRY_MFT_ORDER + ".workcenter.name AS wcName"
                        + "," + FIELD_ORDER_ENTRY_MASTERID
                        + "," + FIELD_ORDER_ENTRY_MASTERID
                        + ".number AS matNumber"
                        + "," + FIELD_ORDER_ENTRY_MASTERID
                        + ".name AS matName"
                        + "," + FIELD_ORDER_ENTRY_PRODUCEDEPT
                        + "," + ENTRY_MFT_ORDER + ".producedept.number AS deptNumber"
                        + "," + ENTRY_MFT_ORDER + ".producedept.name AS deptName"
                        + "," + FIELD_ORDER_ENTRY_BASEQTY
                        + "," + FIELD_ORDER_ENTRY_QUAINWAQTY
                        + "," + FIELD_ORDER_ENTRY_UNQUAINWAQTY
                        + "," + FIELD_ORDER_ENTRY_SCRINWAQTY
                        + "," + FIELD_ORDER_ENTRY_QUALIFIEDQTY
                        + "," + FIELD_ORDER_ENTRY_SCRAPQTY
                        + "," + FIELD_ORDER_ENTRY_REWORKQTY
                        + "," + FIELD_ORDER_ENTRY_REPAIRQTY
                        // 计划/实际时间字段（用于按时开工率/按时完工率计算）
                        + "," + ENTRY_MFT_ORDER + ".planbegintime AS planStartTime"
                        + "," + ENTRY_MFT_ORDER + ".startworktime AS actualStartTime"
                        + "," + ENTRY_MFT_ORDER + ".endworktime AS actualEndTime"
                        + "," + ENTRY_MFT_ORDER + ".taskstatus AS taskStatus"
                        + "," + ENTRY_MFT_ORDER + ".planendtime AS planEndTime"
                        // 单位字段
                        + "," + ENTRY_MFT_ORDER + ".unit AS entryUnitId"
                        + "," + ENTRY_MFT_ORDER + ".baseunit AS entryBaseunitId";

                // 一次性读取到内存
                List<Map<String, Object>> orderDataList = new ArrayList<>(64);
                // Every row is copied into a plain map and the DataSet is closed in the finally
                // block, before the inbound and report queries run. Only one DataSet is open at a
                // time, and the rows can be walked twice.
                DataSet ds = QueryServiceHelper.queryDataSet(
                        this.getClass().getName() + "-pagedOrderBase",
                        ENTITY_MFT_ORDER, orderSelectFields, orderFilter.toArray(), null);
                try {
                    for (Row row : ds) {
                        // Each row is one order entry with its header fields repeated. orderId
                        // (the header) and entryId (the entry) are kept apart because quantities
                        // from other bills are matched by entry only.
                        Map<String, Object> item = new HashMap<>(20);
                        item.put("orderId", row.getLong(FIELD_ORDER_ID));
                        item.put("orgId", row.getString(FIELD_ORDER_ORG));
                        item.put("orgNumber", row.getString("orgNumber"));
                        item.put("orgName", row.getString("orgName"));
                        item.put("entryId", row.getLong(ENTRY_MFT_ORDER + ".id"));
                        item.put("wcId", row.getString(FIELD_ORDER_ENTRY_WC));
                        item.put("wcNumber", row.getString("wcNumber"));
                        item.put("wcName", row.getString("wcName"));
                        item.put("matId", row.getString(FIELD_ORDER_ENTRY_MASTERID));
                        // The material reference is read twice: as text for grouping and display,
                        // and as a Long (matLongId) that feeds the group's _materialId. That field
                        // is removed again before the groups leave this branch.
                        item.put("matLongId", row.getLong(FIELD_ORDER_ENTRY_MASTERID));
                        item.put("matNumber", row.getString("matNumber"));
                        item.put("matName", row.getString("matName"));
                        item.put("deptId", row.getString(FIELD_ORDER_ENTRY_PRODUCEDEPT));
                        item.put("deptNumber", row.getString("deptNumber"));
                        item.put("deptName", row.getString("deptName"));
                        item.put("baseQty", row.getBigDecimal(FIELD_ORDER_ENTRY_BASEQTY));
                        item.put("quainwaQty", row.getBigDecimal(FIELD_ORDER_ENTRY_QUAINWAQTY));
                        item.put("unquainwaQty", row.getBigDecimal(FIELD_ORDER_ENTRY_UNQUAINWAQTY));
                        item.put("scrinwaQty", row.getBigDecimal(FIELD_ORDER_ENTRY_SCRINWAQTY));
                        item.put("qualifiedQty", row.getBigDecimal(FIELD_ORDER_ENTRY_QUALIFIEDQTY));
                        item.put("scrapQty", row.getBigDecimal(FIELD_ORDER_ENTRY_SCRAPQTY));
                        item.put("reworkQty", row.getBigDecimal(FIELD_ORDER_ENTRY_REWORKQTY));
                        item.put("repairQty", row.getBigDecimal(FIELD_ORDER_ENTRY_REPAIRQTY));
                        // 计划/实际时间字段
                        item.put("planStartTime", row.getDate("planStartTime"));
                        item.put("actualStartTime", row.getDate("actualStartTime"));
                        item.put("actualEndTime", row.getDate("actualEndTime"));
                        item.put("taskStatus", row.getString("taskStatus"));
                        item.put("planEndTime", row.getDate("planEndTime"));
                        // 单位字段
                        item.put("entryUnitId", row.getLong("entryUnitId"));
                        // Unit and base-unit IDs reach the group as _unitId and _baseunitId and
                        // are stripped after aggregation. No unit conversion is applied to the
                        // summed quantities in this method.
                        item.put("entryBaseunitId", row.getLong("entryBaseunitId"));
                        orderDataList.add(item);
                    }
                } finally {
                    if (ds != null) {
                        ds.close();
                    }
                }

                // No matching entries means no groups, so the empty page is returned before the
                // inbound and report side queries.
                if (orderDataList.isEmpty()) {
                    return buildPagedEmptyResult(0);
                }

                // 步骤 1b: 收集订单ID及订单级物料/计划数量
                Set<Long> allOrderIds = new HashSet<>(orderDataList.size());
                // Order-level figures are collected here. The plan quantity sums across entries,
                // e.g. entries with baseQty 10 and 5 give 15 for the order. A null baseQty counts
                // as zero, and rows without an order ID are skipped.
                for (Map<String, Object> od : orderDataList) {
                    Long orderId = (Long) od.get("orderId");
                    if (orderId == null) continue;
                    allOrderIds.add(orderId);
                    orderMatIdMap.putIfAbsent(orderId, (String) od.get("matId"));
                    orderMatNumberMap.putIfAbsent(orderId, (String) od.get("matNumber"));
                    orderMatNameMap.putIfAbsent(orderId, (String) od.get("matName"));
                    Object baseObj = od.get("baseQty");
                    BigDecimal baseQty = (baseObj instanceof BigDecimal) ? (BigDecimal) baseObj : BigDecimal.ZERO;
                    orderPlanQtyMap.merge(orderId, baseQty, BigDecimal::add);
                }
                // The set removes duplicate order IDs that come from orders with several entries.
                // completedQtyMap is created empty here.
                orderIdList = new ArrayList<>(allOrderIds);
                completedQtyMap = new HashMap<>(orderIdList.size());
                // 收集所有分录ID
                Set<Long> allEntryIds = new HashSet<>(orderDataList.size());
                // Entry IDs are collected once, so the inbound-bill lookup and the order-report
                // lookup each run as a single IN query. Both lookups log and return partial maps
                // on failure, so affected entries then read as zero.
                for (Map<String, Object> od : orderDataList) {
                    Object eid = od.get("entryId");
                    if (eid instanceof Long) {
                        allEntryIds.add((Long) eid);
                    }
                }
                // 分录完工入库量：完工入库单（im_mdc_mftmanuinbill）按分录汇总 baseqty
                Map<Long, BigDecimal> inbillQtyByEntry = queryManuInbillQtyByEntry(allEntryIds, start, end);
                // 生产订单汇报单数据（按分录汇总）
                Map<String, Map<String, BigDecimal>> orderRptQtys =
                        queryOrderReportQtys(allEntryIds, start, end);
                // 遍历数据，按分组累加
                for (Map<String, Object> od : orderDataList) {
                    // This second pass over the same rows does the accumulation. It skips rows
                    // without an order ID exactly as the ID-collection pass did, so both passes
                    // see the same entries.
                    Long orderId = (Long) od.get("orderId");
                    if (orderId == null) continue;
                    String orderOrgId = getString(od, "orgId");
                    String wcId = getString(od, "wcId");
                    String deptId = getString(od, "deptId");
                    String matId = getString(od, "matId");
                    Object qbObj = od.get("baseQty");
                    BigDecimal baseQty = (qbObj instanceof BigDecimal) ? (BigDecimal) qbObj : BigDecimal.ZERO;
                    Long entryIdForQty = (Long) od.get("entryId");
                    // Here completed quantity comes only from inbound bills summed per entry
                    // within the date window. The entry's own quainwaqty is kept separately as
                    // qualified_inwa_qty, for the yield rate.
                    BigDecimal allCompletedQty = inbillQtyByEntry.getOrDefault(entryIdForQty, BigDecimal.ZERO);
                    Object qqObj = od.get("quainwaQty");
                    BigDecimal quainwaQty = (qqObj instanceof BigDecimal) ? (BigDecimal) qqObj : BigDecimal.ZERO;
                    // Report quantities are keyed by the entry ID as text. A null entry ID becomes
                    // "", which never matches, so that row adds zero to qualified, scrap, rework
                    // and repair.
                    String entryIdStr = (entryIdForQty != null) ? entryIdForQty.toString() : "";
                    // 订单汇报单的合格/报废/返工/返修（分录粒度）
                    Map<String, BigDecimal> rptQty = orderRptQtys.getOrDefault(entryIdStr, Collections.emptyMap());
                    BigDecimal qualifiedQtyBase = rptQty.getOrDefault("qualified", BigDecimal.ZERO);
                    BigDecimal scrapQtyBase = rptQty.getOrDefault("scrap", BigDecimal.ZERO);
                    BigDecimal reworkQtyBase = rptQty.getOrDefault("rework", BigDecimal.ZERO);
                    BigDecimal repairQtyBase = rptQty.getOrDefault("repair", BigDecimal.ZERO);
                    // 单位字段
                    Long materialId = (Long) od.get("matLongId");
                    Long unitId = (Long) od.get("entryUnitId");
                    Long baseunitId = (Long) od.get("entryBaseunitId");
                    // The key has four "|||"-separated slots: org, work center, department and
                    // material. Unselected or blank slots become "*". With the default
                    // org/department/productCode, org 1, work center 7, department 3 and material
                    // 9 give "1|||*|||3|||9".
                    String groupKey = buildDynamicGroupKey(groupDimensions, "byOrder", orderOrgId, wcId, deptId, matId);
                    // A group's descriptive fields come from the row that creates it. Later rows
                    // with the same key but different names or materials do not change them; for
                    // example, a group without productCode shows only its first material.
                    Map<String, Object> group = groupMap.computeIfAbsent(groupKey, k -> {
                        Map<String, Object> m = new LinkedHashMap<>(32);
                        m.put("org_id", orderOrgId != null ? orderOrgId : "");
                        m.put("org_number", getString(od, "orgNumber"));
                        m.put("org_name", getString(od, "orgName"));
                        m.put("wc_id", wcId != null ? wcId : "");
                        m.put("wc_number", getString(od, "wcNumber"));
                        m.put("wc_name", getString(od, "wcName"));
                        m.put("mat_id", matId != null ? matId : "");
                        m.put("mat_number", getString(od, "matNumber"));
                        m.put("mat_name", getString(od, "matName"));
                        m.put("dept_id", deptId != null ? deptId : "");
                        m.put("dept_number", getString(od, "deptNumber"));
                        m.put("dept_name", getString(od, "deptName"));
                        // By-order groups have no workshop, so the three ws fields hold the fixed
                        // string "0".
                        m.put("ws_id", "0");
                        m.put("ws_number", "0");
                        m.put("ws_name", "0");
                        m.put("plan_qty", BigDecimal.ZERO);
                        m.put("completed_qty", BigDecimal.ZERO);
                        m.put("wip_qty", BigDecimal.ZERO);
                        // qualified_qty, scrap_qty, rework_qty and repair_qty are not pre-seeded
                        // here. addGroupQty treats a missing key as zero, so those keys appear on
                        // the first add.
                        m.put("qu_u", BigDecimal.ZERO);
                        m.put("sc_u", BigDecimal.ZERO);
                        m.put("rw_u", BigDecimal.ZERO);
                        m.put("rp_u", BigDecimal.ZERO);
                        // 单位字段
                        m.put("_materialId", materialId);
                        m.put("_unitId", unitId);
                        m.put("_baseunitId", baseunitId);
                        // ====== 指标字段 ======
                        m.put("qualified_inwa_qty", BigDecimal.ZERO);  // 合格入库
                        // The underscore fields are internal counters. The merge step passes them
                        // through and computeRates consumes and deletes them, so they never reach
                        // the caller.
                        m.put("_onTimeStartCount", 0);                 // 按时开工分录数
                        m.put("_totalEntryCount", 0);                  // 总分录数
                        m.put("_onTimeFinishQty", BigDecimal.ZERO);    // 按时完成数量
                        m.put("_totalReportQty", BigDecimal.ZERO);     // 总数量（按计划数量累计）
                        // _entryIds and _entryPlanEndMap collect every entry in the group. The
                        // merge step turns the set into the entryIds list, and both feed
                        // enrichOnTimeFinishByQuantity.
                        m.put("_entryIds", new HashSet<Long>());       // 分组内分录ID集合
                        m.put("_entryPlanEndMap", new HashMap<Long, Date>()); // 分录ID→计划完工时间（用于按时完工率数量口径）
                        return m;
                    });
                    // 记录分录ID
                    Long entryIdVal = (Long) od.get("entryId");
                    // An entry with a null plan end time is still recorded, with a null value, and
                    // enrichOnTimeFinishByQuantity then credits no inbound quantity to it. Entries
                    // without an ID are left out of both collections.
                    if (entryIdVal != null) {
                        ((Set<Long>) group.get("_entryIds")).add(entryIdVal);
                        Date peTimeForMap = (Date) od.get("planEndTime");
                        ((Map<Long, Date>) group.get("_entryPlanEndMap")).put(entryIdVal, peTimeForMap);
                    }
                    // Quantities are summed unrounded here. They are rounded to two places only
                    // once per group, in the merge step.
                    addGroupQty(group, "plan_qty", baseQty);
                    // 完工入库：完工入库单分录汇总数量
                    addGroupQty(group, "completed_qty", allCompletedQty);
                    addGroupQty(group, "qualified_inwa_qty", quainwaQty);
                    // WIP is clamped per entry before summing. Entries with plan 10/completed 12
                    // and plan 10/completed 4 add 0 and 6, giving a group WIP of 6 rather than
                    // plan 20 minus completed 16 = 4.
                    BigDecimal entryWip = baseQty.subtract(allCompletedQty);
                    if (entryWip.compareTo(BigDecimal.ZERO) > 0) {
                        addGroupQty(group, "wip_qty", entryWip);
                    }
                    // 直接使用订单汇报单的值（已在分录级别汇总）
                    addGroupQty(group, "qualified_qty", qualifiedQtyBase);
                    addGroupQty(group, "scrap_qty", scrapQtyBase);
                    addGroupQty(group, "rework_qty", reworkQtyBase);
                    addGroupQty(group, "repair_qty", repairQtyBase);
                    // ====== 指标计算（复用已有时间字段） ======
                    Date psTime = (Date) od.get("planStartTime");
                    Date peTime = (Date) od.get("planEndTime");
                    Date asTime = (Date) od.get("actualStartTime");
                    Date aeTime = (Date) od.get("actualEndTime");
                    // The entry count and plan total below are the denominators of the on-time
                    // start rate and the default on-time finish rate. They grow for every entry,
                    // even when its time fields are missing.
                    String entryTaskStatus = (String) od.get("taskStatus");
                    // 累计总分录数
                    group.put("_totalEntryCount", ((int) group.get("_totalEntryCount")) + 1);
                    // 累计总数量
                    group.put("_totalReportQty", ((BigDecimal) group.get("_totalReportQty")).add(nvl(baseQty)));
                    // 按时开工率：实际开始时间 ≤ 计划开始时间
                    if (asTime != null && psTime != null && !asTime.after(psTime)) {
                        // An entry counts as started on time only when both times exist and the
                        // actual start is not after the plan start. Equal times count; a missing
                        // time does not.
                        group.put("_onTimeStartCount", ((int) group.get("_onTimeStartCount")) + 1);
                    }
                    // 按时完工率分子：实际完成时间 ≤ 计划结束时间，或任务状态为 C 且有计划结束时间
                    if (aeTime != null && peTime != null && !aeTime.after(peTime)) {
                        // The default on-time-finish numerator adds the entry's plan quantity when
                        // the actual end is not after the plan end. Failing that, it also adds it
                        // when taskStatus is "C" and a plan end exists. Because of the else-if, an
                        // entry meeting both conditions is credited once.
                        group.put("_onTimeFinishQty", ((BigDecimal) group.get("_onTimeFinishQty")).add(nvl(baseQty)));
                    } else if ("C".equals(entryTaskStatus) && peTime != null) {
                        group.put("_onTimeFinishQty", ((BigDecimal) group.get("_onTimeFinishQty")).add(nvl(baseQty)));
                    }
                }

                // 清理内部字段（不暴露给前端）
                for (Map<String, Object> group : groupMap.values()) {
                    // The unit and material IDs are stripped here, so the by-order groups leave
                    // this branch without them.
                    group.remove("_materialId");
                    group.remove("_unitId");
                    group.remove("_baseunitId");
                }
            } else {
                // ===== 按工艺路线（byProcess）：以 sfc_manftech 为主表 =====
                List<Map<String, Object>> techDataList = queryProcessTechDirect(orgIds, start, end,
                        workCenterIds, workshopIds, deptIds);
                // By-process rows come from routes, one row per operation, filtered by the route's
                // plan finish time and by org, production workshop, work center and operation
                // workshop. No rows means an empty page.
                if (techDataList.isEmpty()) return buildPagedEmptyResult(0);

                // 先收集所有工单分录ID，再统一查汇报单（按 mftentryseq.id + oprno 匹配）
                Map<String, String[]> wcCacheP = new HashMap<>(16);
                // wcCacheP lives for this call only. Each distinct work-center ID costs one
                // loadSingle, and blank or "0" IDs resolve to empty strings without a lookup. The
                // entry ID set bounds the report-bill query below.
                Set<Long> techEntryIds = new HashSet<>();
                for (Map<String, Object> t : techDataList) {
                    Object eid = t.get("mftEntryId");
                    if (eid instanceof Long) techEntryIds.add((Long) eid);
                }
                // 批量查汇报单（完工 + 合格 + 报废 + 返工 + 返修，按 key=mftEntryId_oprNo 汇总）
                Map<String, Map<String, BigDecimal>> processReportAllQtys =
                        queryProcessReportAllQtys(start, end, techEntryIds, techDataList);
                // Report quantities are summed per "mftEntryId_oprNo", and the same key is rebuilt
                // from each tech row further down. An operation without a matching report gets an
                // empty map and contributes zeros.
                for (Map<String, Object> tech : techDataList) {
                    String orgTechId = getString(tech, "orgId");
                    String wcId = getString(tech, "wcId");
                    String wsId = getString(tech, "wsId");
                    String matId = getString(tech, "matId");
                    String oprDesc = getString(tech, "oprDesc");
                    String oprNo = getString(tech, "oprSeq");
                    String oprCode = getString(tech, "oprCode");
                    String oprName = getString(tech, "oprName");
                    // The route query selects only the work-center ID, so the number and name are
                    // loaded from mpdm_workcentre through the per-call cache.
                    String[] wcInfo = resolveBaseDataNames("mpdm_workcentre", wcId, wcCacheP);
                    String wcNumber = wcInfo[0];
                    String wcName = wcInfo[1];
                    String wsNumber = getString(tech, "wsNumber");
                    String wsName = getString(tech, "wsName");
                    String matNumber = getString(tech, "matNumber");
                    String matName = getString(tech, "matName");

                    // The by-process key puts the workshop ID in the third slot, and the operation
                    // code is always appended. Rows of different operations never merge, even when
                    // no process dimension was chosen.
                    String groupKey = buildDynamicGroupKey(groupDimensions, "byProcess", orgTechId, wcId, wsId, matId);
                    // 不同工序的 groupKey 必须不同，避免不同工序数据被累加在一起
                    groupKey = groupKey + "_" + (oprCode != null ? oprCode : "");
                    // 支持按工序描述分组
                    if (groupDimensions.contains("processDesc")) {
                        // With processDesc selected, the description is appended too, e.g.
                        // "1|||*|||5|||*_OP10_Cut". Without it, rows with the same code but
                        // different descriptions share a group that shows the first description.
                        groupKey = groupKey + "_" + (oprDesc != null ? oprDesc : "");
                    }
                    Map<String, Object> group = groupMap.computeIfAbsent(groupKey, k -> {
                        Map<String, Object> m = new LinkedHashMap<>(22);
                        m.put("org_id", orgTechId != null ? orgTechId : "");
                        m.put("org_number", getString(tech, "orgNumber"));
                        m.put("org_name", getString(tech, "orgName"));
                        // wc_id, mat_id and ws_id are stored as read and may be null, whereas the
                        // by-order branch replaces null IDs with "". getString in the sort turns
                        // null back into "".
                        m.put("wc_id", wcId);
                        m.put("mat_id", matId);
                        m.put("wc_number", wcNumber);
                        m.put("wc_name", wcName);
                        m.put("mat_number", matNumber);
                        m.put("mat_name", matName);
                        m.put("ws_id", wsId);
                        m.put("ws_number", wsNumber);
                        m.put("ws_name", wsName);
                        m.put("opr_desc", oprDesc != null ? oprDesc : "");
                        m.put("opr_no", oprNo != null ? oprNo : "");
                        m.put("opr_code", oprCode != null ? oprCode : "");
                        m.put("opr_name", oprName != null ? oprName : "");
                        m.put("plan_qty", BigDecimal.ZERO);
                        m.put("completed_qty", BigDecimal.ZERO);
                        m.put("wip_qty", BigDecimal.ZERO);
                        m.put("qualified_qty", BigDecimal.ZERO);
                        m.put("scrap_qty", BigDecimal.ZERO);
                        m.put("rework_qty", BigDecimal.ZERO);
                        m.put("repair_qty", BigDecimal.ZERO);
                        // ====== 指标字段 ======
                        m.put("qualified_inwa_qty", BigDecimal.ZERO);
                        m.put("_onTimeStartCount", 0);
                        m.put("_totalEntryCount", 0);
                        m.put("_onTimeFinishQty", BigDecimal.ZERO);
                        m.put("_totalReportQty", BigDecimal.ZERO);
                        m.put("_entryIds", new HashSet<Long>());
                        m.put("_entryPlanEndMap", new HashMap<Long, Date>());
                        return m;
                    });
                    // 工序计划数量
                    Object entryPlanObj = tech.get("planQty");
                    // A missing or non-BigDecimal plan quantity counts as zero. The row still adds
                    // to the entry count and can still add reported quantity to the on-time
                    // numerator.
                    BigDecimal entryPlanQty = (entryPlanObj instanceof BigDecimal) ? (BigDecimal) entryPlanObj : BigDecimal.ZERO;
                    // 完工数量 = 汇报单中该工序的完工基本数量（completbaseqty）
                    Object mftEntryIdObj = tech.get("mftEntryId");
                    // A null entry ID or operation number becomes "", giving keys such as "_10"
                    // that match no report rows. That row's report-based quantities then stay
                    // zero.
                    String rptKey = (mftEntryIdObj != null ? mftEntryIdObj.toString() : "") + "_" + (oprNo != null ? oprNo : "");
                    Map<String, BigDecimal> rptQtyP = processReportAllQtys.getOrDefault(rptKey, Collections.emptyMap());
                    BigDecimal completedFromRpt = rptQtyP.getOrDefault("completed", BigDecimal.ZERO);
                    BigDecimal qualifiedFromRpt = rptQtyP.getOrDefault("qualified", BigDecimal.ZERO);
                    BigDecimal scrapFromRpt = rptQtyP.getOrDefault("scrap", BigDecimal.ZERO);
                    BigDecimal reworkFromRpt = rptQtyP.getOrDefault("rework", BigDecimal.ZERO);
                    BigDecimal repairFromRpt = rptQtyP.getOrDefault("repair", BigDecimal.ZERO);
                    addGroupQty(group, "plan_qty", entryPlanQty);
                    addGroupQty(group, "completed_qty", completedFromRpt);
                    // 合格入库：使用 tech 中已读取的 qualifiedQty（oprtotalqualifiedbaseqty）
                    Object qualInwaObj = tech.get("qualifiedQty");
                    // qualified_inwa_qty takes the route's cumulative qualified quantity, not an
                    // inbound figure. In this mode yieldRate is therefore the route's qualified
                    // quantity over the summed operation plan quantity.
                    addGroupQty(group, "qualified_inwa_qty", (qualInwaObj instanceof BigDecimal) ? (BigDecimal) qualInwaObj : BigDecimal.ZERO);
                    // As in the by-order path, WIP is clamped at zero per operation before being
                    // added: plan 100 with completed 120 adds nothing.
                    BigDecimal entryWip = entryPlanQty.subtract(completedFromRpt);
                    if (entryWip.compareTo(BigDecimal.ZERO) > 0) addGroupQty(group, "wip_qty", entryWip);
                    // 合格/报废/返工/返修：来自工序汇报单
                    addGroupQty(group, "qualified_qty", qualifiedFromRpt);
                    addGroupQty(group, "scrap_qty", scrapFromRpt);
                    addGroupQty(group, "rework_qty", reworkFromRpt);
                    addGroupQty(group, "repair_qty", repairFromRpt);
                    // ====== 指标计算 ======
                    Date psTime = (Date) tech.get("planStartTime");
                    Date peTime = (Date) tech.get("planEndTime");
                    Date asTime = (Date) tech.get("actualStartTime");
                    // The default on-time-finish denominator below sums operation plan quantities,
                    // while its numerator sums cumulative reported quantities. The two sides come
                    // from different fields.
                    Date aeTime = (Date) tech.get("actualEndTime");
                    // 累计总工序数
                    group.put("_totalEntryCount", ((int) group.get("_totalEntryCount")) + 1);
                    // 累计总数量（用工序计划数量）
                    group.put("_totalReportQty", ((BigDecimal) group.get("_totalReportQty")).add(entryPlanQty));
                    // 按时开工率：实际开始时间 ≤ 计划开始时间
                    if (asTime != null && psTime != null && !asTime.after(psTime)) {
                        group.put("_onTimeStartCount", ((int) group.get("_onTimeStartCount")) + 1);
                    }
                    // 按时完工：实际完成时间 ≤ 计划完成时间（只看时间，不看状态）
                    // 按时完成数量 = 工序累计汇报基本数量（oprtotalreportbaseqty）
                    Object entryReportObj = tech.get("reportbaseqty");
                    BigDecimal entryReportQtyCum = (entryReportObj instanceof BigDecimal) ? (BigDecimal) entryReportObj : BigDecimal.ZERO;
                    // Unlike the by-order branch, there is no task-status fallback. An operation
                    // is credited only when both times exist and the actual completion is not
                    // after the plan finish.
                    if (aeTime != null && peTime != null && !aeTime.after(peTime)) {
                        group.put("_onTimeFinishQty", ((BigDecimal) group.get("_onTimeFinishQty")).add(entryReportQtyCum));
                    }
                    // Only the manufacturing entry ID is collected, so an operation group's
                    // entryIds list holds order-entry IDs. Those, with the entries' plan end times,
                    // are what the inbound lookup in enrichOnTimeFinishByQuantity matches on.
                    if (mftEntryIdObj instanceof Long) {
                        ((Set<Long>) group.get("_entryIds")).add((Long) mftEntryIdObj);
                        ((Map<Long, Date>) group.get("_entryPlanEndMap")).put((Long) mftEntryIdObj, (Date) tech.get("entryPlanEndTime"));
                    }
                }
            }

            // ===== 步骤 2: 排序 =====
            List<Map.Entry<String, Map<String, Object>>> sortedEntries = new ArrayList<>(groupMap.entrySet());
            // Only selected dimensions are compared, in the fixed order org, work center,
            // department or workshop, material, process description. IDs compare as strings, so
            // "10" sorts before "9". Fully equal groups keep insertion order because List.sort is
            // stable.
            sortedEntries.sort((a, b) -> {
                Map<String, Object> ga = a.getValue();
                Map<String, Object> gb = b.getValue();
                if (groupDimensions.contains("org")) {
                    int cmp = getString(ga, "org_id").compareTo(getString(gb, "org_id"));
                    if (cmp != 0) return cmp;
                }
                if (groupDimensions.contains("workCenter")) {
                    int cmp = getString(ga, "wc_id").compareTo(getString(gb, "wc_id"));
                    if (cmp != 0) return cmp;
                }
                if (isByOrder) {
                    if (groupDimensions.contains("department")) {
                        int cmp = getString(ga, "dept_id").compareTo(getString(gb, "dept_id"));
                        if (cmp != 0) return cmp;
                    }
                } else {
                    if (groupDimensions.contains("workshop")) {
                        int cmp = getString(ga, "ws_id").compareTo(getString(gb, "ws_id"));
                        if (cmp != 0) return cmp;
                    }
                }
                if (isByOrder && groupDimensions.contains("productCode")) {
                    int cmp = getString(ga, "mat_id").compareTo(getString(gb, "mat_id"));
                    if (cmp != 0) return cmp;
                }
                // 工艺路线按方法：按工序描述排序
                if (!isByOrder && groupDimensions.contains("processDesc")) {
                    int cmp = getString(ga, "opr_desc").compareTo(getString(gb, "opr_desc"));
                    if (cmp != 0) return cmp;
                }
                return 0;
            });

            // ===== 步骤 3: 分页 =====
            int total = sortedEntries.size();
            // Paging slices the sorted list: with total 45 and pageSize 20, page 3 covers indices
            // 40 to 44. With total 40, page 3 or any later page gives an empty list with total 40.
            int fromIndex = (pn - 1) * ps;
            int toIndex = Math.min(fromIndex + ps, total);

            List<Map<String, Object>> pageGroups = new ArrayList<>(Math.max(toIndex - fromIndex, 0));
            for (int i = fromIndex; i < toIndex; i++) {
                Map<String, Object> g = sortedEntries.get(i).getValue();
                // total_cnt is written into the group map itself as a BigDecimal. The merge
                // methods build new maps and copy only the fields they name.
                g.put("total_cnt", new BigDecimal(total));
                pageGroups.add(g);
            }

            // 分组→订单ID列表
            Map<String, List<Long>> groupOrderIds = new HashMap<>(groupOrderIdSets.size());
            // The sets are copied to lists, and buildOrderGroupCount then counts how many groups
            // each order ID appears in. Both results are passed only to the by-process merge.
            for (Map.Entry<String, Set<Long>> e : groupOrderIdSets.entrySet()) {
                groupOrderIds.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            Map<Long, Integer> orderGroupCount = buildOrderGroupCount(groupOrderIds);

            // ===== 步骤 4: 构建当页结果 =====
            List<Map<String, Object>> resultList;
            if (isByOrder) {
                // Merging turns internal group maps into output rows with display names and
                // two-place quantities. It passes along the underscore counters and entry data
                // that computeRates and the by-quantity step still need.
                resultList = mergeByOrderPagedResult(pageGroups);
            } else {
                resultList = mergeByProcessPagedResult(pageGroups, groupOrderIds, completedQtyMap, orderPlanQtyMap, orderGroupCount);
            }

            // ===== 步骤 4b: 按时完工率（数量口径） =====
            if ("byQuantity".equals(intentOnTimeFinish)) {
                // This must run before computeRates, which reads _onTimeFinishByQty and deletes
                // _entryPlanEndMap. Reversing the two calls leaves the by-quantity rate at 0.00%.
                enrichOnTimeFinishByQuantity(resultList);
            }

            // ===== 步骤 5: 计算比率 =====
            if (isByOrder) {
                // The flag chooses the rework-rate denominator: plan quantity for by-order rows,
                // or qualified+scrap+rework+repair for by-process rows.
                computeRates(resultList, true, intentOnTimeFinish);
            } else {
                computeRates(resultList, false, intentOnTimeFinish);
            }

            // ===== 步骤 6: 封装响应 =====
            Map<String, Object> response = new LinkedHashMap<>(8);
            // The page carries data, total (the group count across all pages), pageNo and
            // pageSize. No success key is added, unlike the permission-denied map.
            response.put("data", resultList);
            response.put("total", total);
            response.put("pageNo", pn);
            response.put("pageSize", ps);
            return response;

        } catch (Exception e) {
            // The exception is logged and an empty page with total 0 is returned, which a caller
            // cannot tell apart from a range with no data.
            logger.error("queryPaged 查询异常: " + e.getMessage(), e);
            return buildPagedEmptyResult(0);
        }
    }

    /**
     * 图表聚合查询：按默认维度返回全部分组（不分页），供前端图表使用
     *
     * @param params 筛选参数（同 queryPaged）
     * @return 分组结果列表
     */
    @Override
    public List<Map<String, Object>> queryChartAggregation(Map<String, Object> params) {
        // ===== 权限校验 =====
        final String entityNum = "pom_ppanalysisagent";
        // Same two-item gate as queryPaged. Both lookups run even when the first permission is
        // already granted.
        String permId1 = getPermItemId("production-report-production");
        String permId2 = getPermItemId("production-report-daily");
        boolean hasPerm = hasOperationPermission(RequestContext.get().getCurrUserId(), entityNum, permId1)
               || hasOperationPermission(RequestContext.get().getCurrUserId(), entityNum, permId2);
        // The denial is wrapped as a one-element list. Callers must check the first element for
        // success=false rather than treat it as a chart group.
        if (!hasPerm) {
            Map<String, Object> errResult = new HashMap<>();
            errResult.put("success", false);
            errResult.put("error", ResManager.loadKDString("无“生产管理”应用下的“生产进度分析智能体”“生产月报”或“生产日报”权限，请联系管理员。", "PpAnalysisAgentPerm_6", "mmc-pom-mservice"));
            List<Map<String, Object>> errList = new ArrayList<>();
            errList.add(errResult);
            return errList;
        }

        // ===== 提取参数 =====
        String startDate = getStringParam(params, "dateFrom");
        String endDate = getStringParam(params, "dateTo");
        String calcMode = AgentParamHelper.resolveCalcMode(params);
        String intentOnTimeFinish = AgentParamHelper.resolveIntentOnTimeFinish(params);
        // Filters behave as in queryPaged: each is null when absent or unusable, and explicit
        // empties are rejected below.
        Set<Long> orgIds = getLongSetParam(params, "orgId");
        Set<Long> workCenterIds = getLongSetParam(params, "workCenterId");
        Set<Long> deptIds = getLongSetParam(params, "deptId");
        Set<Long> workshopIds = getLongSetParam(params, "workshopId");

        // groupDimensions 使用默认配置（org + 按方法对应维度）
        List<String> groupDimensions = new ArrayList<>();
        // Chart grouping ignores any caller groupDimensions: by-order, which is every mode except
        // byProcess, groups by org and department, by-process by org and workshop. By-process keys
        // still get the operation code appended below.
        if (!"byProcess".equalsIgnoreCase(calcMode)) {
            Collections.addAll(groupDimensions, "org", "department");
        } else {
            Collections.addAll(groupDimensions, "org", "workshop");
        }

        // ===== 日期必填校验 =====
        if (startDate == null || startDate.trim().isEmpty() || endDate == null || endDate.trim().isEmpty()) {
            // Missing dates return an empty list rather than a paged structure.
            return new ArrayList<>(0);
        }

        // ===== 显式空时直接返回 =====
        if (isFilterExplicitlyEmpty(params, "orgId", orgIds))         return new ArrayList<>(0);
        // As in queryPaged, any filter key present with no usable IDs returns an empty list
        // instead of querying everything.
        if (isFilterExplicitlyEmpty(params, "workCenterId", workCenterIds)) return new ArrayList<>(0);
        if (isFilterExplicitlyEmpty(params, "deptId", deptIds))         return new ArrayList<>(0);
        if (isFilterExplicitlyEmpty(params, "workshopId", workshopIds))   return new ArrayList<>(0);

        try {
            Date start = parseDate(startDate.trim());
            Date end = parseDateEnd(endDate.trim());
            // Same strict date parsing as the paged query; an unparseable value or a reversed
            // range returns an empty list.
            if (start == null || end == null || start.after(end)) return new ArrayList<>(0);

            // The path choice mirrors queryPaged: anything except a case-insensitive "byProcess"
            // runs by order.
            boolean isByOrder = !"byProcess".equalsIgnoreCase(calcMode);

            // The by-order chart aggregates straight from the DataSet rows. No inbound-bill or
            // report-bill query follows, so every quantity comes from the order entry's own
            // fields.
            if (isByOrder) {
                // ===== 按工单：直接查 pom_mftorder 并按分组累加 =====
                QFilter orderFilter = new QFilter(FIELD_ORDER_STATUS, "=", "C");
                // Same status, entry plan-end window, optional filters and data-permission filters
                // as the paged by-order query.
                orderFilter = orderFilter.and(FIELD_ORDER_PLANENDTIME, ">=", start)
                        .and(FIELD_ORDER_PLANENDTIME, "<=", end);
                if (orgIds != null && !orgIds.isEmpty())
                    orderFilter = orderFilter.and(FIELD_ORDER_ORG, "in", orgIds);
                if (deptIds != null && !deptIds.isEmpty())
                    orderFilter = orderFilter.and(ENTRY_MFT_ORDER + ".producedept", "in", deptIds);
                if (workCenterIds != null && !workCenterIds.isEmpty())
                    orderFilter = orderFilter.and(ENTRY_MFT_ORDER + ".workcenter", "in", workCenterIds);
                // 数据权限过滤：根据用户对 pom_mftorder 的查看权限限制可访问的数据
                for (QFilter pf : AgentDataPermHelper
                        .getPermFilters(ENTITY_MFT_ORDER)) {
                    orderFilter = orderFilter.and(pf);
                }

                // Every column is aliased so rows can be read by short names. unquainwaqty and
                // scrinwaqty are selected because completed quantity is derived from them below,
                // and taskStatus is not selected.
                String orderSelectFields = FIELD_ORDER_ID + "," + ENTRY_MFT_ORDER + ".id AS entryId"
                        + "," + FIELD_ORDER_ORG + " AS orgId,org.number AS orgNumber,org.name AS orgName"
                        + "," + ENTRY_MFT_ORDER + ".producedept AS deptId," + ENTRY_MFT_ORDER + ".producedept.number AS deptNumber," + ENTRY_MFT_ORDER + ".producedept.name AS deptName"
                        + "," + ENTRY_MFT_ORDER + ".workcenter AS wcId," + ENTRY_MFT_ORDER + ".workcenter.number AS wcNumber," + ENTRY_MFT_ORDER + ".workcenter.name AS wcName"
                        + "," + FIELD_ORDER_ENTRY_MASTERID + " AS matId," + ENTRY_MFT_ORDER + ".materielmasterid.number AS matNumber," + ENTRY_MFT_ORDER + ".materielmasterid.name AS matName"
                        + "," + FIELD_ORDER_ENTRY_BASEQTY + " AS baseQty"
                        + "," + FIELD_ORDER_ENTRY_QUAINWAQTY + " AS quainwaQty"
                        + "," + FIELD_ORDER_ENTRY_UNQUAINWAQTY + " AS unquainwaQty"
                        + "," + FIELD_ORDER_ENTRY_SCRINWAQTY + " AS scrinwaQty"
                        + "," + FIELD_ORDER_ENTRY_QUALIFIEDQTY + " AS qualifiedQty"
                        + "," + FIELD_ORDER_ENTRY_SCRAPQTY + " AS scrapQty"
                        + "," + FIELD_ORDER_ENTRY_REWORKQTY + " AS reworkQty"
                        + "," + FIELD_ORDER_ENTRY_REPAIRQTY + " AS repairQty"
                        + "," + ENTRY_MFT_ORDER + ".planbegintime AS planStartTime"
                        + "," + ENTRY_MFT_ORDER + ".startworktime AS actualStartTime"
                        + "," + ENTRY_MFT_ORDER + ".endworktime AS actualEndTime"
                        + "," + ENTRY_MFT_ORDER + ".planendtime AS planEndTime";

                // 逐行读取并分组
                Map<String, Map<String, Object>> byOrderGroupMap = new LinkedHashMap<>(64);
                // Unlike the paged query, rows are grouped while the DataSet is read and nothing
                // is copied. The finally block closes it whether grouping completes or throws.
                DataSet ds = QueryServiceHelper.queryDataSet(
                        this.getClass().getName() + "-chartOrderDirect",
                        ENTITY_MFT_ORDER, orderSelectFields, orderFilter.toArray(), null);
                try {
                    for (Row row : ds) {
                        String rowOrgId = row.getString("orgId");
                        String rowWcId = row.getString("wcId");
                        String rowDeptId = row.getString("deptId");
                        // The material slot gets "", and the chart dimensions never include
                        // productCode, so that slot is always "*".
                        String groupKey = buildDynamicGroupKey(groupDimensions, "byOrder",
                                rowOrgId, rowWcId, rowDeptId, "");
                        // Names stored on a group come from the row that creates it. A department
                        // group spanning several materials or work centers shows only the first
                        // one read.
                        Map<String, Object> group = byOrderGroupMap.computeIfAbsent(groupKey, k -> {
                            Map<String, Object> m = new LinkedHashMap<>(18);
                            m.put("org_id", rowOrgId != null ? rowOrgId : "");
                            m.put("org_number", row.getString("orgNumber"));
                            m.put("org_name", row.getString("orgName"));
                            m.put("wc_id", rowWcId != null ? rowWcId : "");
                            m.put("wc_number", row.getString("wcNumber"));
                            m.put("wc_name", row.getString("wcName"));
                            m.put("dept_id", rowDeptId != null ? rowDeptId : "");
                            m.put("dept_number", row.getString("deptNumber"));
                            m.put("dept_name", row.getString("deptName"));
                            m.put("ws_id", "0");
                            m.put("ws_number", "0");
                            m.put("ws_name", "0");
                            m.put("mat_id", row.getString("matId"));
                            m.put("mat_number", row.getString("matNumber"));
                            m.put("mat_name", row.getString("matName"));
                            m.put("planQty", BigDecimal.ZERO);
                            m.put("completedQty", BigDecimal.ZERO);
                            m.put("wipQty", BigDecimal.ZERO);
                            m.put("qualifiedQty", BigDecimal.ZERO);
                            m.put("scrapQty", BigDecimal.ZERO);
                            m.put("reworkQty", BigDecimal.ZERO);
                            m.put("repairQty", BigDecimal.ZERO);
                            m.put("qualifiedInwaQty", BigDecimal.ZERO);
                            m.put("_onTimeStartCount", 0);
                            m.put("_totalEntryCount", 0);
                            m.put("_onTimeFinishQty", BigDecimal.ZERO);
                            m.put("_totalReportQty", BigDecimal.ZERO);
                            m.put("entryIds", new ArrayList<Long>());
                            m.put("_entryPlanEndMap", new HashMap<Long, Date>());
                            return m;
                        });
                        // 按行直接累加
                        BigDecimal chartBaseVal = nvl(row.getBigDecimal("baseQty"));
                        BigDecimal chartQuainwaVal = nvl(row.getBigDecimal("quainwaQty"));
                        // 完工入库 = 合格入库 + 不合格入库 + 报废入库
                        BigDecimal chartAllCompleted = chartQuainwaVal
                                .add(nvl(row.getBigDecimal("unquainwaQty")))
                                .add(nvl(row.getBigDecimal("scrinwaQty")));
                        // Completed quantity here is the sum of three inbound fields: quainwa 50,
                        // unquainwa 3 and scrinwa 2 give 55. With a plan of 60, that entry adds 5
                        // to WIP.
                        addGroupQty(group, "planQty", chartBaseVal);
                        addGroupQty(group, "completedQty", chartAllCompleted);
                        addGroupQty(group, "qualifiedInwaQty", chartQuainwaVal);
                        addGroupQty(group, "qualifiedQty", nvl(row.getBigDecimal("qualifiedQty")));
                        addGroupQty(group, "scrapQty", nvl(row.getBigDecimal("scrapQty")));
                        addGroupQty(group, "reworkQty", nvl(row.getBigDecimal("reworkQty")));
                        addGroupQty(group, "repairQty", nvl(row.getBigDecimal("repairQty")));
                        // WIP is clamped per entry as in the other paths, so over-completed
                        // entries add nothing instead of reducing the group's WIP.
                        BigDecimal entryWip = chartBaseVal.subtract(chartAllCompleted);
                        if (entryWip.compareTo(BigDecimal.ZERO) > 0) {
                            addGroupQty(group, "wipQty", entryWip);
                        }
                        // ====== 指标累计 ======
                        Date chartPsTime = row.getDate("planStartTime");
                        Date chartPeTime = row.getDate("planEndTime");
                        Date chartAsTime = row.getDate("actualStartTime");
                        Date chartAeTime = row.getDate("actualEndTime");
                        // The entry count and plan total are the denominators for on-time start
                        // and default on-time finish, updated for every row.
                        group.put("_totalEntryCount", ((int) group.get("_totalEntryCount")) + 1);
                        group.put("_totalReportQty", ((BigDecimal) group.get("_totalReportQty")).add(chartBaseVal));
                        if (chartAsTime != null && chartPsTime != null && !chartAsTime.after(chartPsTime)) {
                            group.put("_onTimeStartCount", ((int) group.get("_onTimeStartCount")) + 1);
                        }
                        // Only the time comparison credits on-time finish here. taskStatus is not
                        // selected, so there is no status fallback as in the paged by-order path.
                        if (chartAeTime != null && chartPeTime != null && !chartAeTime.after(chartPeTime)) {
                            group.put("_onTimeFinishQty", ((BigDecimal) group.get("_onTimeFinishQty")).add(chartBaseVal));
                        }
                        // 分录ID与计划完工时间（按时完工率数量口径使用）
                        Long chartEntryId = row.getLong("entryId");
                        if (chartEntryId != null) {
                            ((List<Long>) group.get("entryIds")).add(chartEntryId);
                            ((Map<Long, Date>) group.get("_entryPlanEndMap")).put(chartEntryId, chartPeTime);
                        }

                    }
                } finally {
                    if (ds != null) ds.close();
                }

                // 工单按方法：数量直接使用，不需要均摊
                List<Map<String, Object>> groups = new ArrayList<>(byOrderGroupMap.values());
                // Plan, completed and WIP are rounded to two places HALF_UP before computeRates
                // runs, so the rates use the rounded figures.
                for (Map<String, Object> g : groups) {
                    Object pObj = g.get("planQty");
                    BigDecimal planQty = (pObj instanceof BigDecimal) ? (BigDecimal) pObj : BigDecimal.ZERO;
                    Object cObj = g.get("completedQty");
                    BigDecimal completedQty = (cObj instanceof BigDecimal) ? (BigDecimal) cObj : BigDecimal.ZERO;
                    Object wObj = g.get("wipQty");
                    BigDecimal wipQty = (wObj instanceof BigDecimal) ? (BigDecimal) wObj : BigDecimal.ZERO;
                    g.put("planQty", planQty.setScale(2, RoundingMode.HALF_UP));
                    g.put("completedQty", completedQty.setScale(2, RoundingMode.HALF_UP));
                    g.put("wipQty", wipQty.setScale(2, RoundingMode.HALF_UP));
                    // The camelCase display keys are added next to the snake_case fields, which
                    // stay in the returned maps.
                    g.put("org", getString(g, "org_name"));
                    g.put("orgNum", getString(g, "org_number"));
                    g.put("workCenter", getString(g, "wc_name"));
                    g.put("workCenterNum", getString(g, "wc_number"));
                    g.put("dept", getString(g, "dept_name"));
                    g.put("deptNum", getString(g, "dept_number"));
                    g.put("workshop", "");
                    g.put("workshopNum", "");
                    g.put("material", getString(g, "mat_name"));
                    g.put("materialNum", getString(g, "mat_number"));
                }
                // ===== 按时完工率（数量口径） =====
                if ("byQuantity".equals(intentOnTimeFinish)) {
                    enrichOnTimeFinishByQuantity(groups);
                }
                // true selects plan quantity as the rework-rate denominator. computeRates also
                // deletes the internal counters from each group.
                computeRates(groups, true, intentOnTimeFinish);
                return groups;

            } else {
                // ===== 按工艺路线 =====
                List<Map<String, Object>> techDataList = queryProcessTechDirect(orgIds, start, end, workCenterIds, workshopIds, deptIds);

                // By-process chart groups use the route's cumulative quantities directly, with no
                // report-bill lookup. The map is sized to the number of operation rows, which is
                // an upper bound on the number of groups.
                Map<String, Map<String, Object>> groupMap = new LinkedHashMap<>(techDataList.size());
                for (Map<String, Object> tech : techDataList) {
                    String techOrgId = getString(tech, "orgId");
                    String techWcId = getString(tech, "wcId");
                    String wsId = getString(tech, "wsId");
                    String matId = getString(tech, "matId");
                    String oprDesc = getString(tech, "oprDesc");
                    String oprNo = getString(tech, "oprSeq");
                    String oprCode = getString(tech, "oprCode");
                    String oprName = getString(tech, "oprName");

                    // Same key rule as the paged by-process path: the dimension slots, then always
                    // the operation code. The description is appended only when processDesc is
                    // selected, which the fixed chart dimensions never include.
                    String groupKey = buildDynamicGroupKey(groupDimensions, "byProcess", techOrgId, techWcId, wsId, matId);
                    // 不同工序的 groupKey 必须不同
                    groupKey = groupKey + "_" + (oprCode != null ? oprCode : "");
                    if (groupDimensions.contains("processDesc")) {
                        groupKey = groupKey + "_" + (oprDesc != null ? oprDesc : "");
                    }
                    // Only IDs are stored for org, work center and material. Their numbers and
                    // names are resolved after aggregation, with one lookup per distinct ID.
                    Map<String, Object> group = groupMap.computeIfAbsent(groupKey, k -> {
                        Map<String, Object> m = new LinkedHashMap<>(14);
                        m.put("org_id", techOrgId);
                        m.put("wc_id", techWcId);
                        m.put("ws_id", wsId);
                        m.put("ws_name", getString(tech, "wsName"));
                        m.put("ws_number", getString(tech, "wsNumber"));
                        m.put("mat_id", matId);
                        m.put("opr_desc", oprDesc != null ? oprDesc : "");
                        m.put("opr_no", oprNo != null ? oprNo : "");
                        m.put("opr_code", oprCode != null ? oprCode : "");
                        m.put("opr_name", oprName != null ? oprName : "");
                        m.put("planQty", BigDecimal.ZERO);
                        m.put("completedQty", BigDecimal.ZERO);
                        m.put("wipQty", BigDecimal.ZERO);
                        m.put("qualifiedQty", BigDecimal.ZERO);
                        m.put("scrapQty", BigDecimal.ZERO);
                        m.put("reworkQty", BigDecimal.ZERO);
                        m.put("repairQty", BigDecimal.ZERO);
                        m.put("qualifiedInwaQty", BigDecimal.ZERO);
                        m.put("_onTimeStartCount", 0);
                        m.put("_totalEntryCount", 0);
                        m.put("_onTimeFinishQty", BigDecimal.ZERO);
                        m.put("_totalReportQty", BigDecimal.ZERO);
                        m.put("_entryIds", new HashSet<Long>());
                        m.put("_entryPlanEndMap", new HashMap<Long, Date>());
                        return m;
                    });
                    // 完工数量 = 工序累计汇报数量 reportbaseqty
                    BigDecimal chartProcReportQty = nvl(tech.get("reportbaseqty"));
                    // Completed quantity is the route's cumulative reported quantity. nvl turns a
                    // missing value into zero, so an operation with nothing reported counts its
                    // whole plan as WIP.
                    addGroupQty(group, "planQty", nvl(tech.get("planQty")));
                    addGroupQty(group, "completedQty", chartProcReportQty);
                    addGroupQty(group, "qualifiedInwaQty", nvl(tech.get("qualifiedQty")));
                    // qualifiedInwaQty and qualifiedQty both take oprtotalqualifiedbaseqty, so
                    // yieldRate and qualifiedRate come out equal for these groups.
                    addGroupQty(group, "qualifiedQty", nvl(tech.get("qualifiedQty")));
                    addGroupQty(group, "scrapQty", nvl(tech.get("scrapQty")));
                    addGroupQty(group, "reworkQty", nvl(tech.get("reworkQty")));
                    addGroupQty(group, "repairQty", nvl(tech.get("repairQty")));
                    // 在制数量 = 计划数量 - 完工数量
                    BigDecimal entryPlanQty = nvl(tech.get("planQty"));
                    // WIP is clamped at zero per operation: plan 100 with 120 reported adds
                    // nothing, and plan 100 with 70 reported adds 30.
                    if (entryPlanQty != null) {
                        BigDecimal entryWip = entryPlanQty.subtract(chartProcReportQty);
                        if (entryWip.compareTo(BigDecimal.ZERO) > 0) {
                            addGroupQty(group, "wipQty", entryWip);
                        }
                    }
                    // ====== 指标累计 ======
                    Date psTime = (Date) tech.get("planStartTime");
                    Date peTime = (Date) tech.get("planEndTime");
                    Date asTime = (Date) tech.get("actualStartTime");
                    Date aeTime = (Date) tech.get("actualEndTime");
                    // The denominators grow for every operation, including those with missing time
                    // fields.
                    group.put("_totalEntryCount", ((int) group.get("_totalEntryCount")) + 1);
                    group.put("_totalReportQty", ((BigDecimal) group.get("_totalReportQty")).add(entryPlanQty));
                    if (asTime != null && psTime != null && !asTime.after(psTime)) {
                        group.put("_onTimeStartCount", ((int) group.get("_onTimeStartCount")) + 1);
                    }
                    // 按时完工：实际完成时间 ≤ 计划完成时间（只看时间，不看状态）
                    // 按时完成数量 = 工序累计汇报数量（reportbaseqty）
                    if (aeTime != null && peTime != null && !aeTime.after(peTime)) {
                        // The credit is the cumulative reported quantity, not the plan quantity.
                        // It is given only when both times exist and the actual completion is not
                        // after the plan finish.
                        group.put("_onTimeFinishQty", ((BigDecimal) group.get("_onTimeFinishQty")).add(chartProcReportQty));
                    }
                    Object chartMftEntryIdObj = tech.get("mftEntryId");
                    // The order-entry IDs collected here stay in the group map as a set until the
                    // names are resolved, when they move to the entryIds list.
                    if (chartMftEntryIdObj instanceof Long) {
                        ((Set<Long>) group.get("_entryIds")).add((Long) chartMftEntryIdObj);
                        ((Map<Long, Date>) group.get("_entryPlanEndMap")).put((Long) chartMftEntryIdObj, (Date) tech.get("entryPlanEndTime"));
                    }
                }

                // Rounding happens once per group, after all operations are summed and before the
                // name lookups and rates.
                List<Map<String, Object>> groups = new ArrayList<>(groupMap.values());
                for (Map<String, Object> g : groups) {
                    Object pObj = g.get("planQty");
                    BigDecimal planQty = (pObj instanceof BigDecimal) ? (BigDecimal) pObj : BigDecimal.ZERO;
                    Object cObj = g.get("completedQty");
                    BigDecimal completedQty = (cObj instanceof BigDecimal) ? (BigDecimal) cObj : BigDecimal.ZERO;
                    Object wObj = g.get("wipQty");
                    BigDecimal wipQty = (wObj instanceof BigDecimal) ? (BigDecimal) wObj : BigDecimal.ZERO;
                    g.put("planQty", planQty.setScale(2, RoundingMode.HALF_UP));
                    g.put("completedQty", completedQty.setScale(2, RoundingMode.HALF_UP));
                    g.put("wipQty", wipQty.setScale(2, RoundingMode.HALF_UP));
                }

                // ===== 解析组织/工作中心/物料名称（带缓存） =====
                Map<String, String[]> wcCache = new HashMap<>(16);
                // The caches are local to this call. A failed or missing record is cached as two
                // empty strings, so it is not queried again for the next group.
                Map<String, String[]> matCache = new HashMap<>(16);
                Map<String, String[]> orgCache = new HashMap<>(16);
                for (Map<String, Object> g : groups) {
                    String chartOrgId = (String) g.get("org_id");
                    String wcId = (String) g.get("wc_id");
                    String matId = (String) g.get("mat_id");
                    // Org names come from bos_org. Blank or "0" IDs skip the lookup and show empty
                    // strings.
                    String[] orgInfo = resolveBaseDataNames("bos_org", chartOrgId, orgCache);
                    g.put("org", orgInfo[1]); g.put("orgNum", orgInfo[0]);
                    String[] wcInfo = resolveBaseDataNames("mpdm_workcentre", wcId, wcCache);
                    String[] matInfo = resolveBaseDataNames("bd_material", matId, matCache);
                    g.put("workCenter", wcInfo[1]); g.put("workCenterNum", wcInfo[0]);
                    g.put("workshop", getString(g, "ws_name")); g.put("workshopNum", getString(g, "ws_number"));
                    g.put("material", matInfo[1]); g.put("materialNum", matInfo[0]);
                    // By-process groups have no department, so dept and deptNum are always blank.
                    g.put("dept", "");
                    g.put("deptNum", "");
                    g.put("oprDesc", getString(g, "opr_desc"));
                    g.put("entryIds", new ArrayList<Long>((Set<Long>) g.remove("_entryIds")));
                }
                // ===== 按时完工率（数量口径） =====
                if ("byQuantity".equals(intentOnTimeFinish)) {
                    enrichOnTimeFinishByQuantity(groups);
                }
                // false selects qualified+scrap+rework+repair as the rework-rate denominator. A
                // group with all four at zero gets "0.00%".
                computeRates(groups, false, intentOnTimeFinish);
                return groups;
            }

        } catch (Exception e) {
            // Errors become an empty list, the same result as a range with no data.
            logger.error("queryChartAggregation 查询异常: " + e.getMessage(), e);
            return new ArrayList<>(0);
        }
    }

    /**
     * 工单分录明细查询
     * 从 pom_mftorder 查询工单分录，再按 sfc_manftech 的工序展开为一行一工序。
     *
     * @param params 筛选参数（dateFrom、dateTo、calcMode、orgId、workCenterId、deptId、workshopId、entryIds）
     * @return List<Map> 每个工单分录（或分录-工序组合）一行
     */
    @Override
    public List<Map<String, Object>> queryEntryDetail(Map<String, Object> params) {
        // ===== 权限校验 =====
        final String entityNum = "pom_ppanalysisagent";
        // Same two-item gate as the other queries; the denial is one error map inside the returned
        // list.
        String permId1 = getPermItemId("production-report-production");
        String permId2 = getPermItemId("production-report-daily");
        boolean hasPerm = hasOperationPermission(RequestContext.get().getCurrUserId(), entityNum, permId1)
                || hasOperationPermission(RequestContext.get().getCurrUserId(), entityNum, permId2);
        if (!hasPerm) {
            Map<String, Object> errResult = new HashMap<>();
            errResult.put("success", false);
            errResult.put("error", ResManager.loadKDString("无“生产管理”应用下的“生产进度分析智能体”“生产月报”或“生产日报”权限，请联系管理员。", "PpAnalysisAgentPerm_6", "mmc-pom-mservice"));
            List<Map<String, Object>> errList = new ArrayList<>();
            errList.add(errResult);
            return errList;
        }

        // ===== 移除空字符串参数 =====
        if (params != null) {
            // Blank string values are removed from the caller's own map, so a blank parameter
            // behaves as absent. For example, dateFrom="  " is dropped and the date check below
            // returns an empty list.
            params.entrySet().removeIf(e -> e.getValue() instanceof String && ((String) e.getValue()).trim().isEmpty());
        }

        // ===== 提取参数 =====
        String startDate = getStringParam(params, "dateFrom");
        String endDate = getStringParam(params, "dateTo");
        String intentOnTimeFinish = AgentParamHelper.resolveIntentOnTimeFinish(params);
        String calcMode = getStringParam(params, "calcMode");
        // calcMode is read directly here, not through AgentParamHelper. Only a case-insensitive
        // "byProcess" switches the detail to process-level quantities.
        boolean isByProcess = "byProcess".equalsIgnoreCase(calcMode);

        // 筛选参数
        Set<Long> orgIds = getLongSetParam(params, "orgId");
        Set<Long> workCenterIds = getLongSetParam(params, "workCenterId");
        Set<Long> deptIds = getLongSetParam(params, "deptId");
        // This method has no explicit-empty checks, so an empty list for any filter, including
        // entryIds, means no filtering. entryIds restricts both the order query and the route
        // query to the listed entries.
        Set<Long> workshopIds = getLongSetParam(params, "workshopId");
        // 指定的工单分录ID
        Set<Long> entryIds = getLongSetParam(params, "entryIds");

        // ===== 日期必填校验 =====
        if (startDate == null || startDate.trim().isEmpty() || endDate == null || endDate.trim().isEmpty()) {
            // Missing dates return an empty list before any query runs.
            return new ArrayList<>(0);
        }

        try {
            // ===== 解析日期 =====
            Date start = parseDate(startDate.trim());
            // Same strict parsing as the other queries; an unparseable value or a reversed range
            // returns an empty list below.
            Date end = parseDateEnd(endDate.trim());

            if (start == null || end == null || start.after(end)) {
                return new ArrayList<>(0);
            }

            // ===== 步骤 1: 查 pom_mftorder 分录明细 =====
            List<Map<String, Object>> resultList = queryEntryDetailFallback(start, end, orgIds,
                    workCenterIds, deptIds, entryIds);
            // Step 1 gives one row per order entry, with completed, qualified, scrap, rework and
            // repair preset to zero. The steps below fill them depending on the mode.
            logger.info("queryEntryDetail Step1: fallback rows={}", resultList.size());

            // 步骤 1b: 按工单时补充完工入库及合格/报废/返工/返修数量（按工序时在步骤 2 补充）
            if (!isByProcess) {
                // In by-order mode, completed comes from inbound bills per entry and the other
                // four quantities from order report bills per entry, both within [start, end].
                Set<Long> allEntryIds = new HashSet<>(resultList.size());
                for (Map<String, Object> r : resultList) {
                    Object eid = r.get("entryId");
                    if (eid instanceof Long) {
                        allEntryIds.add((Long) eid);
                    }
                }
                // 分录完工入库量：完工入库单（im_mdc_mftmanuinbill）按分录汇总 baseqty
                Map<Long, BigDecimal> inbillQtyByEntry = queryManuInbillQtyByEntry(allEntryIds, start, end);
                // 合格/报废/返工/返修：按分录汇总
                Map<String, Map<String, BigDecimal>> orderRptQtys =
                        queryOrderReportQtys(allEntryIds, start, end);
                // Rows without an entry ID keep their preset zeros. A failed side query returns a
                // partial map, so the affected rows also stay at zero.
                for (Map<String, Object> item : resultList) {
                    Long entryId = (Long) item.get("entryId");
                    if (entryId != null) {
                        item.put("completedQty", inbillQtyByEntry.getOrDefault(entryId, BigDecimal.ZERO));
                        String entryIdStr = entryId.toString();
                        Map<String, BigDecimal> rptQty = orderRptQtys.getOrDefault(entryIdStr, Collections.emptyMap());
                        item.put("qualifiedQty", rptQty.getOrDefault("qualified", BigDecimal.ZERO));
                        item.put("scrapQty", rptQty.getOrDefault("scrap", BigDecimal.ZERO));
                        item.put("reworkQty", rptQty.getOrDefault("rework", BigDecimal.ZERO));
                        item.put("repairQty", rptQty.getOrDefault("repair", BigDecimal.ZERO));
                    }
                }
            }

            // 步骤 1c: 为每条数据计算延误天数
            Date today = PomDateUtil.getToday();
            // Delay days are computed from each entry's status and times before expansion, so
            // every operation row of an entry carries the entry's delay.
            for (Map<String, Object> item : resultList) {
                item.put("delayDays", calcDelayDays(item, today));
            }

            // ===== 步骤 2: 查 sfc_manftech 工序明细（展开为一行一工序）=====
            List<Map<String, Object>> processDataList = queryProcessDetailData(start, end, orgIds,
                    workCenterIds, deptIds, workshopIds, entryIds);
            // Routes are queried in both modes. Their rows decide how entries expand into
            // operation rows and, in by-process mode, which report keys apply.
            if (!processDataList.isEmpty()) {
                // After this call resultList holds one row per (entry, operation), plus unchanged
                // rows for entries without operations.
                enrichWithProcessData(resultList, processDataList, calcMode);
                // 按工序：从工序汇报单按分录+工序汇总数量
                if (isByProcess) {
                    // In by-process mode, report quantities are matched on "entryId_oprSeq". Rows
                    // without a matching report, or without an oprSeq, keep completed and the
                    // other quantities at zero.
                    Set<Long> actualEntryIds = new HashSet<>(resultList.size());
                    for (Map<String, Object> r : resultList) {
                        Object eid = r.get("entryId");
                        if (eid instanceof Long) actualEntryIds.add((Long) eid);
                    }
                    Map<String, Map<String, BigDecimal>> processReportAllQtys =
                            queryProcessReportAllQtys(start, end, actualEntryIds, processDataList);
                    applyProcessReportAllQtys(resultList, processReportAllQtys);
                }
            }

            // ===== 步骤 3: 计算未完工数量 =====
            for (Map<String, Object> item : resultList) {
                // Unfinished quantity is plan minus completed, floored at zero: plan 80 with 95
                // completed gives 0, and plan 80 with 30 completed gives 50.
                BigDecimal planQty = (item.get("planQty") instanceof BigDecimal) ? (BigDecimal) item.get("planQty") : BigDecimal.ZERO;
                BigDecimal completedQty = (item.get("completedQty") instanceof BigDecimal) ? (BigDecimal) item.get("completedQty") : BigDecimal.ZERO;
                item.put("unfinishedQty", planQty.subtract(completedQty).max(BigDecimal.ZERO));
            }

            // ===== 按时开工/按时完工计数：每行计一条分录，规则同按工单分页 =====
            for (Map<String, Object> item : resultList) {
                Date ps = (Date) item.get("planStartTime");
                Date as = (Date) item.get("actualStartTime");
                Date pe = (Date) item.get("planEndTime");
                Date ae = (Date) item.get("actualEndTime");
                BigDecimal rowPlanQty = nvl(item.get("planQty"));
                item.put("_totalEntryCount", 1);
                item.put("_onTimeStartCount", as != null && ps != null && !as.after(ps) ? 1 : 0);
                item.put("_totalReportQty", rowPlanQty);
                boolean onTimeFinish = (ae != null && pe != null && !ae.after(pe))
                        || ("C".equals(item.get("taskStatus")) && pe != null);
                item.put("_onTimeFinishQty", onTimeFinish ? rowPlanQty : BigDecimal.ZERO);
            }

            // ===== 按时完工率（数量口径） =====
            if ("byQuantity".equals(intentOnTimeFinish)) {
                // Each detail row carries entryIds and _entryPlanEndMap for its one entry, so the
                // by-quantity rate is per entry. Operation rows of the same entry share the same
                // value.
                enrichOnTimeFinishByQuantity(resultList);
            }

            // true is passed in both modes, so detail rows always use plan quantity as the
            // rework-rate denominator.
            computeRates(resultList, true, intentOnTimeFinish);

            return resultList;

        } catch (Exception e) {
            // The exception is logged and an empty list returned, as when nothing matches.
            logger.error("queryEntryDetail 查询异常: {}", e.getMessage(), e);
            return new ArrayList<>(0);
        }
    }

    /**
     * 直接查 pom_mftorder 工单分录明细
     *
     * @param start         开始日期
     * @param end           结束日期
     * @param orgIds        组织筛选
     * @param workCenterIds 工作中心筛选
     * @param deptIds       部门筛选
     * @param entryIds      工单分录ID筛选
     * @return 工单分录数据列表
     */
    private List<Map<String, Object>> queryEntryDetailFallback(Date start, Date end,
            Set<Long> orgIds, Set<Long> workCenterIds, Set<Long> deptIds, Set<Long> entryIds) {
        // 构建过滤条件
        QFilter filter = new QFilter(FIELD_ORDER_STATUS, "=", "C");
        // Same base conditions as the paged by-order query: status C and the entry plan-end
        // window, with data-permission filters ANDed last.
        filter = filter.and(FIELD_ORDER_PLANENDTIME, ">=", start)
                .and(FIELD_ORDER_PLANENDTIME, "<=", end);
        if (orgIds != null && !orgIds.isEmpty()) {
            filter = filter.and(FIELD_ORDER_ORG, "in", orgIds);
        }
        if (deptIds != null && !deptIds.isEmpty()) {
            filter = filter.and(ENTRY_MFT_ORDER + ".producedept", "in", deptIds);
        }
        if (workCenterIds != null && !workCenterIds.isEmpty()) {
            filter = filter.and(ENTRY_MFT_ORDER + ".workcenter", "in", workCenterIds);
        }
        if (entryIds != null && !entryIds.isEmpty()) {
            // Restricting by entry ID here and by mftentryseq.id in the route query keeps the two
            // result sets aligned on the same entries.
            filter = filter.and(ENTRY_MFT_ORDER + ".id", "in", entryIds);
        }
        // 数据权限过滤：根据用户对 pom_mftorder 的查看权限限制可访问的数据
        for (QFilter pf : AgentDataPermHelper
                .getPermFilters(ENTITY_MFT_ORDER)) {
            filter = filter.and(pf);
        }

        // baseqty is aliased planQty so rows use the key names that computeRates reads. billno is
        // selected only for display.
        String selectFields = FIELD_ORDER_ID
                + "," + FIELD_ORDER_ORG
                + ",org.number AS orgNumber,org.name AS orgName"
                + "," + ENTRY_MFT_ORDER + ".id AS entryId"
                + ",billno AS orderBillNo"
                + "," + FIELD_ORDER_ENTRY_WC
                + "," + ENTRY_MFT_ORDER + ".workcenter.number AS wcNumber"
                + "," + ENTRY_MFT_ORDER + ".workcenter.name AS wcName"
                + "," + FIELD_ORDER_ENTRY_PRODUCEDEPT
                + "," + ENTRY_MFT_ORDER + ".producedept.number AS deptNumber"
                + "," + ENTRY_MFT_ORDER + ".producedept.name AS deptName"
                + "," + FIELD_ORDER_ENTRY_MASTERID
                + "," + ENTRY_MFT_ORDER + ".materielmasterid.number AS matNumber"
                + "," + ENTRY_MFT_ORDER + ".materielmasterid.name AS matName"
                + "," + FIELD_ORDER_ENTRY_BASEQTY + " AS planQty"
                + "," + FIELD_ORDER_ENTRY_QUAINWAQTY
                + "," + ENTRY_MFT_ORDER + ".planbegintime AS planStartTime"
                + "," + ENTRY_MFT_ORDER + ".startworktime AS actualStartTime"
                + "," + ENTRY_MFT_ORDER + ".endworktime AS actualEndTime"
                + "," + ENTRY_MFT_ORDER + ".taskstatus AS taskStatus"
                + "," + ENTRY_MFT_ORDER + ".planendtime AS planEndTime"
                // 单位字段
                + "," + ENTRY_MFT_ORDER + ".unit AS entryUnitId"
                + "," + ENTRY_MFT_ORDER + ".baseunit AS entryBaseunitId";

        List<Map<String, Object>> resultList = new ArrayList<>();
        // Rows become display maps directly; the DataSet is closed in the finally block even if a
        // row read throws.
        DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName() + "-entryDetailFallback",
                ENTITY_MFT_ORDER, selectFields, filter.toArray(), null);

        try {
            for (Row row : ds) {
                Map<String, Object> item = new HashMap<>(24);
                // Output keys use display names. Detail rows use "department", whereas aggregated
                // rows use "dept".
                item.put("org", row.getString("orgName"));
                item.put("orgNum", row.getString("orgNumber"));
                item.put("department", row.getString("deptName"));
                item.put("deptNum", row.getString("deptNumber"));
                item.put("workCenter", row.getString("wcName"));
                item.put("workCenterNum", row.getString("wcNumber"));
                item.put("productCode", row.getString("matNumber"));
                item.put("productName", row.getString("matName"));
                item.put("orderBillNo", row.getString("orderBillNo"));
                item.put("entryId", row.getLong("entryId"));
                // Operation fields start as null and are filled only for entries that
                // enrichWithProcessData expands.
                item.put("oprSeq", null);
                item.put("oprCode", null);
                item.put("oprDesc", null);
                item.put("planQty", row.getBigDecimal("planQty"));
                item.put("completedQty", BigDecimal.ZERO);
                // quainwaqty is not aliased, so it is read by its full path. A null value becomes
                // zero, so yieldRate always has a numerator.
                BigDecimal quainwa = row.getBigDecimal(FIELD_ORDER_ENTRY_QUAINWAQTY);
                item.put("qualifiedInwaQty", (quainwa != null) ? quainwa : BigDecimal.ZERO);
                item.put("qualifiedQty", BigDecimal.ZERO);
                item.put("scrapQty", BigDecimal.ZERO);
                item.put("reworkQty", BigDecimal.ZERO);
                item.put("repairQty", BigDecimal.ZERO);
                // 计划/实际时间字段
                item.put("planStartTime", row.getDate("planStartTime"));
                item.put("actualStartTime", row.getDate("actualStartTime"));
                item.put("actualEndTime", row.getDate("actualEndTime"));
                item.put("taskStatus", row.getString("taskStatus"));
                item.put("planEndTime", row.getDate("planEndTime"));
                // 单位字段
                item.put("entryUnitId", row.getLong("entryUnitId"));
                item.put("entryBaseunitId", row.getLong("entryBaseunitId"));
                // 供按时完工率（数量口径）使用的 entryIds / _entryPlanEndMap
                Long eid = row.getLong("entryId");
                // entryIds is an immutable one-element list. Expanded copies share this list and
                // this plan-end map, which is harmless because enrichOnTimeFinishByQuantity only
                // reads them.
                if (eid != null) {
                    item.put("entryIds", Collections.singletonList(eid));
                    Map<Long,Date> planEndMap = new HashMap<>();
                    planEndMap.put(eid, row.getDate("planEndTime"));
                    item.put("_entryPlanEndMap", planEndMap);
                }
                resultList.add(item);
            }
        } finally {
            if (ds != null) ds.close();
        }

        logger.info("queryEntryDetailFallback: 返回 %d 条工单分录数据", resultList.size());
        return resultList;
    }

    // ==================== sfc_manftech 查询方法 ====================

    /**
     * 查询生产工艺路线工序明细（一行一工序）
     * 返回字段：mftEntryId（关联 pom_mftorder.treeentryentity.id）、oprSeq/oprCode/oprName/oprDesc、
     * workCenter/workCenterNum/workshop/workshopNum、oprStatus、oprPlanQty/oprReportBaseQty、
     * 工序计划/实际时间、techProductCode/techProductName。
     * 供 enrichWithProcessData 展开使用。
     *
     * @param start          开始日期
     * @param end            结束日期
     * @param orgIds         组织筛选集合（null 表示不筛选）
     * @param workCenterIds  工作中心筛选集合（null 表示不筛选）
     * @param deptIds        生产车间筛选集合（null 表示不筛选）
     * @param workshopIds    工序车间筛选集合（null 表示不筛选）
     * @param entryIds       工单分录ID筛选集合（null 表示不筛选）
     * @return 工序明细列表
     */
    private List<Map<String, Object>> queryProcessDetailData(Date start, Date end,
            Set<Long> orgIds, Set<Long> workCenterIds, Set<Long> deptIds, Set<Long> workshopIds, Set<Long> entryIds) {

        // Route rows are chosen by header status and the header's plan finish time in [start,
        // end]. This window can differ from the order-entry window of step 1, so some entries find
        // no operations and some operations find no entry.
        QFilter filter = new QFilter(FIELD_TECH_STATUS, "=", "C");
        filter = filter.and(FIELD_TECH_PLANFINISHTIME, ">=", start)
                .and(FIELD_TECH_PLANFINISHTIME, "<=", end);
        if (orgIds != null && !orgIds.isEmpty()) {
            filter = filter.and(FIELD_TECH_ORG, "in", orgIds);
        }
        if (deptIds != null && !deptIds.isEmpty()) {
            // The request's deptIds are applied to the route's production workshop, the same
            // mapping queryProcessTechDirect uses.
            filter = filter.and(FIELD_TECH_PRODUCTIONWORKSHOP, "in", deptIds);
        }
        if (workCenterIds != null && !workCenterIds.isEmpty()) {
            filter = filter.and(FIELD_TECH_ENTRY_WC, "in", workCenterIds);
        }
        if (workshopIds != null && !workshopIds.isEmpty()) {
            filter = filter.and(FIELD_TECH_ENTRY_WORKSHOP, "in", workshopIds);
        }
        if (entryIds != null && !entryIds.isEmpty()) {
            // Entry IDs are matched on mftentryseq.id, the order-entry reference that
            // enrichWithProcessData also joins on.
            filter = filter.and("mftentryseq.id", "in", entryIds);
        }

        // 数据权限过滤：根据用户对 sfc_manftech 的查看权限限制可访问的数据
        for (QFilter pf : AgentDataPermHelper
                .getPermFilters(ENTITY_MFT_TECH)) {
            // Route data-permission filters are ANDed last, independently of the order permissions
            // applied in step 1.
            filter = filter.and(pf);
        }

        // mftentryseq.id is aliased mftEntryId; that name is the join key read by
        // enrichWithProcessData.
        String selectFields = "mftentryseq.id AS mftEntryId"
                + "," + ENTRY_TECH + ".oprno AS oprNo"
                + "," + ENTRY_TECH + ".oproperation.number AS oprCode"
                + "," + ENTRY_TECH + ".oproperation.name AS oprName"
                + "," + FIELD_TECH_ENTRY_OPRDESC + " AS oprDesc"
                + "," + FIELD_TECH_ENTRY_WC + ".number AS wcNumber"
                + "," + FIELD_TECH_ENTRY_WC + ".name AS wcName"
                + "," + FIELD_TECH_ENTRY_WORKSHOP + ".number AS wsNumber"
                + "," + FIELD_TECH_ENTRY_WORKSHOP + ".name AS wsName"
                + "," + FIELD_TECH_ENTRY_STATUS + " AS oprStatus"
                + "," + FIELD_TECH_ENTRY_PLANQTY + " AS oprPlanQty"
                + "," + FIELD_TECH_ENTRY_REPORT + " AS oprReportBaseQty"
                + "," + FIELD_TECH_ENTRY_PLANBEGIN + " AS oprPlanBegin"
                + "," + FIELD_TECH_ENTRY_PLANFINISH + " AS oprPlanFinish"
                + "," + FIELD_TECH_ENTRY_ACTUALSTART + " AS oprActualStart"
                + "," + FIELD_TECH_ENTRY_ACTUALCOMP + " AS oprActualComp"
                + "," + FIELD_TECH_MATERIAL_NUMBER + " AS techMatNumber"
                + "," + FIELD_TECH_MATERIAL_NAME + " AS techMatName";

        List<Map<String, Object>> resultList = new ArrayList<>();
        // Rows are copied into maps so the DataSet can be closed before the expansion step.
        DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName() + "-processDetail",
                ENTITY_MFT_TECH, selectFields, filter.toArray(), null);

        try {
            for (Row row : ds) {
                Map<String, Object> item = new HashMap<>(4);
                Long mftEntryId = row.getLong("mftEntryId");
                String oprNo = row.getString("oprNo");
                String oprCode = row.getString("oprCode");
                String oprName = row.getString("oprName");
                String oprDesc = row.getString("oprDesc");
                item.put("mftEntryId", mftEntryId);     // 关联工单分录ID
                // The operation number is stored as a BigDecimal oprSeq. A blank or non-numeric
                // number becomes null, and such rows never match a report key because the apply
                // methods skip a null oprSeq.
                item.put("oprSeq", toBigDecimalSafe(oprNo));
                item.put("oprCode", oprCode);
                item.put("oprName", oprName);
                item.put("oprDesc", oprDesc);
                item.put("workCenter", row.getString("wcName"));
                item.put("workCenterNum", row.getString("wcNumber"));
                item.put("workshop", row.getString("wsName"));
                item.put("workshopNum", row.getString("wsNumber"));
                item.put("oprStatus", row.getString("oprStatus"));
                item.put("oprPlanQty", row.getBigDecimal("oprPlanQty"));
                item.put("oprReportBaseQty", row.getBigDecimal("oprReportBaseQty"));
                item.put("oprPlanStart", row.getDate("oprPlanBegin"));
                item.put("oprPlanEnd", row.getDate("oprPlanFinish"));
                item.put("oprActualStart", row.getDate("oprActualStart"));
                item.put("oprActualEnd", row.getDate("oprActualComp"));
                item.put("techProductCode", row.getString("techMatNumber"));
                item.put("techProductName", row.getString("techMatName"));
                resultList.add(item);
            }
        } finally {
            if (ds != null) ds.close();
        }
        return resultList;
    }

    /**
     * 将工序明细数据补充到工单分录数据中（一个分录展开为多行）
     * calcMode=byProcess 时额外用工序级别的计划数量/产品覆盖
     *
     * @param workOrderList   工单分录列表（会被原地替换为展开后的结果）
     * @param processDataList 工序明细列表（来自 queryProcessDetailData）
     * @param calcMode        计算方式
     */
    private void enrichWithProcessData(List<Map<String, Object>> workOrderList,
            List<Map<String, Object>> processDataList, String calcMode) {
        boolean isByProcess = "byProcess".equalsIgnoreCase(calcMode);
        // 按 mftEntryId 分组（精确匹配工单分录）
        Map<Long, List<Map<String, Object>>> processByEntryId = new HashMap<>(processDataList.size());
        // Operations are indexed by order-entry ID. Rows without an entry ID cannot be attached to
        // any entry and are dropped.
        for (Map<String, Object> proc : processDataList) {
            Long entryId = (Long) proc.get("mftEntryId");
            if (entryId != null) {
                processByEntryId.computeIfAbsent(entryId, k -> new ArrayList<>()).add(proc);
            }
        }

        // 展开：每个工单分录复制成多行（每个工序一行）
        List<Map<String, Object>> expandedList = new ArrayList<>();
        // Each entry row is shallow-copied once per operation. An entry with three operations
        // becomes three rows that share its header fields and quantities, so summing planQty over
        // them in by-order mode counts the entry three times.
        for (Map<String, Object> wo : workOrderList) {
            Long entryId = (Long) wo.get("entryId");
            List<Map<String, Object>> procs = processByEntryId.get(entryId);

            // Entries without operations are kept as the same map object, so the output mixes
            // entry-level and operation-level rows.
            if (procs != null && !procs.isEmpty()) {
                for (Map<String, Object> proc : procs) {
                    Map<String, Object> row = new HashMap<>(wo);
                    row.put("oprSeq", proc.get("oprSeq"));
                    row.put("oprCode", proc.get("oprCode"));
                    row.put("oprName", proc.get("oprName"));
                    row.put("oprDesc", proc.get("oprDesc"));
                    row.put("oprStatus", proc.get("oprStatus"));
                    row.put("oprPlanQty", proc.get("oprPlanQty"));
                    row.put("oprReportBaseQty", proc.get("oprReportBaseQty"));
                    row.put("oprPlanStart", proc.get("oprPlanStart"));
                    row.put("oprPlanEnd", proc.get("oprPlanEnd"));
                    row.put("oprActualStart", proc.get("oprActualStart"));
                    row.put("oprActualEnd", proc.get("oprActualEnd"));
                    row.put("techProductCode", proc.get("techProductCode"));
                    row.put("techProductName", proc.get("techProductName"));
                    // Work center and workshop come from the operation only when it has them;
                    // otherwise the entry's values stay.
                    if (proc.get("workCenter") != null) {
                        row.put("workCenter", proc.get("workCenter"));
                        row.put("workCenterNum", proc.get("workCenterNum"));
                    }
                    if (proc.get("workshop") != null) {
                        row.put("workshop", proc.get("workshop"));
                        row.put("workshopNum", proc.get("workshopNum"));
                    }
                    // calcMode=byProcess：覆盖 planQty/产品为工序级别
                    if (isByProcess) {
                        // In by-process mode, the operation's plan quantity and the route's
                        // product replace the entry values only when non-null; otherwise the entry
                        // planQty and product remain.
                        if (proc.get("oprPlanQty") != null) {
                            row.put("planQty", proc.get("oprPlanQty"));
                        }
                        if (proc.get("techProductCode") != null) {
                            row.put("productCode", proc.get("techProductCode"));
                        }
                        if (proc.get("techProductName") != null) {
                            row.put("productName", proc.get("techProductName"));
                        }
                    }
                    expandedList.add(row);
                }
            } else {
                // 无工序数据的分录也保留
                expandedList.add(wo);
            }
        }

        // The list is rebuilt in place because the caller keeps using its own reference to it.
        workOrderList.clear();
        workOrderList.addAll(expandedList);
    }

    /**
     * 计算延误天数
     * taskStatus 为 A/B/D 且计划完工时间早于今天：延误天数 = 今天 - 计划完工时间
     * taskStatus 为 C 且实际完工时间晚于计划完工时间：延误天数 = 实际完工时间 - 计划完工时间
     */
    private int calcDelayDays(Map<String, Object> item, Date today) {
        // Values that are not Dates count as missing. A missing status or plan end time yields 0.
        String taskStatus = (String) item.get("taskStatus");
        Date planEndTime = (item.get("planEndTime") instanceof Date) ? (Date) item.get("planEndTime") : null;
        Date actualEndTime = (item.get("actualEndTime") instanceof Date) ? (Date) item.get("actualEndTime") : null;
        if (taskStatus == null || planEndTime == null) return 0;
        // Statuses A, B and D count overdue time against today. For example, a plan end three days
        // before today gives PomDateUtil.daysBetween(planEnd, today), cast to int. A plan end
        // today or later gives 0.
        if ("A".equals(taskStatus) || "B".equals(taskStatus) || "D".equals(taskStatus)) {
            if (planEndTime.before(today)) {
                return (int) PomDateUtil.daysBetween(planEndTime, today);
            }
        }
        // Status C counts only lateness of the actual end; finishing on or before the plan end, or
        // having no actual end, gives 0. Any other status also falls through to 0.
        if ("C".equals(taskStatus) && actualEndTime != null && actualEndTime.after(planEndTime)) {
            return (int) PomDateUtil.daysBetween(planEndTime, actualEndTime);
        }
        return 0;
    }

    /**
     * 查询工序汇报单中分录+工序的完工合格数量
     * sfc_processreportbill.sumentry.qualifybaseqty 按 manufactureid + oprno 汇总
     * key格式：{mftEntryId}_{oprNo} → 完工合格数量
     */
    private Map<String, BigDecimal> queryProcessReportQty(Date start, Date end,
            Set<Long> entryIds, List<Map<String, Object>> processDataList) {
        // 收集分录ID与工序序列号
        Set<String> entryIdStrs = new HashSet<>();
        // Entry IDs are turned into text because manufactureid is compared as a string field.
        if (entryIds != null) {
            for (Long eid : entryIds) entryIdStrs.add(String.valueOf(eid));
        }
        Set<String> oprNoSet = new HashSet<>();
        // Operation numbers come from oprSeq via toString, so a report's oprno must match that
        // text for its rows to be found.
        for (Map<String, Object> proc : processDataList) {
            Object oprSeq = proc.get("oprSeq");
            if (oprSeq != null) oprNoSet.add(oprSeq.toString());
        }
        // If either set is empty, no key can match, so no query is issued.
        if (entryIdStrs.isEmpty() || oprNoSet.isEmpty()) return new HashMap<>(0);

        // The two IN conditions are independent, so the query can return entry/operation pairs
        // that were never requested. Those land under their own keys and are never read.
        QFilter filter = new QFilter(FIELD_REPORT_STATUS, "=", "C")
                .and(FIELD_REPORT_REPORTDATE, ">=", start)
                .and(FIELD_REPORT_REPORTDATE, "<=", end)
                .and(FIELD_REPORT_ENTRY_MANUID, "in", entryIdStrs.toArray(new String[]{}))
                .and(FIELD_REPORT_ENTRY_OPRNO, "in", oprNoSet.toArray(new String[]{}));

        String selectFields = FIELD_REPORT_ENTRY_MANUID + " AS mftEntryId"
                + "," + FIELD_REPORT_ENTRY_OPRNO + " AS oprNo"
                + "," + FIELD_REPORT_ENTRY_QUALIFY + " AS qualifyQty";

        Map<String, BigDecimal> result = new HashMap<>();
        DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName() + "-processReportQty",
                ENTITY_MFT_REPORT, selectFields, filter.toArray(), null);
        try {
            for (Row row : ds) {
                String mftEntryId = row.getString("mftEntryId");
                String oprNo = row.getString("oprNo");
                BigDecimal qty = row.getBigDecimal("qualifyQty");
                if (mftEntryId != null && oprNo != null) {
                    // Rows are summed by key. Two reports for entry 501, operation 10, with 30 and
                    // 20 give "501_10" → 50, and a null quantity adds zero.
                    String key = mftEntryId + "_" + oprNo;
                    result.merge(key, qty != null ? qty : BigDecimal.ZERO, BigDecimal::add);
                }
            }
        } finally { if (ds != null) ds.close(); }

        logger.info("queryProcessReportQty: 返回 {} 条汇总记录", result.size());
        return result;
    }

    /**
     * 查询工序汇报单中分录+工序的全部数量
     * 从 sfc_processreportbill.sumentry 按 manufactureid + oprno 汇总：
     *   - completed（完工基本数量）
     *   - qualified（完工合格基本数量）
     *   - scrap（报废基本数量）
     *   - rework（返工基本数量）
     *   - repair（返修基本数量）
     * key格式：{mftEntryId}_{oprNo}
     */
    private Map<String, Map<String, BigDecimal>> queryProcessReportAllQtys(Date start, Date end,
            Set<Long> entryIds, List<Map<String, Object>> processDataList) {
        // This uses the same key construction and early exit as queryProcessReportQty, but sums
        // five report quantities per key instead of one.
        Set<String> entryIdStrs = new HashSet<>();
        if (entryIds != null) {
            for (Long eid : entryIds) entryIdStrs.add(String.valueOf(eid));
        }
        Set<String> oprNoSet = new HashSet<>();
        for (Map<String, Object> proc : processDataList) {
            Object oprSeq = proc.get("oprSeq");
            if (oprSeq != null) oprNoSet.add(oprSeq.toString());
        }
        if (entryIdStrs.isEmpty() || oprNoSet.isEmpty()) return new HashMap<>(0);

        // Only report bills in status C with a report date inside [start, end] contribute; other
        // report dates are ignored even for matching entries.
        QFilter filter = new QFilter(FIELD_REPORT_STATUS, "=", "C")
                .and(FIELD_REPORT_REPORTDATE, ">=", start)
                .and(FIELD_REPORT_REPORTDATE, "<=", end)
                .and(FIELD_REPORT_ENTRY_MANUID, "in", entryIdStrs.toArray(new String[]{}))
                .and(FIELD_REPORT_ENTRY_OPRNO, "in", oprNoSet.toArray(new String[]{}));

        String selectFields = FIELD_REPORT_ENTRY_MANUID + " AS mftEntryId"
                + "," + FIELD_REPORT_ENTRY_OPRNO + " AS oprNo"
                + "," + FIELD_REPORT_ENTRY_COMPLET + " AS completQty"
                + "," + FIELD_REPORT_ENTRY_QUALIFY + " AS qualifyQty"
                + "," + FIELD_REPORT_ENTRY_JUNK + " AS junkQty"
                + "," + FIELD_REPORT_ENTRY_REWORK + " AS reworkQty"
                + "," + FIELD_REPORT_ENTRY_REPAIR + " AS repairQty";

        Map<String, Map<String, BigDecimal>> result = new HashMap<>();
        DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName() + "-processReportAllQtys",
                ENTITY_MFT_REPORT, selectFields, filter.toArray(), null);
        try {
            for (Row row : ds) {
                String mftEntryId = row.getString("mftEntryId");
                String oprNo = row.getString("oprNo");
                if (mftEntryId != null && oprNo != null) {
                    String key = mftEntryId + "_" + oprNo;
                    // Every key starts with five zero entries, so readers never see a missing
                    // quantity. addToMap skips nulls: a row with completQty 12 and a null junkQty
                    // adds 12 to completed and nothing to scrap.
                    Map<String, BigDecimal> qtyMap = result.computeIfAbsent(key, k -> {
                        Map<String, BigDecimal> m = new HashMap<>(5);
                        m.put("completed", BigDecimal.ZERO);
                        m.put("qualified", BigDecimal.ZERO);
                        m.put("scrap", BigDecimal.ZERO);
                        m.put("rework",    BigDecimal.ZERO);
                        m.put("repair",    BigDecimal.ZERO);
                        return m;
                    });
                    addToMap(qtyMap, "completed", row.getBigDecimal("completQty"));
                    addToMap(qtyMap, "qualified", row.getBigDecimal("qualifyQty"));
                    addToMap(qtyMap, "scrap",  row.getBigDecimal("junkQty"));
                    addToMap(qtyMap, "rework", row.getBigDecimal("reworkQty"));
                    addToMap(qtyMap, "repair", row.getBigDecimal("repairQty"));
                }
            }
        } finally { if (ds != null) ds.close(); }

        logger.info("queryProcessReportAllQtys: 返回 {} 条汇总记录", result.size());
        return result;
    }

    /**
     * 将汇报数量填入明细行的 completedQty
     * 每行按「{分录ID}_{工序序列号}」匹配。
     */
    private void applyReportQty(List<Map<String, Object>> resultList,
            Map<String, BigDecimal> reportQtyMap) {
        // Keys are rebuilt from entryId and oprSeq. Rows lacking either one, or without a report
        // sum, keep their current completedQty.
        for (Map<String, Object> item : resultList) {
            Object entryIdObj = item.get("entryId");
            Object oprSeqObj = item.get("oprSeq");
            if (entryIdObj != null && oprSeqObj != null) {
                String key = entryIdObj.toString() + "_" + oprSeqObj.toString();
                BigDecimal qty = reportQtyMap.get(key);
                if (qty != null) {
                    item.put("completedQty", qty);
                }
            }
        }
    }

    /**
     * 将工序汇报单数量填入明细行（完工/合格/报废/返工/返修）
     * 每行按「{分录ID}_{工序序列号}」匹配。
     */
    private void applyProcessReportAllQtys(List<Map<String, Object>> resultList,
            Map<String, Map<String, BigDecimal>> reportAllQtysMap) {
        // When a key matches, all five fields are overwritten together. A row whose key has no
        // report keeps the zeros it got in step 1.
        for (Map<String, Object> item : resultList) {
            Object entryIdObj = item.get("entryId");
            Object oprSeqObj = item.get("oprSeq");
            if (entryIdObj != null && oprSeqObj != null) {
                String key = entryIdObj.toString() + "_" + oprSeqObj.toString();
                Map<String, BigDecimal> qtyMap = reportAllQtysMap.get(key);
                if (qtyMap != null) {
                    item.put("completedQty", qtyMap.getOrDefault("completed", BigDecimal.ZERO));
                    item.put("qualifiedQty", qtyMap.getOrDefault("qualified", BigDecimal.ZERO));
                    item.put("scrapQty",  qtyMap.getOrDefault("scrap",  BigDecimal.ZERO));
                    item.put("reworkQty", qtyMap.getOrDefault("rework", BigDecimal.ZERO));
                    item.put("repairQty", qtyMap.getOrDefault("repair", BigDecimal.ZERO));
                }
            }
        }
    }

    /** String → BigDecimal 安全转换，返回 null 表示非数字 */
    private static BigDecimal toBigDecimalSafe(String s) {
        // The text is trimmed before parsing, and blank or non-numeric text returns null instead
        // of throwing.
        if (s == null || s.trim().isEmpty()) return null;
        try {
            return new BigDecimal(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ==================== 私有方法 ====================

    /**
     * 构建 pom_mftorder 查询过滤条件
     * 过滤：billstatus='C'、treeentryentity.planendtime 区间、orgIds。
     *
     * @param orgIds      组织ID集合（非空时过滤）
     * @param start       开始日期（含）
     * @param end         结束日期（含）
     * @return QFilter
     */
    private QFilter buildOrderFilter(Set<Long> orgIds, Date start, Date end) {
        // These are the same status and entry plan-end conditions as the inline order filters, but
        // without department, work center or data-permission filters.
        QFilter filter = new QFilter(FIELD_ORDER_STATUS, "=", "C");
        // 时间范围：按计划完工时间（treeentryentity.planendtime）过滤
        filter = filter.and(FIELD_ORDER_PLANENDTIME, ">=", start)
                .and(FIELD_ORDER_PLANENDTIME, "<=", end);
        if (orgIds != null && !orgIds.isEmpty()) {
            filter = filter.and(FIELD_ORDER_ORG, "in", orgIds);
        }
        return filter;
    }

    /**
     * 查询生产工单核心数据
     *
     * @param filter QFilter 条件
     * @return 工单数据列表
     */
    private List<Map<String, Object>> queryMftOrders(QFilter filter) {
        // Only the entry ID is aliased; every other column is read back, and stored, under its
        // full path. Readers such as buildByOrderResult must use those same path strings as keys.
        String selectFields = ENTRY_MFT_ORDER + ".id AS " + FIELD_ORDER_ENTRY_ID_ALIAS + ","
                + FIELD_ORDER_ENTRY_PID + ","
                + FIELD_ORDER_ENTRY_BASEQTY + ","
                + FIELD_ORDER_ENTRY_QUAINWAQTY + ","
                + FIELD_ORDER_ENTRY_QUALIFIEDQTY + ","
                + FIELD_ORDER_ENTRY_SCRAPQTY + ","
                + FIELD_ORDER_ENTRY_REWORKQTY + ","
                + FIELD_ORDER_ENTRY_REPAIRQTY + ","
                + "org,org.number,org.name,"
                + FIELD_ORDER_ENTRY_MASTERID + ","
                + FIELD_ORDER_ENTRY_MASTERID + ".number,"
                + FIELD_ORDER_ENTRY_MASTERID + ".name,"
                + FIELD_ORDER_ENTRY_PRODUCEDEPT + ","
                + ENTRY_MFT_ORDER + ".producedept.number,"
                + ENTRY_MFT_ORDER + ".producedept.name,"
                + FIELD_ORDER_ENTRY_WC + ","
                + ENTRY_MFT_ORDER + ".workcenter.number,"
                + ENTRY_MFT_ORDER + ".workcenter.name,"
                + FIELD_ORDER_STATUS + ","
                + FIELD_ORDER_BILLDATE + ","
                + FIELD_ORDER_PLANENDTIME;

        List<Map<String, Object>> resultList = new ArrayList<>();
        DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName(), ENTITY_MFT_ORDER,
                selectFields, filter.toArray(), null);

        try {
            for (Row row : ds) {
                // The order ID is taken from the entry's pid column rather than from the header
                // id, and the entry's own ID goes under "entryid".
                Map<String, Object> item = new HashMap<>(16);
                // id = 工单主键（treeentryentity.pid）
                item.put(FIELD_ORDER_ID, row.getLong(FIELD_ORDER_ENTRY_PID));
                // entryid = 分录行主键（treeentryentity.id）
                item.put(FIELD_ORDER_ENTRY_ID_ALIAS, row.getLong(FIELD_ORDER_ENTRY_ID_ALIAS));
                item.put(FIELD_ORDER_ENTRY_BASEQTY, row.getBigDecimal(FIELD_ORDER_ENTRY_BASEQTY));
                item.put(FIELD_ORDER_ENTRY_QUAINWAQTY, row.getBigDecimal(FIELD_ORDER_ENTRY_QUAINWAQTY));
                item.put(FIELD_ORDER_ENTRY_QUALIFIEDQTY, row.getBigDecimal(FIELD_ORDER_ENTRY_QUALIFIEDQTY));
                item.put(FIELD_ORDER_ENTRY_SCRAPQTY, row.getBigDecimal(FIELD_ORDER_ENTRY_SCRAPQTY));
                item.put(FIELD_ORDER_ENTRY_REWORKQTY, row.getBigDecimal(FIELD_ORDER_ENTRY_REWORKQTY));
                item.put(FIELD_ORDER_ENTRY_REPAIRQTY, row.getBigDecimal(FIELD_ORDER_ENTRY_REPAIRQTY));
                item.put(FIELD_ORDER_ORG, row.getString("org"));
                item.put("org.number", row.getString("org.number"));
                item.put("org.name", row.getString("org.name"));
                item.put(FIELD_ORDER_ENTRY_MASTERID, row.getString(FIELD_ORDER_ENTRY_MASTERID));
                item.put(FIELD_ORDER_ENTRY_MASTERID + ".number",
                        row.getString(FIELD_ORDER_ENTRY_MASTERID + ".number"));
                item.put(FIELD_ORDER_ENTRY_MASTERID + ".name",
                        row.getString(FIELD_ORDER_ENTRY_MASTERID + ".name"));
                item.put(FIELD_ORDER_ENTRY_PRODUCEDEPT, row.getString(FIELD_ORDER_ENTRY_PRODUCEDEPT));
                item.put(ENTRY_MFT_ORDER + ".producedept.number",
                        row.getString(ENTRY_MFT_ORDER + ".producedept.number"));
                item.put(ENTRY_MFT_ORDER + ".producedept.name",
                        row.getString(ENTRY_MFT_ORDER + ".producedept.name"));
                item.put(FIELD_ORDER_ENTRY_WC, row.getString(FIELD_ORDER_ENTRY_WC));
                item.put(ENTRY_MFT_ORDER + ".workcenter.number",
                        row.getString(ENTRY_MFT_ORDER + ".workcenter.number"));
                item.put(ENTRY_MFT_ORDER + ".workcenter.name",
                        row.getString(ENTRY_MFT_ORDER + ".workcenter.name"));
                resultList.add(item);
            }
        } finally {
            if (ds != null) ds.close();
        }
        return resultList;
    }

    /**
     * 批量查询完工入库数量（按工单汇总，来自 pom_mftstock）
     *
     * @param orderIds 工单ID列表
     * @return Map<orderId, 合计基本数量>
     */
    private Map<Long, BigDecimal> queryCompletedInQty(List<Long> orderIds) {
        Map<Long, BigDecimal> resultMap = new HashMap<>(orderIds.size());
        // An empty list returns at once, before building an IN filter. The resulting map holds
        // only orders that have at least one inbound row with a quantity.
        if (orderIds.isEmpty()) return resultMap;

        // 转换为 String 列表（字段为 String 类型）
        List<String> orderIdStrs = longListToStringList(orderIds);

        // 构建过滤条件
        QFilter filter = new QFilter(FIELD_STOCK_STATUS, "=", "C")
                .and(FIELD_STOCK_ORDERID, "in", orderIdStrs);

        // Only the order reference and quantity are selected. No date window applies here, so
        // every status-C inbound row of the listed orders counts.
        String selectFields = FIELD_STOCK_ORDERID
                + "," + FIELD_STOCK_BASEQTY;

        DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName(), ENTITY_COMPLETED_IN,
                selectFields, filter.toArray(), null);

        try {
            for (Row row : ds) {
                String orderIdStr = row.getString(FIELD_STOCK_ORDERID);
                // A non-numeric orderid makes parseLong throw. The finally block closes the
                // DataSet and the exception propagates to the caller.
                Long orderId = (orderIdStr != null) ? Long.parseLong(orderIdStr) : null;
                BigDecimal baseQty = row.getBigDecimal(FIELD_STOCK_BASEQTY);
                if (orderId != null && baseQty != null) {
                    // Quantities are summed per order: two bills with 40 and 25 give 65.
                    resultMap.merge(orderId, baseQty, BigDecimal::add);
                }
            }
        } finally {
            if (ds != null) ds.close();
        }
        return resultMap;
    }

    /**
     * 分录级完工入库量
     * 从 im_mdc_mftmanuinbill 按 billentry.manuentryid（关联 pom_mftorder.treeentryentity.id）汇总 baseqty，
     * 业务时间 biztime 限定在 [start, end]。查询失败时返回已汇总的部分（记录错误日志）。
     *
     * @param entryIds 分录ID集合
     * @return Map<分录ID, 汇总基本数量>
     */
    private Map<Long, BigDecimal> queryManuInbillQtyByEntry(Set<Long> entryIds, Date start, Date end) {
        Map<Long, BigDecimal> resultMap = new HashMap<>(entryIds.size());
        // An empty ID set returns at once, avoiding an IN query with no values.
        if (entryIds.isEmpty()) return resultMap;

        // The array's conditions are ANDed, so only bills in status C with biztime inside [start,
        // end] count, matched by the entry reference on each bill entry.
        QFilter[] filters = new QFilter[]{
                new QFilter("billstatus", "=", "C"),
                new QFilter("biztime", ">=", start),
                new QFilter("biztime", "<=", end),
                // 按分录精准关联
                new QFilter("billentry.manuentryid", "in", entryIds)
        };

        String selectFields = "billentry.manuentryid AS srcentryid, billentry.baseqty AS baseqty";

        // Failures are logged and the map built so far is returned; callers then read zero for
        // every entry the query did not reach.
        try {
            DataSet ds = QueryServiceHelper.queryDataSet(
                    this.getClass().getName() + "-manuInbillByEntry",
                    "im_mdc_mftmanuinbill", selectFields, filters, null);
            try {
                for (Row row : ds) {
                    Long srcEntryId = row.getLong("srcentryid");
                    // Bill entries without an entry reference or without a quantity are skipped,
                    // so they never create a map key.
                    if (srcEntryId == null) continue;
                    BigDecimal baseqty = row.getBigDecimal("baseqty");
                    if (baseqty != null) {
                        resultMap.merge(srcEntryId, baseqty, BigDecimal::add);
                    }
                }
            } finally { if (ds != null) ds.close(); }
        } catch (Exception e) {
            logger.error("queryManuInbillQtyByEntry ORM failed: " + e.getMessage(), e);
        }
        return resultMap;
    }

    /**
     * 分录级汇总数量（来自 pom_mftorderreport 生产订单汇报单）
     * 汇报日期 reportdate 限定在 [start, end]。查询失败时返回已汇总的部分（记录错误日志）。
     *
     * @param entryIds 分录ID集合
     * @param start    开始日期
     * @param end      结束日期
     * @return Map<entryIdStr, Map<"qualified"|"scrap"|"rework"|"repair", qty>>
     */
    private Map<String, Map<String, BigDecimal>> queryOrderReportQtys(Set<Long> entryIds, Date start, Date end) {
        Map<String, Map<String, BigDecimal>> resultMap = new HashMap<>(entryIds.size());
        // An empty ID set returns at once.
        if (entryIds.isEmpty()) return resultMap;

        // mftentryid is a text field, so the IDs are passed as strings and the result is keyed by
        // the same text.
        String[] entryIdStrs = longSetToStringArray(entryIds);

        QFilter[] filters = new QFilter[]{
            new QFilter("billstatus", "=", "C"),
            new QFilter(FIELD_ORDER_RPT_REPORTDATE, ">=", start),
            new QFilter(FIELD_ORDER_RPT_REPORTDATE, "<=", end),
            new QFilter(FIELD_ORDER_RPT_ENTRY_MFTENTRYID, "in", entryIdStrs)
        };

        String selectFields = FIELD_ORDER_RPT_ENTRY_MFTENTRYID
                + "," + FIELD_ORDER_RPT_ENTRY_QUALIFY
                + "," + FIELD_ORDER_RPT_ENTRY_SCRAPPED
                + "," + FIELD_ORDER_RPT_ENTRY_REWORK
                + "," + FIELD_ORDER_RPT_ENTRY_REPAIR;

        try {
            DataSet ds = QueryServiceHelper.queryDataSet(
                    this.getClass().getName() + "-reportQtys",
                    ENTITY_ORDER_REPORT, selectFields, filters, null);
            try {
                for (Row row : ds) {
                    String entryId = row.getString(FIELD_ORDER_RPT_ENTRY_MFTENTRYID);
                    // Blank entry references are skipped so they cannot form an "" key.
                    if (entryId == null || entryId.isEmpty()) continue;
                    // Each entry key starts with four zeros; addToMap then adds the non-null
                    // quantities, e.g. qualified 8 and 12 from two rows sum to 20.
                    Map<String, BigDecimal> qtyMap = resultMap.computeIfAbsent(entryId,
                            k -> { Map<String, BigDecimal> m = new HashMap<>(4); m.put("qualified", BigDecimal.ZERO); m.put("scrap", BigDecimal.ZERO); m.put("rework", BigDecimal.ZERO); m.put("repair", BigDecimal.ZERO); return m; });
                    addToMap(qtyMap, "qualified", row.getBigDecimal(FIELD_ORDER_RPT_ENTRY_QUALIFY));
                    addToMap(qtyMap, "scrap", row.getBigDecimal(FIELD_ORDER_RPT_ENTRY_SCRAPPED));
                    addToMap(qtyMap, "rework", row.getBigDecimal(FIELD_ORDER_RPT_ENTRY_REWORK));
                    addToMap(qtyMap, "repair", row.getBigDecimal(FIELD_ORDER_RPT_ENTRY_REPAIR));
                }
            } finally { if (ds != null) ds.close(); }
        } catch (Exception e) {
            logger.error("queryOrderReportQtys ORM failed: " + e.getMessage(), e);
        }
        return resultMap;
    }

    /**
     * 构建按工单结果（按 工作中心_部门_物料 分组）
     * completedQty = 合格入库量，wipQty = 分录计划数量 - 分录合格入库量
     */
    private List<Map<String, Object>> buildByOrderResult(
            List<Map<String, Object>> orderList,
            Map<String, Map<String, BigDecimal>> orderReportQtys) {

        // Groups are keyed by the numbers, not the IDs, of work center, department and material,
        // so records sharing those numbers merge into one group.
        Map<String, Map<String, Object>> groupMap = new LinkedHashMap<>();

        for (Map<String, Object> order : orderList) {
            String wcName = getString(order, FIELD_ORDER_ENTRY_WC + ".name");
            String wcNumber = getString(order, FIELD_ORDER_ENTRY_WC + ".number");
            String deptName = getString(order, FIELD_ORDER_ENTRY_PRODUCEDEPT + ".name");
            String deptNumberVal = getString(order, FIELD_ORDER_ENTRY_PRODUCEDEPT + ".number");
            String materialName = getString(order, FIELD_ORDER_ENTRY_MASTERID + ".name");
            String materialNumber = getString(order, FIELD_ORDER_ENTRY_MASTERID + ".number");

            // buildGroupKey maps null to "", so a missing number and an empty number fall into the
            // same group.
            String groupKey = buildGroupKey(wcNumber, deptNumberVal, materialNumber);
            Map<String, Object> group = groupMap.computeIfAbsent(groupKey, k -> {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("workCenter", wcName);
                m.put("workCenterNum", wcNumber);
                m.put("dept", deptName);
                m.put("deptNum", deptNumberVal);
                m.put("material", materialName);
                m.put("materialNum", materialNumber);
                m.put("workshop", "");
                m.put("workshopNum", "");
                m.put("planQty", BigDecimal.ZERO);
                m.put("completedQty", BigDecimal.ZERO);
                m.put("wipQty", BigDecimal.ZERO);
                m.put("qualifiedQty", BigDecimal.ZERO);
                m.put("scrapQty", BigDecimal.ZERO);
                m.put("reworkQty", BigDecimal.ZERO);
                m.put("repairQty", BigDecimal.ZERO);
                return m;
            });

            // 计划数量
            Object baseObj = order.get(FIELD_ORDER_ENTRY_BASEQTY);
            BigDecimal baseQty = (baseObj instanceof BigDecimal) ? (BigDecimal) baseObj : BigDecimal.ZERO;

            // 合格入库数量
            Object quainwaObj = order.get(FIELD_ORDER_ENTRY_QUAINWAQTY);
            BigDecimal quainwaQty = (quainwaObj instanceof BigDecimal) ? (BigDecimal) quainwaObj : BigDecimal.ZERO;

            // 按行取 entryid（即 pom_mftorder.treeentryentity.id）匹配汇报数量
            Object entryIdObj = order.get(FIELD_ORDER_ENTRY_ID_ALIAS);
            // Report quantities are keyed by entry ID text. A missing entry ID becomes "", which
            // matches nothing.
            String entryIdStr = (entryIdObj != null) ? entryIdObj.toString() : "";
            Map<String, BigDecimal> reportQty;
            // A null report map is treated as no report data, so the four report quantities add
            // zero.
            if (orderReportQtys != null) {
                Map<String, BigDecimal> rptObj = orderReportQtys.get(entryIdStr);
                reportQty = (rptObj != null) ? rptObj : Collections.emptyMap();
            } else {
                reportQty = Collections.emptyMap();
            }

            addBigDecimal(group, "planQty", baseQty);
            // 完工入库 = 合格入库
            addBigDecimal(group, "completedQty", quainwaQty);
            // 在制数量 = 计划数量 - 完工入库
            BigDecimal entryWip = baseQty.subtract(quainwaQty);
            // In this method completed is the qualified inbound quantity, and WIP is plan minus
            // that quantity, clamped per entry: plan 10 with 4 inbound adds 6.
            if (entryWip.compareTo(BigDecimal.ZERO) > 0) {
                addBigDecimal(group, "wipQty", entryWip);
            }
            // addBigDecimal normalises zero sums to BigDecimal.ZERO, so groups without report data
            // show plain zeros.
            BigDecimal qualifiedVal = reportQty.get("qualified");
            addBigDecimal(group, "qualifiedQty", qualifiedVal != null ? qualifiedVal : BigDecimal.ZERO);
            BigDecimal scrapVal = reportQty.get("scrap");
            addBigDecimal(group, "scrapQty", scrapVal != null ? scrapVal : BigDecimal.ZERO);
            BigDecimal reworkVal = reportQty.get("rework");
            addBigDecimal(group, "reworkQty", reworkVal != null ? reworkVal : BigDecimal.ZERO);
            BigDecimal repairVal = reportQty.get("repair");
            addBigDecimal(group, "repairQty", repairVal != null ? repairVal : BigDecimal.ZERO);
        }

        List<Map<String, Object>> resultList = new ArrayList<>(groupMap.values());
        return resultList;
    }

    /**
     * 计算完工率、合格率、报废率、返工率、按时开工率、按时完工率。
     * 返工率分母：
     *   工单按方法：计划数量
     *   工艺路线按方法：合格+报废+返工+返修
     */
    private void computeRates(List<Map<String, Object>> resultList, boolean isByOrder) {
        // Passing null as the intent selects the default on-time-finish rate, completed quantity
        // on time over total quantity.
        computeRates(resultList, isByOrder, null);
    }

    private void computeRates(List<Map<String, Object>> resultList, boolean isByOrder, String intentOnTimeFinish) {
        // Each row is read defensively: any field that is missing or not a BigDecimal counts as
        // zero.
        for (Map<String, Object> item : resultList) {
            Object pObj = item.get("planQty");
            BigDecimal planQty = (pObj instanceof BigDecimal) ? (BigDecimal) pObj : BigDecimal.ZERO;
            Object cObj = item.get("completedQty");
            BigDecimal completedQty = (cObj instanceof BigDecimal) ? (BigDecimal) cObj : BigDecimal.ZERO;
            Object rObj = item.get("reworkQty");
            BigDecimal reworkQty = (rObj instanceof BigDecimal) ? (BigDecimal) rObj : BigDecimal.ZERO;
            Object qualInwaObj = item.get("qualifiedInwaQty");
            BigDecimal qualifiedInwaQty = (qualInwaObj instanceof BigDecimal) ? (BigDecimal) qualInwaObj : BigDecimal.ZERO;

            // ===== 完工率：合格入库 / 计划数量 =====
            if (planQty.compareTo(BigDecimal.ZERO) > 0) {
                // Each rate divides to four places HALF_UP, multiplies by 100 and rounds to two
                // places. For example, 37/120 gives 0.3083, then 30.8300, then "30.83%". A zero or
                // negative plan gives "0.00%".
                BigDecimal yieldRate = qualifiedInwaQty.divide(planQty, 4, RoundingMode.HALF_UP)
                        .multiply(new BigDecimal("100"))
                        .setScale(2, RoundingMode.HALF_UP);
                item.put("yieldRate", yieldRate.toString() + "%");
            } else {
                item.put("yieldRate", "0.00%");
            }

            // ===== 合格率：合格数量 / 计划数量 =====
            Object qualObj = item.get("qualifiedQty");
            // The qualified rate and the scrap rate below follow the same plan-quantity scheme as
            // yieldRate, with the same "0.00%" fallback.
            BigDecimal qualifiedQty = (qualObj instanceof BigDecimal) ? (BigDecimal) qualObj : BigDecimal.ZERO;
            if (planQty.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal qualifiedRate = qualifiedQty.divide(planQty, 4, RoundingMode.HALF_UP)
                        .multiply(new BigDecimal("100"))
                        .setScale(2, RoundingMode.HALF_UP);
                item.put("qualifiedRate", qualifiedRate.toString() + "%");
            } else {
                item.put("qualifiedRate", "0.00%");
            }

            // ===== 报废率：报废数量 / 计划数量 =====
            Object scrObj = item.get("scrapQty");
            BigDecimal scrapQty = (scrObj instanceof BigDecimal) ? (BigDecimal) scrObj : BigDecimal.ZERO;
            if (planQty.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal scrapRate = scrapQty.divide(planQty, 4, RoundingMode.HALF_UP)
                        .multiply(new BigDecimal("100"))
                        .setScale(2, RoundingMode.HALF_UP);
                item.put("scrapRate", scrapRate.toString() + "%");
            } else {
                item.put("scrapRate", "0.00%");
            }

            // ===== 返工率 =====
            BigDecimal totalBaseQty;
            // By-process denominator example: qualified 80 + scrap 5 + rework 10 + repair 5 = 100,
            // so a rework of 10 gives "10.00%". By-order rows use the plan quantity instead.
            if (!isByOrder) {
                // 工艺路线按方法：分母 = qualifiedQty + scrapQty + reworkQty + repairQty
                Object qObj = item.get("qualifiedQty");
                BigDecimal q = (qObj instanceof BigDecimal) ? (BigDecimal) qObj : BigDecimal.ZERO;
                Object sObj = item.get("scrapQty");
                BigDecimal s = (sObj instanceof BigDecimal) ? (BigDecimal) sObj : BigDecimal.ZERO;
                Object rwObj = item.get("reworkQty");
                BigDecimal rw = (rwObj instanceof BigDecimal) ? (BigDecimal) rwObj : BigDecimal.ZERO;
                Object rpObj = item.get("repairQty");
                BigDecimal rp = (rpObj instanceof BigDecimal) ? (BigDecimal) rpObj : BigDecimal.ZERO;
                totalBaseQty = q.add(s).add(rw).add(rp);
            } else {
                // 工单按方法：分母 = 计划数量
                totalBaseQty = planQty;
            }
            if (totalBaseQty.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal reworkRate = reworkQty.divide(totalBaseQty, 4, RoundingMode.HALF_UP)
                        .multiply(new BigDecimal("100"))
                        .setScale(2, RoundingMode.HALF_UP);
                item.put("reworkRate", reworkRate.toString() + "%");
            } else {
                item.put("reworkRate", "0.00%");
            }

            // ===== 按时开工率 =====
            int onTimeStartCnt = (item.get("_onTimeStartCount") instanceof Integer) ? (int) item.get("_onTimeStartCount") : 0;
            // The counters must be Integers; anything else counts as 0. For example, 3 of 4
            // entries started on time gives "75.00%", and no entries gives "0.00%".
            int totalEntryCnt = (item.get("_totalEntryCount") instanceof Integer) ? (int) item.get("_totalEntryCount") : 0;
            if (totalEntryCnt > 0) {
                BigDecimal onTimeStartRate = new BigDecimal(onTimeStartCnt)
                        .divide(new BigDecimal(totalEntryCnt), 4, RoundingMode.HALF_UP)
                        .multiply(new BigDecimal("100"))
                        .setScale(2, RoundingMode.HALF_UP);
                item.put("onTimeStartRate", onTimeStartRate.toString() + "%");
            } else {
                item.put("onTimeStartRate", "0.00%");
            }

            // ===== 按时完工率（口径由 intentOnTimeFinish 决定）=====
            if ("byQuantity".equals(intentOnTimeFinish)) {
                // 数量口径：按时入库数量 / 计划数量
                BigDecimal onTimeByQty = (item.get("_onTimeFinishByQty") instanceof BigDecimal) ? (BigDecimal) item.get("_onTimeFinishByQty") : BigDecimal.ZERO;
                // The by-quantity mode divides the on-time inbound quantity by the plan quantity.
                // If enrichOnTimeFinishByQuantity wrote nothing, the numerator is zero and the
                // rate is "0.00%".
                if (planQty.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal rate = onTimeByQty.divide(planQty, 4, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_UP);
                    item.put("onTimeFinishRate", rate.toString() + "%");
                } else {
                    item.put("onTimeFinishRate", "0.00%");
                }
            } else {
                // 默认：按时完成数量 / 总数量
                BigDecimal onTimeFinishQty = (item.get("_onTimeFinishQty") instanceof BigDecimal) ? (BigDecimal) item.get("_onTimeFinishQty") : BigDecimal.ZERO;
                // The default mode divides the on-time quantity by the total quantity, each
                // accumulated by the aggregation paths.
                BigDecimal totalReportQty = (item.get("_totalReportQty") instanceof BigDecimal) ? (BigDecimal) item.get("_totalReportQty") : BigDecimal.ZERO;
                if (totalReportQty.compareTo(BigDecimal.ZERO) > 0) {
                    BigDecimal onTimeFinishRate = onTimeFinishQty
                            .divide(totalReportQty, 4, RoundingMode.HALF_UP)
                            .multiply(new BigDecimal("100"))
                            .setScale(2, RoundingMode.HALF_UP);
                    item.put("onTimeFinishRate", onTimeFinishRate.toString() + "%");
                } else {
                    item.put("onTimeFinishRate", "0.00%");
                }
            }

            // 清理内部字段（不暴露给前端）
            item.remove("_onTimeStartCount");
            // The internal fields, including qualifiedInwaQty, are deleted after use. Running
            // computeRates again on the same rows would find no counters and produce "0.00%" for
            // the yield and on-time rates.
            item.remove("_totalEntryCount");
            item.remove("_onTimeFinishQty");
            item.remove("_totalReportQty");
            item.remove("_onTimeFinishByQty");
            item.remove("_planEndTime");
            item.remove("_entryPlanEndMap");
            item.remove("qualifiedInwaQty");
        }
    }

    /**
     * 按时完工率（数量口径）
     * 查询 im_mdc_mftmanuinbill 中 billentry.manuentryid 属于各条目分录的入库单分录，
     * 累加 biztime ≤ 该分录计划完工时间的 baseqty，写入 _onTimeFinishByQty。
     * 查询失败时不写入（记录告警日志）。
     */
    private void enrichOnTimeFinishByQuantity(List<Map<String, Object>> resultList) {
        // Plan end times from all rows are merged into one map, so one query covers every entry.
        // An entry listed in several rows keeps the last value put.
        Map<Long, Date> entryPlanEndMap = new HashMap<>();
        for (Map<String, Object> item : resultList) {
            Object mapObj = item.get("_entryPlanEndMap");
            if (mapObj instanceof Map) {
                entryPlanEndMap.putAll((Map<Long, Date>) mapObj);
            }
        }
        // Without any plan end times there is nothing to match, so the method returns without
        // writing _onTimeFinishByQty.
        if (entryPlanEndMap.isEmpty()) {
            return;
        }

        // No date window is applied to inbound bills here. Every status-C inbound row of these
        // entries is read, and only biztime against the entry's plan end decides whether it
        // counts.
        List<QFilter> filters = new ArrayList<>();
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter("billentry.manuentryid", "in", entryPlanEndMap.keySet()));
        String selectFields = "billentry.manuentryid AS entryid, billentry.baseqty AS baseqty, biztime";

        Map<Long, BigDecimal> entryOnTimeQty = new HashMap<>();
        try {
            DataSet ds = QueryServiceHelper.queryDataSet(
                    this.getClass().getName() + "-onTimeFinishByQty",
                    "im_mdc_mftmanuinbill", selectFields,
                    filters.toArray(new QFilter[0]), null);
            try {
                for (Row row : ds) {
                    Long entryId = row.getLong("entryid");
                    Date planEnd = entryPlanEndMap.get(entryId);
                    Date bizTime = row.getDate("biztime");
                    // An inbound row counts when its biztime is not after its entry's plan end.
                    // With two bills, 30 before the plan end and 20 after it, the entry gets 30.
                    if (planEnd != null && bizTime != null && !bizTime.after(planEnd)) {
                        BigDecimal qty = row.getBigDecimal("baseqty");
                        if (qty != null) {
                            entryOnTimeQty.merge(entryId, qty, BigDecimal::add);
                        }
                    }
                }
            } finally {
                if (ds != null) ds.close();
            }
        } catch (Exception e) {
            // On failure nothing is written, so every row falls back to a zero numerator in
            // computeRates.
            logger.warn("enrichOnTimeFinishByQuantity 查询失败: {}", e.getMessage());
            return;
        }

        for (Map<String, Object> item : resultList) {
            // Each row sums the on-time totals of the entries in its entryIds list. Rows whose
            // entryIds is not a List are left untouched.
            Object entryIdsObj = item.get("entryIds");
            if (entryIdsObj instanceof List) {
                BigDecimal groupOnTimeQty = BigDecimal.ZERO;
                for (Object idObj : (List<?>) entryIdsObj) {
                    if (idObj instanceof Number) {
                        BigDecimal qty = entryOnTimeQty.get(((Number) idObj).longValue());
                        if (qty != null) {
                            groupOnTimeQty = groupOnTimeQty.add(qty);
                        }
                    }
                }
                item.put("_onTimeFinishByQty", groupOnTimeQty);
            }
        }
    }

    /**
     * 直接查询 sfc_manftech 获取工艺路线工序分录
     * 过滤：billstatus='C' + planfinishtime 日期区间 + 组织/生产车间/工作中心/工序车间 + 数据权限
     *
     * @param orgIds        组织筛选
     * @param start         开始日期
     * @param end           结束日期
     * @param workCenterIds 工作中心筛选
     * @param workshopIds   车间筛选
     * @param deptIds       生产车间筛选
     * @return 工艺路线工序分录列表
     */
    private List<Map<String, Object>> queryProcessTechDirect(
            Set<Long> orgIds, Date start, Date end,
            Set<Long> workCenterIds, Set<Long> workshopIds, Set<Long> deptIds) {

        List<Map<String, Object>> resultList = new ArrayList<>();

        // Route header status and plan finish window, then optional org, production-workshop,
        // operation work-center and operation-workshop filters, with data-permission filters ANDed
        // last.
        QFilter filter = new QFilter(FIELD_TECH_STATUS, "=", "C");
        filter = filter.and(FIELD_TECH_PLANFINISHTIME, ">=", start)
                .and(FIELD_TECH_PLANFINISHTIME, "<=", end);
        if (orgIds != null && !orgIds.isEmpty()) {
            filter = filter.and(FIELD_TECH_ORG, "in", orgIds);
        }
        if (deptIds != null && !deptIds.isEmpty()) {
            filter = filter.and(FIELD_TECH_PRODUCTIONWORKSHOP, "in", deptIds);
        }
        if (workCenterIds != null && !workCenterIds.isEmpty()) {
            filter = filter.and(FIELD_TECH_ENTRY_WC, "in", workCenterIds);
        }
        if (workshopIds != null && !workshopIds.isEmpty()) {
            filter = filter.and(FIELD_TECH_ENTRY_WORKSHOP, "in", workshopIds);
        }
        // 数据权限过滤：根据用户对 sfc_manftech 的查看权限限制可访问的数据
        for (QFilter pf : AgentDataPermHelper
                .getPermFilters(ENTITY_MFT_TECH)) {
            filter = filter.and(pf);
        }

        // The route's cumulative quantities and the operation's plan and actual times are
        // selected, so both aggregation paths can work from these rows alone.
        String selectFields = FIELD_TECH_ORG + " AS orgId"
                + "," + FIELD_TECH_ORG + ".number AS orgNumber"
                + "," + FIELD_TECH_ORG + ".name AS orgName"
                + "," + FIELD_TECH_ENTRY_WC + " AS wcId"
                + "," + FIELD_TECH_ENTRY_WORKSHOP + " AS wsId"
                + "," + FIELD_TECH_ENTRY_WORKSHOP + ".number AS wsNumber"
                + "," + FIELD_TECH_ENTRY_WORKSHOP + ".name AS wsName"
                + "," + FIELD_TECH_ENTRY_PLANQTY + " AS planQty"
                + "," + FIELD_TECH_ENTRY_QUALIFY + " AS qualifiedQty"
                + "," + FIELD_TECH_ENTRY_REPORT + " AS reportbaseqty"
                + "," + FIELD_TECH_ENTRY_JUNK + " AS scrapQty"
                + "," + FIELD_TECH_ENTRY_REWORK + " AS reworkQty"
                + "," + FIELD_TECH_ENTRY_REPAIR + " AS repairQty"
                + ",mftentryseq.id AS mftEntryId"
                + ",mftentryseq.materielmasterid AS matId"
                + ",mftentryseq.materielmasterid.number AS matNumber"
                + ",mftentryseq.materielmasterid.name AS matName"
                + "," + FIELD_TECH_ENTRY_OPRDESC + " AS oprDesc"
                + "," + ENTRY_TECH + ".oprno AS oprNo"
                + "," + ENTRY_TECH + ".oproperation AS oproperation"
                + "," + ENTRY_TECH + ".oproperation.number AS oprCode"
                + "," + ENTRY_TECH + ".oproperation.name AS oprName"
                // 时间字段（用于按时开工率/按时完工率计算）
                + "," + FIELD_TECH_ENTRY_PLANBEGIN + " AS planStartTime"
                + "," + FIELD_TECH_ENTRY_ACTUALSTART + " AS actualStartTime"
                + "," + FIELD_TECH_ENTRY_ACTUALCOMP + " AS actualEndTime"
                + "," + FIELD_TECH_ENTRY_PLANFINISH + " AS planEndTime"
                + ",mftentryseq.planendtime AS entryPlanEndTime";

        DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName() + "-processTechDirect",
                ENTITY_MFT_TECH, selectFields, filter.toArray(), null);

        try {
            for (Row row : ds) {
                // Each map is one operation row. Quantities stay as read, possibly null, and
                // readers wrap them in nvl or instanceof checks.
                Map<String, Object> item = new HashMap<>(18);
                item.put("orgId", row.getString("orgId"));
                item.put("orgNumber", row.getString("orgNumber"));
                item.put("orgName", row.getString("orgName"));
                item.put("wcId", row.getString("wcId"));
                item.put("wsId", row.getString("wsId"));
                item.put("wsNumber", row.getString("wsNumber"));
                item.put("wsName", row.getString("wsName"));
                item.put("planQty", row.getBigDecimal("planQty"));
                item.put("qualifiedQty", row.getBigDecimal("qualifiedQty"));
                item.put("reportbaseqty", row.getBigDecimal("reportbaseqty"));
                item.put("scrapQty", row.getBigDecimal("scrapQty"));
                item.put("reworkQty", row.getBigDecimal("reworkQty"));
                item.put("repairQty", row.getBigDecimal("repairQty"));
                item.put("mftEntryId", row.getLong("mftEntryId"));
                item.put("matId", row.getString("matId"));
                item.put("matNumber", row.getString("matNumber"));
                item.put("matName", row.getString("matName"));
                item.put("oprDesc", row.getString("oprDesc"));
                item.put("oprSeq", row.getString("oprNo"));
                item.put("oprCode", row.getString("oprCode"));
                item.put("oprName", row.getString("oprName"));
                // 时间字段
                item.put("planStartTime", row.getDate("planStartTime"));
                item.put("actualStartTime", row.getDate("actualStartTime"));
                item.put("actualEndTime", row.getDate("actualEndTime"));
                item.put("planEndTime", row.getDate("planEndTime"));
                item.put("entryPlanEndTime", row.getDate("entryPlanEndTime"));
                resultList.add(item);
            }
        } finally {
            if (ds != null) ds.close();
        }
        return resultList;
    }

    /**
     * 向分组中累加数量（delta 不允许为 null）
     */
    private void addGroupQty(Map<String, Object> group, String key, BigDecimal delta) {
        // A null delta throws NullPointerException, which is why callers pass nvl or getOrDefault
        // results. An existing value that is missing or not a BigDecimal is treated as zero.
        Objects.requireNonNull(delta, "delta");
        Object existingObj = group.get(key);
        BigDecimal existing = (existingObj instanceof BigDecimal) ? (BigDecimal) existingObj : BigDecimal.ZERO;
        group.put(key, existing.add(delta));
    }

    /**
     * 单位换算：将分录单位数量换算为基本单位数量
     *
     * @param qtyInUnit  换算前的数量（分录单位）
     * @param unitId     分录单位ID
     * @param baseunitId 基本单位ID
     * @param materialId 物料ID
     * @return 换算后的数量；单位信息缺失、单位相同或换算失败时返回原数量
     */
    private BigDecimal convertToBaseUnit(BigDecimal qtyInUnit, Long unitId, Long baseunitId, Long materialId) {
        // Null or any zero value, of any scale, returns BigDecimal.ZERO without a conversion call.
        if (qtyInUnit == null || qtyInUnit.compareTo(BigDecimal.ZERO) == 0) {
            return BigDecimal.ZERO;
        }
        if (unitId == null || baseunitId == null || materialId == null) {
            return qtyInUnit; // 单位信息缺失时不换算
        }
        // The same unit on both sides needs no conversion, so the input quantity is returned as
        // is.
        if (unitId.equals(baseunitId)) {
            return qtyInUnit; // 单位相同，无需换算
        }
        // A null result or an exception from UnitConvertHelper falls back to the unconverted
        // quantity; an exception is also logged as a warning.
        try {
            StringBuilder errInfo = new StringBuilder();
            BigDecimal baseQty = UnitConvertHelper
                    .calculateNewQty(qtyInUnit, baseunitId, unitId, materialId, errInfo);
            return (baseQty != null) ? baseQty : qtyInUnit;
        } catch (Exception e) {
            logger.warn("单位换算失败 qty=" + qtyInUnit + " unitId=" + unitId + " baseunitId=" + baseunitId + " matId=" + materialId + ": " + e.getMessage());
            return qtyInUnit; // 换算失败 fallback
        }
    }

    /**
     * 构建 orderId → 所属分组数映射
     *
     * @param groupOrderIds groupKey → 订单ID列表
     * @return orderId → 分组数
     */
    private Map<Long, Integer> buildOrderGroupCount(Map<String, List<Long>> groupOrderIds) {
        Map<Long, Set<String>> orderGroupKeys = new HashMap<>(groupOrderIds.size());
        // An order listed under groups A and B gets a count of 2. Listing it twice under the same
        // group still counts once, because keys are collected in a set.
        for (Map.Entry<String, List<Long>> entry : groupOrderIds.entrySet()) {
            String groupKey = entry.getKey();
            for (Long orderId : entry.getValue()) {
                orderGroupKeys.computeIfAbsent(orderId, k -> new HashSet<>()).add(groupKey);
            }
        }
        Map<Long, Integer> result = new HashMap<>(orderGroupKeys.size());
        for (Map.Entry<Long, Set<String>> entry : orderGroupKeys.entrySet()) {
            result.put(entry.getKey(), entry.getValue().size());
        }
        return result;
    }

    /**
     * 工单按方法分页结果合并
     * 将当前页分组转换为前端结果行，数量取分组内聚合值（计划/完工/在制保留两位小数），
     * 并透传 computeRates / enrichOnTimeFinishByQuantity 所需的内部字段与 entryIds。
     *
     * @param pageGroups 当前页分组列表
     * @return 当前页结果列表
     */
    private List<Map<String, Object>> mergeByOrderPagedResult(List<Map<String, Object>> pageGroups) {
        List<Map<String, Object>> resultList = new ArrayList<>(pageGroups.size());
        // Each page group becomes a new map holding display keys and the values computeRates
        // needs; fields not copied here, such as total_cnt, stay behind on the group map.
        for (Map<String, Object> g : pageGroups) {
            String orgNumber = getString(g, "org_number");
            String orgName = getString(g, "org_name");
            String wcNumber = getString(g, "wc_number");
            String wcName = getString(g, "wc_name");
            String deptNumber = getString(g, "dept_number");
            String deptName = getString(g, "dept_name");
            String matNumber = getString(g, "mat_number");
            String matName = getString(g, "mat_name");

            Map<String, Object> item = new LinkedHashMap<>(20);
            item.put("org", orgName);
            item.put("orgNum", orgNumber);
            item.put("workCenter", wcName);
            item.put("workCenterNum", wcNumber);
            item.put("dept", deptName);
            item.put("deptNum", deptNumber);
            item.put("material", matName);
            item.put("materialNum", matNumber);
            item.put("workshop", "");
            item.put("workshopNum", "");

            // 合格/报废/返工/返修：使用分组内汇总值
            item.put("qualifiedQty", nvl(g.get("qualified_qty")));
            // The four report-based quantities go through nvl, so groups that never received a
            // report value show zero.
            item.put("scrapQty", nvl(g.get("scrap_qty")));
            item.put("reworkQty", nvl(g.get("rework_qty")));
            item.put("repairQty", nvl(g.get("repair_qty")));
            // 合格入库：分组内汇总值（供 computeRates 使用）
            item.put("qualifiedInwaQty", nvl(g.get("qualified_inwa_qty")));

            // 计划/完工/在制：分组内汇总值
            Object plObj = g.get("plan_qty");
            // Plan, completed and WIP are rounded to two places HALF_UP here, before rates are
            // computed.
            BigDecimal planQty = (plObj instanceof BigDecimal) ? (BigDecimal) plObj : BigDecimal.ZERO;
            Object cmObj = g.get("completed_qty");
            BigDecimal completedQty = (cmObj instanceof BigDecimal) ? (BigDecimal) cmObj : BigDecimal.ZERO;
            item.put("planQty", planQty.setScale(2, RoundingMode.HALF_UP));
            item.put("completedQty", completedQty.setScale(2, RoundingMode.HALF_UP));
            Object wiObj = g.get("wip_qty");
            BigDecimal wipQty = (wiObj instanceof BigDecimal) ? (BigDecimal) wiObj : BigDecimal.ZERO;
            item.put("wipQty", wipQty.setScale(2, RoundingMode.HALF_UP));

            // ====== 指标字段透传（供 computeRates 计算） ======
            item.put("_onTimeStartCount", g.get("_onTimeStartCount"));
            // The counters are copied by reference for computeRates, which removes them from this
            // row after use.
            item.put("_totalEntryCount", g.get("_totalEntryCount"));
            item.put("_onTimeFinishQty", g.get("_onTimeFinishQty"));
            item.put("_totalReportQty", g.get("_totalReportQty"));
            // _planEndTime / _entryPlanEndMap 透传（按时完工率数量口径使用）
            item.put("_planEndTime", g.get("_planEndTime"));
            // The plan-end map is passed by reference for enrichOnTimeFinishByQuantity, which only
            // reads it.
            item.put("_entryPlanEndMap", g.get("_entryPlanEndMap"));
            // 分组 entryIds 传递给前端
            Object entryIdsObj = g.get("_entryIds");
            // The entry ID set is copied into a list, the form that enrichOnTimeFinishByQuantity
            // recognises.
            if (entryIdsObj instanceof Set) {
                item.put("entryIds", new ArrayList<Long>((Set<Long>) entryIdsObj));
            }

            resultList.add(item);
        }
        return resultList;
    }

    /**
     * 工艺路线按方法分页结果合并
     * 将当前页分组转换为前端结果行（含工序描述/序号/编码/名称），
     * 数量取分组内聚合值（完工/合格/报废/返工/返修来自工序汇报单），
     * 并透传 computeRates 所需的内部字段与 entryIds。
     */
    private List<Map<String, Object>> mergeByProcessPagedResult(
            List<Map<String, Object>> pageGroups,
            Map<String, List<Long>> groupOrderIds,
            Map<Long, BigDecimal> completedQtyMap,
            Map<Long, BigDecimal> orderPlanQtyMap,
            Map<Long, Integer> orderGroupCount) {

        List<Map<String, Object>> resultList = new ArrayList<>(pageGroups.size());
        for (Map<String, Object> g : pageGroups) {
            // IDs are converted to text, with null becoming "", before the group key is built from
            // them.
            String orgTechId = (g.get("org_id") != null) ? g.get("org_id").toString() : "";
            String orgNumber = getString(g, "org_number");
            String orgName = getString(g, "org_name");
            String wcId = (g.get("wc_id") != null) ? g.get("wc_id").toString() : "";
            String wsId = (g.get("ws_id") != null) ? g.get("ws_id").toString() : "";
            String wsNumber = getString(g, "ws_number");
            String wsName = getString(g, "ws_name");
            String matId = (g.get("mat_id") != null) ? g.get("mat_id").toString() : "";
            String groupKey = buildGroupKey(orgTechId, wcId, wsId, matId);
            String wcNumber = getString(g, "wc_number");
            String wcName = getString(g, "wc_name");
            // Workshop number and name are taken as stored on the group, not looked up again.
            String[] wsInfo = new String[]{wsNumber, wsName};
            String matNumber = getString(g, "mat_number");
            String matName = getString(g, "mat_name");

            Map<String, Object> item = new LinkedHashMap<>(22);
            item.put("org", orgName);
            item.put("orgNum", orgNumber);
            item.put("workCenter", wcName);
            item.put("workCenterNum", wcNumber);
            item.put("dept", "");
            item.put("deptNum", "");
            item.put("material", matName);
            item.put("materialNum", matNumber);
            item.put("workshop", wsInfo[1]);
            item.put("workshopNum", wsInfo[0]);
            // 工序明细字段
            item.put("oprDesc", getString(g, "opr_desc"));
            // The operation number is exposed as oprSeq text, while detail rows hold it as a
            // BigDecimal.
            item.put("oprSeq", getString(g, "opr_no"));
            item.put("oprCode", getString(g, "opr_code"));
            item.put("oprName", getString(g, "opr_name"));
            // 合格/报废/返工/返修：使用分组内汇总值
            item.put("qualifiedQty", nvl(g.get("qualified_qty")));
            // Report-based quantities go through nvl, so operations without report data show zero.
            item.put("scrapQty", nvl(g.get("scrap_qty")));
            item.put("reworkQty", nvl(g.get("rework_qty")));
            item.put("repairQty", nvl(g.get("repair_qty")));
            // 合格入库：分组内汇总的 oprtotalqualifiedbaseqty（供 computeRates 使用）
            item.put("qualifiedInwaQty", nvl(g.get("qualified_inwa_qty")));
            // 计划/完工/在制：分组内汇总值
            Object plObj = g.get("plan_qty");
            // Rounding to two places happens here, as in the by-order merge.
            BigDecimal planQty = (plObj instanceof BigDecimal) ? (BigDecimal) plObj : BigDecimal.ZERO;
            Object cmObj = g.get("completed_qty");
            BigDecimal completedQty = (cmObj instanceof BigDecimal) ? (BigDecimal) cmObj : BigDecimal.ZERO;
            item.put("planQty", planQty.setScale(2, RoundingMode.HALF_UP));
            item.put("completedQty", completedQty.setScale(2, RoundingMode.HALF_UP));
            Object wiObj = g.get("wip_qty");
            BigDecimal wipQty = (wiObj instanceof BigDecimal) ? (BigDecimal) wiObj : BigDecimal.ZERO;
            item.put("wipQty", wipQty.setScale(2, RoundingMode.HALF_UP));
            // ====== 指标字段透传 ======
            item.put("_onTimeStartCount", g.get("_onTimeStartCount"));
            // Counters are passed by reference for computeRates.
            item.put("_totalEntryCount", g.get("_totalEntryCount"));
            item.put("_onTimeFinishQty", g.get("_onTimeFinishQty"));
            item.put("_totalReportQty", g.get("_totalReportQty"));
            item.put("_entryPlanEndMap", g.get("_entryPlanEndMap"));
            // 分组 entryIds 传递给前端
            Object entryIdsObj = g.get("_entryIds");
            // The order-entry ID set becomes the entryIds list for this operation group.
            if (entryIdsObj instanceof Set) {
                item.put("entryIds", new ArrayList<Long>((Set<Long>) entryIdsObj));
            }
            resultList.add(item);
        }
        return resultList;
    }

    /**
     * 按工单ID批量查询工序数据（sfc_manftech），并从 pom_mftorder 补充组织/部门/物料/工作中心
     *
     * @param orderIds       工单ID列表
     * @param workCenterIds  工作中心筛选
     * @param workshopIds    车间筛选
     * @return 工序数据列表
     */
    private List<Map<String, Object>> queryChartTechData(
            List<Long> orderIds, Set<Long> workCenterIds, Set<Long> workshopIds) {

        List<Map<String, Object>> resultList = new ArrayList<>();
        // An empty order list returns at once, before either query.
        if (orderIds.isEmpty()) return resultList;

        // ===== 第一步：从 pom_mftorder 批量查 orderId → orgId/deptId/matId/工作中心 映射 =====
        QFilter orderFilter = new QFilter("billstatus", "=", "C")
                .and("id", "in", orderIds);
        // Org, department, material and work center are read per order; putIfAbsent keeps the
        // first entry's values when an order has several entries.
        String orderSelectFields = "id,org AS orgId,"
                + ENTRY_MFT_ORDER + ".producedept AS deptId,"
                + ENTRY_MFT_ORDER + ".materielmasterid AS matId,"
                + ENTRY_MFT_ORDER + ".workcenter AS orderWcId";

        // 以 orderId 为 key 缓存映射
        Map<Long, String> orderOrgMap = new HashMap<>();
        // The four maps are keyed by order ID and used to stamp order-level attributes onto each
        // route row below.
        Map<Long, String> orderDeptMap = new HashMap<>();
        Map<Long, String> orderMatIdMap = new HashMap<>();
        Map<Long, String> orderWcIdMap = new HashMap<>();

        DataSet ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName() + "-chartOrderDept",
                ENTITY_MFT_ORDER, orderSelectFields, orderFilter.toArray(), null);
        try {
            for (Row row : ds) {
                Long orderId = row.getLong("id");
                String orgId = row.getString("orgId");
                String deptId = row.getString("deptId");
                String matId = row.getString("matId");
                String orderWcId = row.getString("orderWcId");
                if (orderId != null) {
                    if (orgId != null) orderOrgMap.putIfAbsent(orderId, orgId);
                    if (deptId != null) orderDeptMap.putIfAbsent(orderId, deptId);
                    if (matId != null) orderMatIdMap.putIfAbsent(orderId, matId);
                    if (orderWcId != null) orderWcIdMap.putIfAbsent(orderId, orderWcId);
                }
            }
        } finally {
            if (ds != null) ds.close();
        }

        // ===== 第二步：查 sfc_manftech 工序分录 =====
        List<String> orderIdStrs = longListToStringList(orderIds);
        // Routes are matched by manufactureorderid as text, so the order IDs are converted to
        // strings for the IN filter.
        QFilter techFilter = new QFilter(FIELD_TECH_ORDERID, "in", orderIdStrs)
                .and(FIELD_TECH_STATUS, "=", "C");
        if (workCenterIds != null && !workCenterIds.isEmpty()) {
            techFilter = techFilter.and(FIELD_TECH_ENTRY_WC, "in", workCenterIds);
        }
        if (workshopIds != null && !workshopIds.isEmpty()) {
            techFilter = techFilter.and(FIELD_TECH_ENTRY_WORKSHOP, "in", workshopIds);
        }

        String techSelectFields = FIELD_TECH_ORDERID + " AS orderId"
                + "," + FIELD_TECH_ENTRY_WC + " AS wcId"
                + "," + FIELD_TECH_ENTRY_WORKSHOP + " AS wsId"
                + "," + FIELD_TECH_ENTRY_PLANQTY + " AS planQty"
                + "," + FIELD_TECH_ENTRY_QUALIFY + " AS qualifiedQty"
                + "," + FIELD_TECH_ENTRY_JUNK + " AS scrapQty"
                + "," + FIELD_TECH_ENTRY_REWORK + " AS reworkQty"
                + "," + FIELD_TECH_ENTRY_REPAIR + " AS repairQty";

        ds = QueryServiceHelper.queryDataSet(
                this.getClass().getName() + "-chartTechData",
                ENTITY_MFT_TECH, techSelectFields, techFilter.toArray(), null);
        try {
            for (Row row : ds) {
                Map<String, Object> item = new HashMap<>(11);
                String orderIdStr = row.getString("orderId");
                // Blank order references are skipped. The rest are parsed as Long, and a
                // non-numeric value throws after the finally closes the DataSet.
                if (orderIdStr == null || orderIdStr.isEmpty()) continue;
                Long orderId = Long.parseLong(orderIdStr);
                // 从 pom_mftorder 映射获取 org/dept/material
                item.put("orderId", orderId);
                // Attributes missing from the order maps become "", so route rows of unknown
                // orders still appear with blank order attributes.
                item.put("orgId", orderOrgMap.getOrDefault(orderId, ""));
                item.put("wcId", row.getString("wcId"));
                item.put("wsId", row.getString("wsId"));
                item.put("deptId", orderDeptMap.getOrDefault(orderId, ""));
                item.put("matId", orderMatIdMap.getOrDefault(orderId, ""));
                item.put("orderWcId", orderWcIdMap.getOrDefault(orderId, ""));
                item.put("planQty", row.getBigDecimal("planQty"));
                item.put("qualifiedQty", row.getBigDecimal("qualifiedQty"));
                item.put("scrapQty", row.getBigDecimal("scrapQty"));
                item.put("reworkQty", row.getBigDecimal("reworkQty"));
                item.put("repairQty", row.getBigDecimal("repairQty"));
                resultList.add(item);
            }
        } finally {
            if (ds != null) ds.close();
        }
        return resultList;
    }

    /**
     * 将基础资料 ID 解析为 number / name
     * 使用 BusinessDataServiceHelper.loadSingle 加载基础资料，结果（含失败时的空值）写入缓存。
     *
     * @param entityNumber 基础资料实体编号
     * @param id           主键ID（字符串）
     * @param cache        本地缓存（避免重复查询）
     * @return [number, name]
     */
    private String[] resolveBaseDataNames(String entityNumber, String id, Map<String, String[]> cache) {
        // Blank or "0" IDs return two empty strings without a lookup and without touching the
        // cache.
        if (id == null || id.trim().isEmpty() || "0".equals(id.trim())) {
            return new String[]{"", ""};
        }
        // A cached entry, including a cached failure, is returned without querying again.
        if (cache.containsKey(id)) return cache.get(id);
        try {
            // A non-numeric ID makes parseLong throw. The catch logs it, and the empty result is
            // cached below.
            DynamicObject obj = BusinessDataServiceHelper.loadSingle(
                    Long.parseLong(id), entityNumber);
            if (obj != null) {
                String number = obj.getString("number");
                String name = obj.getString("name");
                String[] result = {(number != null) ? number : "", (name != null) ? name : ""};
                cache.put(id, result);
                return result;
            }
        } catch (Exception e) {
            logger.warn("resolveBaseDataNames failed for entity={} id={}: {}", entityNumber, id, e.getMessage());
        }
        // A missing record or a failed load is cached as two empty strings, so the same ID is not
        // retried within this cache's lifetime.
        String[] result = {"", ""};
        cache.put(id, result);
        return result;
    }

    /**
     * 车间解析：mpdm_workcentre → mpdm_workshopsetup → workshoporg
     * 优先取车间设置的车间组织 number/name，取不到时取车间设置自身的 number/name。
     *
     * @param wcId      工作中心ID
     * @param wsCache   工作中心→车间 number/name 缓存（可为 null）
     * @return [number, name]，解析失败时为空串
     */
    private String[] resolveWorkshopFromWorkCenter(String wcId,
            Map<String, String[]> wsCache) {
        // Blank or "0" work-center IDs return two empty strings without a lookup.
        if (wcId == null || wcId.trim().isEmpty() || "0".equals(wcId.trim())) {
            return new String[]{"", ""};
        }
        try {
            // 检查工作中心→车间映射缓存
            String cacheKey = "wc_" + wcId;
            // Cache keys carry a "wc_" prefix, so one map can be shared with other kinds of keys
            // without collisions.
            if (wsCache != null && wsCache.containsKey(cacheKey)) {
                return wsCache.get(cacheKey);
            }
            DynamicObject wc = BusinessDataServiceHelper.loadSingle(
                    Long.parseLong(wcId), "mpdm_workcentre");
            if (wc != null) {
                // A work center without a workshop reference falls through to the empty result,
                // which is not cached.
                DynamicObject wsSetup = wc.getDynamicObject("workshop");
                if (wsSetup != null) {
                    // 从 mpdm_workshopsetup 取 workshoporg
                    String[] result = resolveFromWorkshopOrg(wsSetup);
                    // The workshop organisation is preferred. Only when it cannot be read are the
                    // workshop setup's own number and name used, and only when that number is
                    // non-empty.
                    if (result != null) {
                        if (wsCache != null) wsCache.put(cacheKey, result);
                        return result;
                    }
                    // fallback: 直接从 mpdm_workshopsetup 取 number/name
                    String wsNumber = wsSetup.getString("number");
                    // A setup with a blank number yields the empty result, which is returned
                    // without caching.
                    String wsName = wsSetup.getString("name");
                    if (wsNumber != null && !wsNumber.isEmpty()) {
                        result = new String[]{wsNumber, (wsName != null) ? wsName : ""};
                        if (wsCache != null) wsCache.put(cacheKey, result);
                        return result;
                    }
                }
            }
        } catch (Exception e) {
            logger.error("resolveWorkshopFromWorkCenter EXCEPTION: " + e.getMessage(), e);
        }
        // Failures and empty lookups are not cached here, so the next call for the same work
        // center tries again.
        return new String[]{"", ""};
    }

    /**
     * 加载 mpdm_workshopsetup，取其 workshoporg 的 number/name。
     * 返回 null 表示无法取得（id 无效、加载失败、workshoporg 为空或编码为空），需要 fallback。
     */
    private String[] resolveFromWorkshopOrg(DynamicObject wsSetup) {
        try {
            // A null or zero ID means no record to load, so the caller falls back to the setup's
            // own fields.
            Long wsId = wsSetup.getLong("id");
            if (wsId == null || wsId == 0) {
                return null;
            }
            // The setup is loaded by ID and workshoporg is read from the loaded record; a null
            // record or a null organisation also tells the caller to fall back.
            DynamicObject fullWsSetup = BusinessDataServiceHelper.loadSingle(
                    wsId, "mpdm_workshopsetup");
            if (fullWsSetup == null) {
                return null;
            }
            DynamicObject org = fullWsSetup.getDynamicObject("workshoporg");
            if (org == null) {
                return null;
            }
            String number = org.getString("number");
            String name = org.getString("name");
            // An organisation with a blank number counts as unusable; a blank name alone is
            // accepted and shown as "".
            if (number == null || number.isEmpty()) {
                return null;
            }
            return new String[]{number, (name != null) ? name : ""};
        } catch (Exception e) {
            logger.error("resolveFromWorkshopOrg failed: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * 内存过滤 orderList 的工作中心/部门维度
     *
     * @param orderList       原始工单数据列表
     * @param workCenterIds   工作中心筛选
     * @param deptIds         部门筛选
     * @return 过滤后的工单列表（无筛选时返回原列表）
     */
    private List<Map<String, Object>> filterOrderListInMemory(List<Map<String, Object>> orderList,
            Set<Long> workCenterIds, Set<Long> deptIds) {
        // 如果所有参数为空/null，直接返回原列表
        if ((workCenterIds == null || workCenterIds.isEmpty())
                && (deptIds == null || deptIds.isEmpty())) {
            // With neither filter set, the original list object is returned, not a copy.
            return orderList;
        }
        List<Map<String, Object>> filtered = new ArrayList<>(orderList.size());
        for (Map<String, Object> row : orderList) {
            boolean match = true;
            // 工作中心过滤
            if (workCenterIds != null && !workCenterIds.isEmpty()) {
                // IDs are read as text and parsed with toLong. A row with a missing or non-numeric
                // ID gets null, which no filter set contains, so the row is excluded.
                if (!workCenterIds.contains(toLong(getString(row, FIELD_ORDER_ENTRY_WC)))) {
                    match = false;
                }
            }
            // 部门过滤
            if (deptIds != null && !deptIds.isEmpty()) {
                // Both filters must match when both are given; a row failing either one is
                // dropped.
                if (!deptIds.contains(toLong(getString(row, FIELD_ORDER_ENTRY_PRODUCEDEPT)))) {
                    match = false;
                }
            }
            if (match) filtered.add(row);
        }
        return filtered;
    }

    // ==================== 通用解析 & 工具方法 ====================

    /**
     * 安全解析日期（yyyy-MM-dd 格式）
     *
     * @param dateStr 日期字符串
     * @return Date 或 null
     */
    private Date parseDate(String dateStr) {
        // A new formatter is created per call because SimpleDateFormat is not thread-safe.
        // Non-lenient parsing rejects out-of-range fields instead of rolling them over.
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            sdf.setLenient(false);
            // DateFormat.parse(String) need not consume the whole text, so characters after a
            // valid date prefix are ignored.
            return sdf.parse(dateStr);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 解析结束日期（含当日 23:59:59），确保当天所有时间都被包含。
     *
     * @param dateStr 日期字符串（yyyy-MM-dd）
     * @return Date（23:59:59）或 null
     */
    private Date parseDateEnd(String dateStr) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            sdf.setLenient(false);
            // The bound is 23:59:59.000 of the given day, so it is inclusive to the second; a time
            // later within that last second falls outside.
            return sdf.parse(dateStr.trim() + " 23:59:59");
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 获取 Map 中指定 key 的字符串值
     *
     * @param map 数据 Map
     * @param key 键名
     * @return 字符串值，null 时返回空串
     */
    private String getString(Map<String, Object> map, String key) {
        Object val = map.get(key);
        // Non-null values are rendered with toString, so Long IDs become decimal text and null
        // becomes "".
        return (val != null) ? val.toString() : "";
    }

    /**
     * null 安全 BigDecimal（含类型检查）
     *
     * @param val 原始值
     * @return BigDecimal.ZERO 或原值
     */
    private BigDecimal nvl(Object val) {
        // Only BigDecimal values pass through; any other Number, such as an Integer 5, becomes
        // zero.
        if (val instanceof BigDecimal) {
            return (BigDecimal) val;
        }
        return BigDecimal.ZERO;
    }

    /**
     * 将 null 和任意精度的零统一为 BigDecimal.ZERO
     *
     * @param val 原始 BigDecimal
     * @return BigDecimal.ZERO 或原值
     */
    private BigDecimal normZero(BigDecimal val) {
        if (val == null) return BigDecimal.ZERO;
        // A zero of any scale, e.g. 0.00, is replaced by BigDecimal.ZERO, which has scale 0 and
        // prints as "0".
        if (val.compareTo(BigDecimal.ZERO) == 0) return BigDecimal.ZERO;
        return val;
    }

    /**
     * 动态分组 Key 构建（根据 groupDimensions 中声明的维度拼装）
     *
     * @param groupDimensions 分组维度列表（org/workCenter/department/workshop/productCode/processDesc）
     * @param calcMode        计算方式（byOrder/byProcess）
     * @param orgId           组织ID
     * @param wcId            工作中心ID
     * @param deptOrWsId      按工单=部门ID；按工艺路线=车间ID
     * @param matId           产品ID
     * @return 固定格式的分组 Key：org|||wc|||dept/ws|||mat
     */
    private String buildDynamicGroupKey(List<String> groupDimensions, String calcMode,
            String orgId, String wcId, String deptOrWsId, String matId) {
        // 未选维度或空值用 * 占位
        String org = groupDimensions.contains("org")
                ? (isNotBlank(orgId) ? orgId : "*")
                : "*";
        // The work-center slot is filled only when workCenter is selected; otherwise it is "*", so
        // groups merge across work centers.
        String wc = groupDimensions.contains("workCenter")
                ? (isNotBlank(wcId) ? wcId : "*")
                : "*";
        // The mode string is compared case-insensitively with "byOrder". The third slot holds the
        // department in that mode and the workshop otherwise.
        if ("byOrder".equalsIgnoreCase(calcMode)) {
            String dept = groupDimensions.contains("department")
                    ? (isNotBlank(deptOrWsId) ? deptOrWsId : "*")
                    : "*";
            String mat = groupDimensions.contains("productCode")
                    ? (isNotBlank(matId) ? matId : "*")
                    : "*";
            // Example: dimensions org and department, org 1, department 3, material 9 give
            // "1|||*|||3|||*", because productCode is not selected.
            return org + "|||" + wc + "|||" + dept + "|||" + mat;
        } else {
            String ws = groupDimensions.contains("workshop")
                    ? (isNotBlank(deptOrWsId) ? deptOrWsId : "*")
                    : "*";
            String mat = groupDimensions.contains("productCode")
                    ? (isNotBlank(matId) ? matId : "*")
                    : "*";
            // Example: dimensions org and workshop, org 1, work center 7, workshop 5 give
            // "1|||*|||5|||*". Callers may append operation parts after this.
            return org + "|||" + wc + "|||" + ws + "|||" + mat;
        }
    }

    /**
     * 构建分组 Key（不含 org）：dim1_dim2_material
     *
     * @param dim1     维度1
     * @param dim2     维度2
     * @param material 物料
     * @return 分组 Key 字符串
     */
    private String buildGroupKey(String dim1, String dim2, String material) {
        // Nulls become "", so a null part and an empty part collide: (null, "3", "9") and ("",
        // "3", "9") both give "_3_9".
        return (dim1 != null ? dim1 : "") + "_"
                + (dim2 != null ? dim2 : "") + "_"
                + (material != null ? material : "");
    }

    /**
     * 构建分组 Key（含 org）：org_dim1_dim2_material
     */
    private String buildGroupKey(String org, String dim1, String dim2, String material) {
        // The four-part form puts org first; for example ("1", "7", "5", "9") gives "1_7_5_9".
        return (org != null ? org : "") + "_"
                + (dim1 != null ? dim1 : "") + "_"
                + (dim2 != null ? dim2 : "") + "_"
                + (material != null ? material : "");
    }

    /**
     * 构建包含工序描述的分组 Key
     */
    private String buildGroupKey(String org, String dim1, String dim2, String material, String oprDesc) {
        // The description is appended after another "_", so a null description produces a key
        // ending in "_".
        return buildGroupKey(org, dim1, dim2, material) + "_" + (oprDesc != null ? oprDesc : "");
    }

    /**
     * 向 Map 中累加 BigDecimal 值（带类型检查，结果零值统一为 BigDecimal.ZERO）
     *
     * @param map   目标 Map
     * @param key   字段名
     * @param delta 增量值
     */
    private void addBigDecimal(Map<String, Object> map, String key, BigDecimal delta) {
        // Works like addGroupQty but normalises a zero sum, e.g. 5.00 + (-5.00) stores
        // BigDecimal.ZERO rather than 0.00.
        Objects.requireNonNull(delta, "delta");
        Object existingObj = map.get(key);
        BigDecimal existing = (existingObj instanceof BigDecimal) ? (BigDecimal) existingObj : BigDecimal.ZERO;
        map.put(key, normZero(existing.add(delta)));
    }

    /**
     * 判断字符串是否非空白（trim + isEmpty 统一判断）
     *
     * @param s 待判断字符串
     * @return true 表示非 null 且非空白
     */
    private boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    /**
     * 向 Map 中累加值（value 为 null 时忽略）
     *
     * @param map   目标 Map
     * @param key   键名
     * @param value 增量值（允许为 null）
     */
    private void addToMap(Map<String, BigDecimal> map, String key, BigDecimal value) {
        // A null value is ignored. For a missing key, merge stores the value itself, so the first
        // add needs no pre-seeded zero.
        if (value == null) return;
        map.merge(key, value, BigDecimal::add);
    }

    /** Long 列表 → String 列表 */
    private List<String> longListToStringList(List<Long> ids) {
        List<String> strs = new ArrayList<>(ids.size());
        // IDs are rendered as decimal text to match reference fields stored as strings.
        for (Long id : ids) strs.add(id.toString());
        return strs;
    }

    /** Long Set → String 数组 */
    private String[] longSetToStringArray(Set<Long> ids) {
        String[] arr = new String[ids.size()];
        int i = 0;
        // Set iteration order carries over to the array; order does not matter for an IN filter.
        for (Long id : ids) arr[i++] = id.toString();
        return arr;
    }

    /**
     * 构建分页结构的空结果（data 为空列表，pageNo=1，pageSize=20）
     *
     * @param total   总数
     * @return 标准分页结构 Map
     */
    private Map<String, Object> buildPagedEmptyResult(int total) {
        // The empty page always reports pageNo 1 and pageSize 20, whatever was requested. The
        // shown callers all pass a total of 0.
        Map<String, Object> response = new LinkedHashMap<>(8);
        response.put("data", new ArrayList<>(0));
        response.put("total", total);
        response.put("pageNo", 1);
        response.put("pageSize", 20);
        return response;
    }

    /** 从 params Map 获取字符串参数，params 为 null、key 不存在或值为 null 时返回 null */
    private String getStringParam(Map<String, Object> params, String key) {
        if (params == null || !params.containsKey(key)) return null;
        Object val = params.get(key);
        // Non-string values are rendered with toString, so a number 5 becomes "5"; an explicit
        // null value returns null.
        return (val != null) ? val.toString() : null;
    }

    /** 从 params Map 获取 List<String> 参数；单个非空字符串包装为单元素列表，其余情况返回 null */
    @SuppressWarnings("unchecked")
    private List<String> getListParam(Map<String, Object> params, String key) {
        if (params == null || !params.containsKey(key)) return null;
        Object val = params.get(key);
        // A list is returned as-is without checking its elements; contains() on it still works for
        // the dimension names.
        if (val instanceof List) return (List<String>) val;
        if (val instanceof String) {
            String str = (String) val;
            // An empty string returns null, so the caller falls back to its default dimensions.
            if (str.isEmpty()) return null;
            List<String> list = new ArrayList<>(1);
            list.add(str);
            return list;
        }
        return null;
    }

    /**
     * 从 params Map 获取 Set<Long> 类型的多选参数
     * 用于组织（orgId）、部门（deptId）、车间（workshopId）、工作中心（workCenterId）等多选筛选。
     *
     * 语义：
     * - key 存在且值为非空 List → 返回解析后的 Set<Long>（无法解析的元素跳过）
     * - 值不是 List、为空 List 或解析后无有效值 → 返回 null
     * - key 不在 params 中 → 返回 null
     *
     * @param params  参数 Map
     * @param key     字段名
     * @return Set<Long> 或 null
     */
    @SuppressWarnings("unchecked")
    private Set<Long> getLongSetParam(Map<String, Object> params, String key) {
        if (params == null || !params.containsKey(key)) {
            return null;
        }
        Object val = params.get(key);
        // Only List values are accepted. A single number or a comma-separated string returns null,
        // which isFilterExplicitlyEmpty then treats as an explicit empty selection.
        if (!(val instanceof List)) {
            return null;
        }
        List<?> list = (List<?>) val;
        if (list.isEmpty()) {
            return null;
        }
        // HashSet 初始容量 = 目标大小 / 0.75 + 1，避免扩容
        Set<Long> ids = new HashSet<>(Math.max((int) (list.size() / 0.75f) + 1, 16));
        // The capacity works out to at least 16, e.g. 30 elements give 30/0.75+1 = 41. Null
        // elements are skipped.
        for (Object item : list) {
            if (item == null) continue;
            // Numbers are truncated by longValue, so 3.9 becomes 3.
            if (item instanceof Number) {
                ids.add(((Number) item).longValue());
            } else {
                // Other values are parsed from their text. Unparseable ones are logged and
                // skipped, so ["7","x"] yields {7}.
                try {
                    ids.add(Long.parseLong(item.toString()));
                } catch (NumberFormatException e) {
                    logger.warn("getLongSetParam: %s 值 %s 无法转为 Long，跳过", key, item);
                }
            }
        }
        // An empty result becomes null, so ["x"] turns into an explicit empty selection once the
        // key is checked as present.
        return ids.isEmpty() ? null : ids;
    }

    /**
     * 判断筛选参数是否表示"显式选空"（应返回无结果）。
     * - params 中存在该 key 但解析后无有效ID → true
     * - params 中存在且解析出有效ID → false（正常过滤）
     * - params 中不存在该 key → false（代表"全部"，不筛选）
     *
     * @param params 参数 Map
     * @param key    字段名
     * @param ids    对应 key 解析后的 Set（通常由 getLongSetParam 返回）
     * @return true 表示应返回无结果
     */
    private boolean isFilterExplicitlyEmpty(Map<String, Object> params, String key, Set<Long> ids) {
        // Example: orgId=["x"] parses to null while the key exists, so this returns true and the
        // caller returns no rows. params must not be null here.
        return params.containsKey(key) && (ids == null || ids.isEmpty());
    }

    /** String → Long 安全转换，返回 null 表示非数字 */
    private Long toLong(String val) {
        // Empty or non-numeric text returns null rather than throwing.
        if (val == null || val.isEmpty()) return null;
        try {
            return Long.parseLong(val);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // ==================== 权限校验 ====================

    /**
     * 按编码获取权限项ID，不存在时返回 null
     */
    private String getPermItemId(String permNumber) {
        // The permission item is looked up by its number, selecting only the id; a missing item
        // returns null.
        DynamicObject permItem = BusinessDataServiceHelper.loadSingle("perm_permitem", "id",
                new QFilter[]{new QFilter("number", "=", permNumber)});
        if (permItem == null) return null;
        return permItem.getString("id");
    }

    /**
     * 检查用户是否具有指定权限（权限项ID为 null 时视为无权限）
     */
    private boolean hasOperationPermission(long userId, String entityNum, String permItemId) {
        // A null item ID denies access without calling PermissionServiceHelper; otherwise the
        // check is delegated for this user and entity.
        if (permItemId == null) return false;
        return PermissionServiceHelper.hasSpecificPerm(userId, entityNum, permItemId);
    }
}
