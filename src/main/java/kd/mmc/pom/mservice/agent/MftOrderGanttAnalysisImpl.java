/*
 * Builds a production-progress view of manufacturing order entries: delay summary cards, one page
 * of Gantt bars and a matching detail list. After a permission check and parameter parsing,
 * analyze takes one of two paths. The default path resolves permitted order IDs and turns them
 * into a raw SQL WHERE fragment that the count, card, date-range, paging and average-delay queries
 * all reuse. In byProcess mode it collects distinct entry IDs from process-route rows and queries
 * by IN lists instead. Both paths load the page's entries through the ORM, attach processes per
 * order, derive status and delay text in assembleGanttAndDetail and sort by status rank; cards and
 * date bounds are built only on page 1.
 */
package kd.mmc.pom.mservice.agent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bd.mpdm.common.helper.AgentDataPermHelper;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pom.mservice.api.agent.IMftOrderGanttAnalysisService;

/**
 * 生产订单甘特图分析智能体服务实现.
 *
 * <p><b>卡片(cards):</b> 从 pom_mftorder 查询，反映全部计划完工日期在时间段内且基本条件匹配的工单，
 * 全量查询（不分页），基于SQL直查。口径与甘特图一致：查询字段为treeentryentity.planendtime，
 * 与甘特图筛选范围对应。</p>
 *
 * <p><b>甘特条(ganttData):</b> 从 pom_mftorder 查询，支持分页&筛选时间段基础数据，基于SQL直查。</p>
 *
 * <p><b>明细(detailList):</b> 与甘特条同一页的工单数据。
 * 工序描述按`oprno`升序拼接。</p>
 */
public class MftOrderGanttAnalysisImpl implements IMftOrderGanttAnalysisService {

    /**
     * Receives date-parse failures, unexpected query errors and unparseable ID values; the
     * messages use %s placeholders filled from the following arguments.
     */
    private static final Log logger = LogFactory.getLog(MftOrderGanttAnalysisImpl.class);

    /** 数据集前缀，避免跨流程名冲突 */
    private static final String DS_PREFIX = "MftOrderGanttAnalysisImpl";

    // ======================== 常量 ========================

    private static final String ENTITY_MFT_ORDER = "pom_mftorder";

    /**
     * Process-route entity. It supplies per-order processes, the order IDs behind a workshop
     * filter, and the entry IDs used in byProcess mode. Its manufactureorderid field is read as a
     * string and parsed to Long wherever it is used.
     */
    private static final String ENTITY_MFT_TECH = "sfc_manftech";

    /** 订单状态代码 */
    private static final String TASK_STATUS_NOT_START = "A";
    /**
     * The same codes also appear as the literals 'A' to 'D' inside every SQL CASE and WHERE
     * condition in this class. Changing a code here means changing those strings too, or the SQL
     * and in-memory status rules will disagree.
     */
    private static final String TASK_STATUS_STARTED = "B";
    private static final String TASK_STATUS_FINISHED = "C";
    private static final String TASK_STATUS_PART_FINISHED = "D";

    /** 颜色常量 */
    private static final String COLOR_BLUE = "blue";
    /**
     * statusColor comes from evaluateOrderStatus and uses blue, green, gray or red. delayColor
     * comes from getDelayColor and uses red, orange or green.
     */
    private static final String COLOR_GREEN = "green";
    private static final String COLOR_GRAY = "gray";
    private static final String COLOR_RED = "red";
    private static final String COLOR_ORANGE = "orange";

    /** 日期格式 */
    private static final String DATE_FORMAT = "yyyy-MM-dd";

    /**
     * Stored as statusSort on each item. They equal the CASE values in the paging SQL (0 delayed,
     * 1 not started, 2 in progress, 3 completed), so the in-memory sort of a page agrees with the
     * order in which pages were cut.
     */
    private static final int SORT_DELAYED = 0;
    private static final int SORT_NOT_STARTED = 1;
    private static final int SORT_IN_PROGRESS = 2;
    private static final int SORT_COMPLETED = 3;

    /** 计算类型：工序口径 */
    private static final String CALC_MODE_BY_PROCESS = "byProcess";

    /**
     * 排序比较器：先按 statusSort 升序，同一状态下按 orderNumber 升序。
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private final Comparator<Map<String, Object>> orderStatusComparator = (a, b) -> {
        // A map without statusSort ranks after every real rank. The cast expects an Integer value,
        // which is what assembleGanttAndDetail stores.
        int sortA = (int) a.getOrDefault("statusSort", Integer.MAX_VALUE);
        int sortB = (int) b.getOrDefault("statusSort", Integer.MAX_VALUE);
        int cmp = Integer.compare(sortA, sortB);
        if (cmp != 0) {
            return cmp;
        }
        // getString turns a missing orderNumber into an empty string. Such rows therefore sort
        // first within their rank instead of reaching compareNullable's null branch.
        return compareNullable(getString(a, "orderNumber"), getString(b, "orderNumber"));
    };

    // ======================== 接口实现 ========================

    /**
     * 生产进度分析查询.
     *
     * <p>查询执行路径（基于SQL直查）：</p>
     * <ol>
     *   <li>卡片(cards)：从pom_mftorder查全部工单，全量不分页（基于聚合SQL）</li>
     *   <li>甘特条(ganttData)：从pom_mftorder查分页数据 + totalCount（基于SQL）</li>
     *   <li>明细(detailList)：当前页的工单数据</li>
     * </ol>
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public Map<String, Object> analyze(Map<String, Object> params) {
        // Form number used only in the permission check below.
        String entityNum = "pom_ppanalysisagent";
        // Resolves the permission item by its number. When no item exists the id is null, and
        // hasOperationPermission then denies access.
        String permItemId = getPermItemId("production-report-production");
        // A denied user gets success=false with a localized message and no data keys. The other
        // error returns carry only an error key, so callers must check for both forms.
        if (!hasOperationPermission(RequestContext.get().getCurrUserId(),
                entityNum, permItemId)) {
            Map<String, Object> noPermResult = new HashMap<>();
            noPermResult.put("success", false);
            noPermResult.put("error", ResManager.loadKDString(
                    "无“生产管理”应用下的“生产进度分析智能体”“生产月报”权限，请联系管理员。",
                    "PpAnalysisAgentPerm_0", "mmc-pom-mservice"));
            return noPermResult;
        }

        // 解析入参
        Set<Long> orgIds = getLongSetParam(params, "orgId");
        // The dates stay as strings here and are parsed inside the try block, so a bad format
        // becomes an error map instead of an exception.
        String dateFrom = getStringParam(params, "dateFrom");
        String dateTo = getStringParam(params, "dateTo");
        // Each ID filter is null when its key is absent, not a List, empty, or holds no parseable
        // value. Null means the filter is simply not applied.
        Set<Long> workCenterIds = getLongSetParam(params, "workCenterId");
        Set<Long> departmentIds = getLongSetParam(params, "deptId");
        Set<Long> workshopIds = getLongSetParam(params, "workshopId");
        // Invalid or non-numeric paging values come back as null and fall to the defaults chosen
        // below.
        Integer pageNo = getIntegerParam(params, "pageNo");
        Integer pageSize = getIntegerParam(params, "pageSize");

        // 计算类型：单据 / 工序(byProcess)
        String calcMode = AgentParamHelper.resolveCalcMode(params);
        // Any value other than byProcess, in any letter case, selects the document path, and so
        // does an absent value.
        boolean isByProcess = CALC_MODE_BY_PROCESS.equalsIgnoreCase(calcMode);

        try {
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            // A missing date reaches parse as null, which throws; that case is reported through
            // the generic Exception branch, not the format-error branch.
            Date startDate = sdf.parse(dateFrom);
            Date endDate = sdf.parse(dateTo);

            // 将 endDate 调整到当天 23:59:59.999，确保包含截止日全天数据
            Calendar cal = Calendar.getInstance();
            // The parsed end date is at midnight. Moving it to the last millisecond of that day
            // lets the <= filter include entries planned to finish at any time on the end day.
            cal.setTime(endDate);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 999);
            Date endDateInclusive = cal.getTime();

            // 获取当前日期（用于判断延期）
            Date today = getTodayDate();

            // 分页参数
            int page = (pageNo != null && pageNo > 0) ? pageNo : 1;
            // Page and size default to 1 and 1000 when missing or not positive. For example, page
            // 3 with size 50 gives offset 100, so the paging SQL keeps row numbers 101 to 150.
            int size = (pageSize != null && pageSize > 0) ? pageSize : 1000;
            int offset = (page - 1) * size;

            // ============================================================
            // 工序口径：走独立分支
            // ============================================================
            if (isByProcess) {
                // The process path builds its own filters and queries from its arguments. None of
                // the order-entity filters assembled below apply to it.
                return analyzeByProcess(orgIds, dateFrom, dateTo, startDate, endDateInclusive,
                        workCenterIds, departmentIds, workshopIds, page, size, offset, today);
            }

            // ============================================================
            // 单据口径
            // ============================================================

            // 将查询范围参数转为QFilter[]，同时用于权限解析和SQL查询
            // 卡片口径=甘特图口径（计划完工日期），不含treeentryentity.taskstatus条件
            List<QFilter> orderFilters = new ArrayList<>(6);
            // Only orders with billstatus C are analysed, and the SQL fragment hard-codes the same
            // condition. These filters drive the ORM query that resolves permitted order IDs, and
            // buildBaseWhereSQL later reads back only the plan-end, org, work-centre and
            // department entries from this list.
            orderFilters.add(new QFilter("billstatus", "=", "C"));
            orderFilters.add(new QFilter("treeentryentity.planendtime", ">=", startDate));
            orderFilters.add(new QFilter("treeentryentity.planendtime", "<=", endDateInclusive));
            if (orgIds != null && !orgIds.isEmpty()) {
                orderFilters.add(new QFilter("org", "in", orgIds));
            }
            if (workCenterIds != null && !workCenterIds.isEmpty()) {
                orderFilters.add(new QFilter("treeentryentity.workcenter", "in", workCenterIds));
            }
            if (departmentIds != null && !departmentIds.isEmpty()) {
                orderFilters.add(new QFilter("treeentryentity.producedept", "in", departmentIds));
            }

            // 预处理：车间在 pom_mftorder 中无对应字段，需查施工单表获取订单ID
            Set<Long> filteredOrderIdsByWorkshop = null;
            // The workshop filter is resolved first through process-route rows. If no order
            // matches, an empty result is returned without running any order query.
            if (workshopIds != null && !workshopIds.isEmpty()) {
                filteredOrderIdsByWorkshop = queryOrderIdsByWorkshop(workshopIds);
                if (filteredOrderIdsByWorkshop.isEmpty()) {
                    return buildEmptyResult();
                }
            }

            // 对orderFilters注入权限过滤条件
            orderFilters.addAll(AgentDataPermHelper.getPermFilters(ENTITY_MFT_ORDER));

            // 解析最终权限范围内的订单ID集合（权限 + 前端筛选的交集）
            Set<Long> allPermittedOrderIds;
            // The permission filters just added take effect only in this ORM query, and they reach
            // the raw SQL only through the ID set it produces. Filters on entry fields can return
            // an order once per matching entry, so the IDs are gathered into a set.
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                "MftOrderGanttAnalysisImpl-permResolve",
                    ENTITY_MFT_ORDER,
                "id AS orderId",
                orderFilters.toArray(new QFilter[0]),
                null)) {
                allPermittedOrderIds = new LinkedHashSet<>();
                while (ds.hasNext()) {
                    Long oid = ds.next().getLong("orderId");
                    if (oid != null) {
                        allPermittedOrderIds.add(oid);
                    }
                }
            }
            // An empty set means permissions and filters exclude everything, so the empty shape is
            // returned without running the SQL queries.
            if (allPermittedOrderIds.isEmpty()) {
                return buildEmptyResult();
            }
            // 与车间过滤取交集
            if (filteredOrderIdsByWorkshop != null && !filteredOrderIdsByWorkshop.isEmpty()) {
                // retainAll narrows the set in place to orders that pass permissions, all filters
                // and the workshop check. The set is then written into the SQL fragment as an
                // f.fid IN list, which is how permission and workshop restrictions reach every raw
                // SQL query that runs through the scm route.
                allPermittedOrderIds.retainAll(filteredOrderIdsByWorkshop);
                if (allPermittedOrderIds.isEmpty()) {
                    return buildEmptyResult();
                }
            }

            // 初始化数据库路由
            DBRoute scmRoute = new DBRoute("scm");

            // 构建基础WHERE子句（供多处SQL复用）
            String baseWhere = buildBaseWhereSQL(orderFilters.toArray(new QFilter[0]), allPermittedOrderIds);

            // ============================================================
            // 卡片数据：全量查询（不分页），仅第一页计算
            // ============================================================
            Map<String, Object> cards = null;
            Map<String, Object> dateRange = null;
            int totalCount = 0;

            // Cards, date bounds and totalCount are computed only for page 1. Later pages return
            // an empty cards map, null date bounds and a ganttTotal of 0.
            if (page == 1) {
                // 步骤1：基于SQL查询卡片数据（COUNT + SUM聚合，不取全表行）
                cards = queryCardsBySQL(scmRoute, baseWhere);

                // 步骤2：基于SQL查询甘特图日期范围
                dateRange = queryDateRangeBySQL(scmRoute, baseWhere);

                // 步骤3：基于SQL查询总记录数（用于分页）
                totalCount = queryTotalCountBySQL(scmRoute, baseWhere);

                // Zero joined entry rows means there is nothing to page through, so the empty
                // shape is returned.
                if (totalCount == 0) {
                    return buildEmptyResult();
                }
            }

            // ============================================================
            // 步骤4：甘特条数据 + 明细数据（基于SQL分页查询）
            // ============================================================
            List<Long> pageEntryIds = queryPaginatedEntryIds(
                    scmRoute, baseWhere, size, offset);

            // The paging query returns entry IDs, not order IDs, because one order can have
            // several entries in range and each entry is its own Gantt bar. A page past the end
            // still returns any page-1 summaries together with empty lists.
            if (pageEntryIds.isEmpty()) {
                Map<String, Object> emptyResult = new LinkedHashMap<>(8);
                emptyResult.put("cards", cards != null ? cards : new LinkedHashMap<>(8));
                emptyResult.put("ganttData", new ArrayList<>(0));
                emptyResult.put("detailList", new ArrayList<>(0));
                emptyResult.put("ganttTotal", totalCount);
                emptyResult.put("ganttDateMin", dateRange != null ? dateRange.get("minDate") : null);
                emptyResult.put("ganttDateMax", dateRange != null ? dateRange.get("maxDate") : null);
                return emptyResult;
            }

            // 根据当前页entryId查询工单明细并组装
            Set<Long> entryIdSet = new HashSet<>(pageEntryIds);
            // Full fields are loaded only for this page's entries. The ORM result does not keep
            // the SQL row order, which is why both lists are re-sorted afterwards.
            QFilter entryFilter = new QFilter("treeentryentity.id", "in", entryIdSet);
            List<Map<String, Object>> orderList = queryMftOrdersByIds(new QFilter[]{entryFilter});

            // Capacity is size/0.75+1 with a floor of 16, which avoids rehashing; for example, 30
            // orders give 41.
            Set<Long> orderIdSet = new HashSet<>(Math.max((int) (orderList.size() / 0.75f) + 1, 16));
            for (Map<String, Object> order : orderList) {
                orderIdSet.add((Long) order.get("orderId"));
            }

            // 查询工序（关联施工单）
            Map<Long, List<Map<String, Object>>> processMap = queryProcessesByOrderIds(orderIdSet);

            // 组装甘特图数据和明细数据
            List<Map<String, Object>> ganttList = new ArrayList<>(orderList.size());
            List<Map<String, Object>> detailList = new ArrayList<>(orderList.size());

            // Processes are keyed by order header, so several entries of one order share the same
            // process list. Both output lists are filled in one pass, and the statusSort values
            // set here drive the sort below.
            assembleGanttAndDetail(orderList, processMap, today, ganttList, detailList);

            // 分页场景：重新计算卡片平均延期天数（基于全量数据）
            if (cards != null) {
                // The average runs over every filtered entry, not just this page, and keeps one
                // decimal. For example, 3.14 becomes 31.4, rounds to 31, and is stored as 3.1.
                double avgDelayDays = computeGlobalAvgDelayDays(scmRoute, baseWhere, today);
                cards.put("avgDelayDays", Math.round(avgDelayDays * 10.0) / 10.0);
            }

            // 按状态分组排序
            ganttList.sort(orderStatusComparator);
            // Both lists are re-sorted to restore the SQL order within the page: delayed, not
            // started, in progress, completed, then bill number.
            detailList.sort(orderStatusComparator);

            // The keys match buildEmptyResult, so callers see the same shape on every successful
            // return.
            Map<String, Object> result = new LinkedHashMap<>(8);
            result.put("cards", cards != null ? cards : new LinkedHashMap<>(8));
            result.put("ganttData", ganttList);
            result.put("detailList", detailList);
            result.put("ganttTotal", totalCount);
            result.put("ganttDateMin", dateRange != null ? dateRange.get("minDate") : null);
            result.put("ganttDateMax", dateRange != null ? dateRange.get("maxDate") : null);

            return result;

        } catch (ParseException e) {
            // Logs both raw date inputs together with the parse failure.
            logger.error("日期解析失败: dateFrom=%s, dateTo=%s", dateFrom, dateTo, e);
            Map<String, Object> errResult = new LinkedHashMap<>(4);
            errResult.put("error", ResManager.loadKDString(
                "日期格式错误，请使用yyyy-MM-dd格式",
                "MftOrderGanttAnalysisImpl_5", "mmc-pom-mservice"));
            // A format error returns only a localized error message, without success or data keys.
            return errResult;
        } catch (Exception e) {
            logger.error("甘特图分析查询异常", e);
            Map<String, Object> errResult = new LinkedHashMap<>(4);
            // Any other failure, such as a query or helper exception, returns the exception
            // message placed into a localized template.
            errResult.put("error", String.format(ResManager.loadKDString(
                "查询异常：%1$s",
                "MftOrderGanttAnalysisImpl_6", "mmc-pom-mservice"),
                e.getMessage()));
            return errResult;
        }
    }

    // ======================== 内部方法 ========================

    /**
     * 从 pom_mftorder 查询符合条件的工单基础信息.
     */
    private List<Map<String, Object>> queryMftOrdersByIds(QFilter[] filters) {
        // Produces one row per order entry. The aliases become map keys that
        // assembleGanttAndDetail reads, so renaming an alias needs the matching key change there.
        String selectFields = String.join(",",
            "id AS orderId",
            "treeentryentity.id AS entryId",
            "billno AS orderNumber",
            "treeentryentity.taskstatus AS taskStatus",
            "treeentryentity.planbegintime AS planStartDate",
            "treeentryentity.planendtime AS planEndDate",
            "treeentryentity.startworktime AS actualStartDate",
            "treeentryentity.endworktime AS actualEndDate",
            "treeentryentity.baseqty AS baseQty",
            "treeentryentity.quainwaqty AS quainwaqty",
            "treeentryentity.unquainwaqty AS unquainwaqty",
            "treeentryentity.scrinwaqty AS scrinwaqty",
            "treeentryentity.materielmasterid",
            "treeentryentity.materielmasterid.number AS materialNumber",
            "treeentryentity.materielmasterid.name AS materialName",
            "treeentryentity.workcenter",
            "treeentryentity.workcenter.number AS workCenterNumber",
            "treeentryentity.workcenter.name AS workCenterName",
            "treeentryentity.producedept",
            "treeentryentity.producedept.name AS deptName");

        List<Map<String, Object>> resultList = new ArrayList<>(64);

        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "MftOrderGanttAnalysisImpl-orders",
                ENTITY_MFT_ORDER, selectFields, filters, null)) {

            // Each map keeps raw Date and BigDecimal values. Conversion to yyyy-MM-dd strings
            // happens during assembly.
            for (Row row : ds) {
                Map<String, Object> item = new HashMap<>(16);
                item.put("orderId", row.getLong("orderId"));
                item.put("orderNumber", row.getString("orderNumber"));
                item.put("entryId", row.getLong("entryId"));
                item.put("taskStatus", row.getString("taskStatus"));
                item.put("planStartDate", row.getDate("planStartDate"));
                item.put("planEndDate", row.getDate("planEndDate"));
                item.put("actualStartDate", row.getDate("actualStartDate"));
                item.put("actualEndDate", row.getDate("actualEndDate"));
                // baseQty may be null here. Assembly replaces any value that is not a BigDecimal
                // with zero.
                item.put("baseQty", row.getBigDecimal("baseQty"));
                // completedQty 由 quainwaqty+unquainwaqty+scrinwaqty 三合一计算
                // 卡片口径不含任务状态过滤，所有工单均参与三合一
                BigDecimal quainwa = row.getBigDecimal("quainwaqty");
                BigDecimal unquainwa = row.getBigDecimal("unquainwaqty");
                BigDecimal scrinwa = row.getBigDecimal("scrinwaqty");
                // Nulls count as zero. For example, qualified 80, unqualified null and scrap 3
                // give a completed quantity of 83.
                BigDecimal completedQty = (quainwa != null ? quainwa : BigDecimal.ZERO)
                        .add(unquainwa != null ? unquainwa : BigDecimal.ZERO)
                        .add(scrinwa != null ? scrinwa : BigDecimal.ZERO);
                item.put("completedQty", completedQty);
                String matNumber = row.getString("materialNumber");
                item.put("materialNumber", matNumber);

                String matName = row.getString("materialName");
                item.put("materialName", matName);
                // productName falls back to the material number when the name is null or empty,
                // while productCode is always the material number.
                item.put("productName", nvl(matName, matNumber));

                String wcNumber = row.getString("workCenterNumber");
                item.put("workCenterNumber", wcNumber);

                String wcName = row.getString("workCenterName");
                item.put("workCenterName", wcName);
                item.put("productCode", matNumber);
                item.put("deptName", row.getString("deptName"));

                resultList.add(item);
            }
        }
        return resultList;
    }

    // ============================================================
    // SQL构建辅助方法
    // ============================================================

    /**
     * 构建复用的SQL WHERE子句（用于卡片/日期范围/分页SQL）.
     * 基于表 t_pom_mftorder / t_pom_mftorderentry / t_pom_mftorderentry_e。
     */
    @SuppressWarnings("unchecked")
    private String buildBaseWhereSQL(QFilter[] filters, Set<Long> workshopOrderIds) {
        // The fragment assumes the aliases f (order header), e (entry) and ee (entry extension),
        // which the FROM clause of every caller declares. It is concatenated directly after WHERE.
        StringBuilder sb = new StringBuilder();
        sb.append("f.fbillstatus = 'C'");

        // 应用planendtime条件
        for (QFilter f : filters) {
            if (f == null) continue;
            String field = f.getProperty();
            // The two plan-end comparisons and the work-centre and department lists are turned
            // into entry columns, so entries of other work centres or departments of a matching
            // order stay out. All other filters, including the permission filters, are ignored.
            if ("treeentryentity.workcenter".equals(field)) {
                sb.append(" AND e.fworkcenter IN (").append(joinLongsForSQL((Set<Long>) f.getValue())).append(")");
            } else if ("treeentryentity.producedept".equals(field)) {
                sb.append(" AND e.fproducedept IN (").append(joinLongsForSQL((Set<Long>) f.getValue())).append(")");
            } else if ("treeentryentity.planendtime".equals(field) && ">=".equals(f.getCP())) {
                // formatSQLDate renders whole seconds, so the inclusive end of 23:59:59.999
                // becomes 23:59:59 in the literal.
                sb.append(" AND e.fplanendtime >= ").append(formatSQLDate((java.util.Date) f.getValue()));
            } else if ("treeentryentity.planendtime".equals(field) && "<=".equals(f.getCP())) {
                sb.append(" AND e.fplanendtime <= ").append(formatSQLDate((java.util.Date) f.getValue()));
            }
        }
        // 应用其他过滤条件（workcenter, producedept, org）
        List<QFilter> extraFilters = new ArrayList<>(3);
        // Org, work-centre and department filters are also re-run through the ORM to obtain
        // order IDs.
        for (QFilter f : filters) {
            if (f == null) continue;
            String field = f.getProperty();
            if ("org".equals(field)
                    || "treeentryentity.workcenter".equals(field)
                    || "treeentryentity.producedept".equals(field)) {
                extraFilters.add(f);
            }
        }
        // The second argument comes from analyze as the permitted order ID set. Whenever that set
        // is non-empty this branch runs, so the fragment always ends with an ID list or 1=0.
        if (!extraFilters.isEmpty() || (workshopOrderIds != null && !workshopOrderIds.isEmpty())) {
            // 通过QFilter查询符合条件的订单ID
            Set<Long> extraOrderIds = resolveOrderIdsByFilters(extraFilters, workshopOrderIds);
            // An empty result means no order survived every condition.
            if (extraOrderIds.isEmpty()) {
                // 1=0 keeps each query syntactically valid while making it return no rows.
                sb.append(" AND 1=0");
            } else {
                // Every ID is written literally into the statement, so the statement grows with
                // the number of matching orders.
                sb.append(" AND f.fid IN (");
                int i = 0;
                for (Long id : extraOrderIds) {
                    if (i > 0) sb.append(",");
                    sb.append(id);
                    i++;
                }
                sb.append(")");
            }
        }
        return sb.toString();
    }

    /**
     * 通过QFilter获取符合条件的订单ID集合（用于SQL无法直接表达的过滤条件）.
     */
    private Set<Long> resolveOrderIdsByFilters(List<QFilter> extraFilters,
                                                Set<Long> workshopOrderIds) {
        // Returns the IDs that match the ORM filters, intersected with the second set. When no
        // filter query ran, or it found nothing, the second set itself is returned unchanged.
        Set<Long> idSet = new HashSet<>(16);
        if (!extraFilters.isEmpty()) {
            // The status condition is appended to the caller's list before querying, so the list
            // still holds it afterwards.
            extraFilters.add(new QFilter("billstatus", "=", "C"));
            QFilter[] filterArray = extraFilters.toArray(new QFilter[0]);
            try (DataSet ds = QueryServiceHelper.queryDataSet(
                    "MftOrderGanttAnalysisImpl-resolveIds",
                    ENTITY_MFT_ORDER, "id AS orderId", filterArray, null)) {
                for (Row row : ds) {
                    Long orderId = row.getLong("orderId");
                    if (orderId != null) {
                        idSet.add(orderId);
                    }
                }
            }
        }
        if (workshopOrderIds != null && !workshopOrderIds.isEmpty()) {
            if (idSet.isEmpty()) {
                idSet = workshopOrderIds;
            } else {
                // Keeps only the orders present in both sets.
                idSet.retainAll(workshopOrderIds);
            }
        }
        return idSet;
    }

    /**
     * 将Date格式化为SQL日期字面量.
     */
    private String formatSQLDate(java.util.Date date) {
        // A null date yields the bare keyword NULL. Any other date yields a quoted timestamp with
        // date, hours, minutes and seconds.
        if (date == null) return "NULL";
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return "'" + sdf.format(date) + "'";
    }

    /**
     * 基于SQL查询卡片数据（工单单位，聚合SQL）.
     *
     * <p>口径：工单单位统计，卡片口径=甘特图口径（基于计划完工日期fplanendtime筛选）。
     * 延期=未完工(A/B/D)且计划完工已过、或已完工(C)但实际完工超过计划完工。
     * 延期率=延期工单数/总工单数×100%。</p>
     */
    private Map<String, Object> queryCardsBySQL(DBRoute route, String baseWhere) {
        // Today's date is embedded as a date-only literal, so an unfinished entry counts as
        // delayed only when its plan end falls before midnight of today.
        String todayStr = new SimpleDateFormat(DATE_FORMAT).format(getTodayDate());
        // COUNT(*) counts joined entry rows, so an order with three matching entries contributes
        // three. The CASE applies the same delay rule that computeGlobalAvgDelayDays uses to
        // select rows.
        String sql = "SELECT "
                + "COUNT(*) AS totalOrders, "
                + "SUM(CASE "
                + "WHEN e.ftaskstatus IN ('A','B','D') AND e.fplanendtime < '" + todayStr + "' THEN 1 "
                + "WHEN e.ftaskstatus = 'C' AND ee.fendworktime > e.fplanendtime THEN 1 "
                + "ELSE 0 END) AS delayedOrders "
                + "FROM t_pom_mftorder f "
                + "INNER JOIN t_pom_mftorderentry e ON e.fid = f.fid "
                + "LEFT JOIN t_pom_mftorderentry_e ee ON ee.fentryid = e.fentryid "
                + "WHERE " + baseWhere;
        DataSet ds = DB.queryDataSet(DS_PREFIX + "-cards", route, sql);
        try {
            if (ds.hasNext()) {
                Row row = ds.next();
                // The aggregates are read as BigDecimal and narrowed to int. A null SUM over no
                // rows becomes 0.
                BigDecimal totalBd = row.getBigDecimal("totalOrders");
                int total = totalBd != null ? totalBd.intValue() : 0;
                BigDecimal delayedBd = row.getBigDecimal("delayedOrders");
                int delayed = delayedBd != null ? delayedBd.intValue() : 0;
                Map<String, Object> cards = new LinkedHashMap<>(8);
                if (total > 0) {
                    // Rate is delayed×100/total with two decimals, rounded half-up. For example, 3
                    // delayed out of 8 gives 300/8 = 37.50, shown as 37.50%.
                    BigDecimal rate = BigDecimal.valueOf(delayed)
                            .multiply(BigDecimal.valueOf(100))
                            .divide(BigDecimal.valueOf(total), 2, RoundingMode.HALF_UP);
                    cards.put("delayRate", rate.toString() + "%");
                } else {
                    cards.put("delayRate", "0.00%");
                }
                cards.put("delayedOrders", delayed);
                // avgDelayDays由调用方基于全量数据补算，此处先填默认值
                cards.put("avgDelayDays", 0.0);
                return cards;
            }
        } finally {
            // Data sets from DB.queryDataSet are closed in finally because they are not opened in
            // try-with-resources.
            ds.close();
        }
        // Reached only when the aggregate returns no row. The defaults mirror the zero-result card
        // in buildEmptyResult.
        Map<String, Object> cards = new LinkedHashMap<>(8);
        cards.put("delayRate", "0.00%");
        cards.put("delayedOrders", 0);
        cards.put("avgDelayDays", 0.0);
        return cards;
    }

    /**
     * 基于SQL查询甘特图日期范围.
     */
    private Map<String, Object> queryDateRangeBySQL(DBRoute route, String baseWhere) {
        // The earliest planned start and the latest planned end across all filtered entries define
        // the chart's visible span. Both are returned as yyyy-MM-dd strings.
        String sql = "SELECT MIN(e.fplanbegintime) AS minDate, "
                + "MAX(e.fplanendtime) AS maxDate "
                + "FROM t_pom_mftorder f "
                + "INNER JOIN t_pom_mftorderentry e ON e.fid = f.fid "
                + "LEFT JOIN t_pom_mftorderentry_e ee ON ee.fentryid = e.fentryid "
                + "WHERE " + baseWhere;
        DataSet ds = DB.queryDataSet(DS_PREFIX + "-daterange", route, sql);
        try {
            if (ds.hasNext()) {
                Row row = ds.next();
                Map<String, Object> range = new LinkedHashMap<>(4);
                java.util.Date minDt = row.getDate("minDate");
                java.util.Date maxDt = row.getDate("maxDate");
                // With no matching rows the aggregates are null, and formatDate passes null
                // through.
                range.put("minDate", formatDate(minDt));
                range.put("maxDate", formatDate(maxDt));
                return range;
            }
        } finally {
            ds.close();
        }
        Map<String, Object> range = new LinkedHashMap<>(4);
        range.put("minDate", null);
        range.put("maxDate", null);
        return range;
    }

    /**
     * 基于SQL查询总记录数.
     */
    private int queryTotalCountBySQL(DBRoute route, String baseWhere) {
        // Uses the same FROM and WHERE as the paging query, so the count equals the number of rows
        // paging can ever return.
        String sql = "SELECT COUNT(*) AS cnt "
                + "FROM t_pom_mftorder f "
                + "INNER JOIN t_pom_mftorderentry e ON e.fid = f.fid "
                + "LEFT JOIN t_pom_mftorderentry_e ee ON ee.fentryid = e.fentryid "
                + "WHERE " + baseWhere;
        DataSet ds = DB.queryDataSet(DS_PREFIX + "-count", route, sql);
        try {
            if (ds.hasNext()) {
                BigDecimal cntBd = ds.next().getBigDecimal("cnt");
                return cntBd != null ? cntBd.intValue() : 0;
            }
        } finally {
            ds.close();
        }
        return 0;
    }

    /**
     * 基于SQL分页查询.
     * 返回当前页的分录行ID（entryId）列表。
     */
    private List<Long> queryPaginatedEntryIds(
            DBRoute route, String baseWhere,
            int limit, int offset) {
        // Uses the same today literal as the card query, so the paging order and the delay count
        // agree on which entries are overdue.
        String todayStr = new SimpleDateFormat(DATE_FORMAT).format(getTodayDate());
        // ROW_NUMBER ranks entries by status rank, with unknown statuses falling to 1, then by
        // bill number and entry ID, so every query numbers the rows alike. The outer filter keeps
        // rows offset+1 to offset+limit; for example, offset 0 and limit 1000 keep rows 1 to 1000.
        String sql = "SELECT entryId FROM ("
                + "SELECT e.fentryid AS entryId, "
                + "ROW_NUMBER() OVER (ORDER BY "
                + "CASE WHEN e.ftaskstatus IN ('A','B','D') AND e.fplanendtime < '" + todayStr + "' THEN 0 "
                + "WHEN e.ftaskstatus = 'A' THEN 1 "
                + "WHEN e.ftaskstatus IN ('B','D') THEN 2 "
                + "WHEN e.ftaskstatus = 'C' THEN 3 ELSE 1 END, f.fbillno, e.fentryid) AS rn "
                + "FROM t_pom_mftorder f "
                + "INNER JOIN t_pom_mftorderentry e ON e.fid = f.fid "
                + "LEFT JOIN t_pom_mftorderentry_e ee ON ee.fentryid = e.fentryid "
                + "WHERE " + baseWhere
                + ") sub WHERE sub.rn > " + offset
                + " AND sub.rn <= " + (offset + limit);

        // The list is sized for a full page even when fewer rows come back.
        List<Long> list = new ArrayList<>(limit);
        DataSet ds = DB.queryDataSet(DS_PREFIX + "-paginatedIds", route, sql);
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("entryId");
                if (id != null) {
                    list.add(id);
                }
            }
        } finally {
            ds.close();
        }
        return list;
    }

    /**
     * 基于工序口径entryId集合的分页查询（直接用in列表，作用同queryPaginatedEntryIds）.
     */
    private List<Long> queryPaginatedEntryIdsByIdSet(
            DBRoute route, Set<Long> entryIds,
            int limit, int offset, java.util.Date today) {
        // An empty set returns early, because an empty IN () list is invalid SQL.
        if (entryIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        String todayStr = new SimpleDateFormat(DATE_FORMAT).format(today);
        String idList = joinLongsForSQL(entryIds);
        // The ordering and row window mirror queryPaginatedEntryIds, and only the WHERE clause
        // differs. The extension table is not joined because no condition here refers to it.
        String sql = "SELECT entryId FROM ("
                + "SELECT e.fentryid AS entryId, "
                + "ROW_NUMBER() OVER (ORDER BY "
                + "CASE WHEN e.ftaskstatus IN ('A','B','D') AND e.fplanendtime < '" + todayStr + "' THEN 0 "
                + "WHEN e.ftaskstatus = 'A' THEN 1 "
                + "WHEN e.ftaskstatus IN ('B','D') THEN 2 "
                + "WHEN e.ftaskstatus = 'C' THEN 3 ELSE 1 END, f.fbillno, e.fentryid) AS rn "
                + "FROM t_pom_mftorder f "
                + "INNER JOIN t_pom_mftorderentry e ON e.fid = f.fid "
                + "WHERE e.fentryid IN (" + idList + ")"
                + ") sub WHERE sub.rn > " + offset
                + " AND sub.rn <= " + (offset + limit);

        List<Long> list = new ArrayList<>(limit);
        DataSet ds = DB.queryDataSet(DS_PREFIX + "-paginatedIdsByIdSet", route, sql);
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                Long id = row.getLong("entryId");
                if (id != null) {
                    list.add(id);
                }
            }
        } finally {
            ds.close();
        }
        return list;
    }

    /**
     * 计算全量数据的卡片平均延期天数.
     *
     * <p>口径：工单单位统计。</p>
     */
    private double computeGlobalAvgDelayDays(DBRoute route, String baseWhere, Date today) {
        String todayStr = new SimpleDateFormat(DATE_FORMAT).format(today);
        // Selects only delayed entries, using the card query's conditions, so the rows averaged
        // here are the same ones counted as delayedOrders.
        String sql = "SELECT "
                + "e.fplanendtime AS planEnd, "
                + "ee.fendworktime AS actualEnd, "
                + "e.ftaskstatus AS taskStatus "
                + "FROM t_pom_mftorder f "
                + "INNER JOIN t_pom_mftorderentry e ON e.fid = f.fid "
                + "LEFT JOIN t_pom_mftorderentry_e ee ON ee.fentryid = e.fentryid "
                + "WHERE " + baseWhere
                + " AND ("
                + "(e.ftaskstatus IN ('A','B','D') AND e.fplanendtime < '" + todayStr + "') "
                + "OR (e.ftaskstatus = 'C' AND ee.fendworktime > e.fplanendtime)"
                + ")";

        long totalDelayDays = 0;
        int count = 0;
        DataSet ds = DB.queryDataSet(DS_PREFIX + "-avgDelay", route, sql);
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                Date planEnd = row.getDate("planEnd");
                String taskStatus = row.getString("taskStatus");
                // Rows without a plan end are skipped and are not counted in the divisor.
                if (planEnd == null) continue;

                // Finished entries are measured from plan end to actual end, and unfinished ones
                // from plan end to today. For example, one entry 3 days overdue and one finished 1
                // day late give (3+1)/2 = 2.0.
                if (TASK_STATUS_FINISHED.equals(taskStatus)) {
                    Date actualEnd = row.getDate("actualEnd");
                    if (actualEnd != null) {
                        totalDelayDays += daysBetween(planEnd, actualEnd);
                        count++;
                    }
                } else {
                    totalDelayDays += daysBetween(planEnd, today);
                    count++;
                }
            }
        } finally {
            ds.close();
        }
        // When there are no delayed rows the result is 0.0 rather than a division by zero.
        return count > 0 ? (double) totalDelayDays / count : 0.0;
    }

    /**
     * 查询工序信息（关联施工单）.
     */
    private Map<Long, List<Map<String, Object>>> queryProcessesByOrderIds(Set<Long> orderIds) {
        Map<Long, List<Map<String, Object>>> resultMap = new HashMap<>(
            Math.max((int) (orderIds.size() / 0.75f) + 1, 16));

        // Empty input returns the empty map without running a query.
        if (orderIds.isEmpty()) {
            return resultMap;
        }

        String selectFields = String.join(",",
            "manufactureorderid AS orderId",
            "oprentryentity.oprno AS processNo",
            "oprentryentity.oproperation",
            "oprentryentity.oproperation.number AS operationNumber",
            "oprentryentity.oproperation.name AS operationName",
            "oprentryentity.oprdescription AS processDesc",
            "oprentryentity.oprplanbegintime AS planStartDate",
            "oprentryentity.oprplanfinishtime AS planEndDate",
            "oprentryentity.actualstarttime AS actualStartDate",
            "oprentryentity.actualcompletiontime AS actualEndDate",
            "oprentryentity.oprworkcenter",
            "oprentryentity.oprworkcenter.number AS workCenterNumber",
            "oprentryentity.oprworkcenter.name AS workCenterName",
            "oprentryentity.oprworkshop.name AS workshopName",
            "oprentryentity.oprstatus AS processStatus");

        // manufactureorderid is compared as text, so the IDs are converted to strings for the
        // filter and parsed back to Long for each row.
        Set<String> orderIdStrs = toStringSet(orderIds);

        QFilter filter = new QFilter("manufactureorderid", "in", orderIdStrs)
                .and("billstatus", "=", "C");

        try (DataSet ds = QueryServiceHelper.queryDataSet(
            "MftOrderGanttAnalysisImpl-processes",
                ENTITY_MFT_TECH, selectFields, new QFilter[]{filter}, null)) {

            for (Row row : ds) {
                String orderIdStr = row.getString("orderId");
                // Blank or non-numeric order references are skipped without logging, unlike in
                // queryOrderIdsByWorkshop.
                if (orderIdStr == null || orderIdStr.isEmpty()) {
                    continue;
                }
                Long orderId;
                try {
                    orderId = Long.parseLong(orderIdStr);
                } catch (NumberFormatException e) {
                    continue;
                }

                Map<String, Object> process = new LinkedHashMap<>(12);
                process.put("processNo", row.getString("processNo"));
                // processName falls back to the process number when the operation has no name.
                process.put("processName", nvl(row.getString("operationName"), row.getString("processNo")));
                process.put("processDesc", row.getString("processDesc"));
                // Process dates are formatted here, while order dates are formatted later during
                // assembly.
                process.put("planStartDate", formatDate(row.getDate("planStartDate")));
                process.put("planEndDate", formatDate(row.getDate("planEndDate")));
                process.put("actualStartDate", formatDate(row.getDate("actualStartDate")));
                process.put("actualEndDate", formatDate(row.getDate("actualEndDate")));

                String wcName = row.getString("workCenterName");
                process.put("workCenter", wcName);

                String wcNumber = row.getString("workCenterNumber");
                process.put("workCenterNumber", wcNumber);

                String workshopName = row.getString("workshopName");
                process.put("workshop", workshopName);

                process.put("processStatus", row.getString("processStatus"));

                // Rows are grouped per order in data-set order. buildOprDesc sorts its own copy by
                // process number.
                resultMap.computeIfAbsent(orderId, k -> new ArrayList<>(4)).add(process);
            }
        }
        return resultMap;
    }

    // ======================== 状态评估与显示 ========================

    private static class OrderStatusInfo {
        /**
         * A localized label. The other status helpers compare it against freshly loaded labels to
         * choose their text and delay days.
         */
        String displayStatus;
        String color;
        int sortOrder;
        /**
         * True for unfinished entries past their plan end, or for finished ones whose actual end
         * is after the plan end. It is exposed on the Gantt item and gates the late-finish
         * branches.
         */
        boolean isDelayedForCard;

        OrderStatusInfo(String displayStatus, String color, int sortOrder, boolean isDelayedForCard) {
            this.displayStatus = displayStatus;
            this.color = color;
            this.sortOrder = sortOrder;
            this.isDelayedForCard = isDelayedForCard;
        }
    }

    /**
     * 评估订单状态.
     */
    private OrderStatusInfo evaluateOrderStatus(String taskStatus, Date planEndDate,
                                                Date actualEndDate, Date today) {
        // Status C is checked first, so a finished entry is never labelled delayed, only flagged.
        // Any other status, including null or unknown codes, becomes delayed when its plan end is
        // before today.
        boolean isFinished = TASK_STATUS_FINISHED.equals(taskStatus);
        boolean isNotStarted = TASK_STATUS_NOT_START.equals(taskStatus);
        boolean isStartedOrPartFinished = TASK_STATUS_STARTED.equals(taskStatus)
                || TASK_STATUS_PART_FINISHED.equals(taskStatus);

        if (isFinished) {
            // Compares full timestamps, so the flag needs both dates and an actual end strictly
            // after the plan end.
            boolean delayedFinish = (planEndDate != null && actualEndDate != null
                    && actualEndDate.after(planEndDate));
            return new OrderStatusInfo(ResManager.loadKDString(
                "已完工",
                "MftOrderGanttAnalysisImpl_2", "mmc-pom-mservice"),
                    COLOR_GREEN, SORT_COMPLETED, delayedFinish);
        }

        // today is at midnight, so an entry due later today is not yet delayed.
        if (planEndDate != null && planEndDate.before(today)) {
            return new OrderStatusInfo(ResManager.loadKDString(
                "已延期",
                "MftOrderGanttAnalysisImpl_4", "mmc-pom-mservice"),
                    COLOR_RED, SORT_DELAYED, true);
        }

        if (isNotStarted) {
            return new OrderStatusInfo(ResManager.loadKDString(
                "未开工",
                "MftOrderGanttAnalysisImpl_3", "mmc-pom-mservice"),
                    COLOR_GRAY, SORT_NOT_STARTED, false);
        }

        // B and D share the in-progress label, colour and rank.
        if (isStartedOrPartFinished) {
            return new OrderStatusInfo(ResManager.loadKDString(
                "在制中",
                "MftOrderGanttAnalysisImpl_1", "mmc-pom-mservice"),
                    COLOR_BLUE, SORT_IN_PROGRESS, false);
        }

        // Statuses outside A to D that are not overdue, including null, default to not started.
        return new OrderStatusInfo(ResManager.loadKDString(
            "未开工",
            "MftOrderGanttAnalysisImpl_3", "mmc-pom-mservice"),
                COLOR_GRAY, SORT_NOT_STARTED, false);
    }

    /**
     * 根据状态构建天数显示文本.
     */
    private String buildDayCountDisplay(OrderStatusInfo statusInfo, Date planStartDate,
                                         Date planEndDate, Date actualEndDate, Date today) {
        // Chooses a branch by comparing the label with freshly loaded strings. It depends on the
        // same resource keys and texts as evaluateOrderStatus, so a change in one must be mirrored
        // in the other.
        String displayStatus = statusInfo.displayStatus;

        if (ResManager.loadKDString(
                "在制中",
                "MftOrderGanttAnalysisImpl_1", "mmc-pom-mservice").equals(displayStatus)) {
            if (planEndDate != null) {
                // An in-progress entry is never past its plan end at this point, so the unsigned
                // day gap counts the days remaining. For example, a plan end 4 days ahead gives 4.
                long days = daysBetween(today, planEndDate);
                return String.format(ResManager.loadKDString(
                    "距离完工%1$s天",
                    "MftOrderGanttAnalysisImpl_7", "mmc-pom-mservice"), days);
            }
            return "";
        }

        if (ResManager.loadKDString(
                "未开工",
                "MftOrderGanttAnalysisImpl_3", "mmc-pom-mservice").equals(displayStatus)) {
            if (statusInfo.isDelayedForCard && planStartDate != null) {
                long delayDays = daysBetween(planStartDate, today);
                return String.format(ResManager.loadKDString(
                    "延期开工%1$s天",
                    "MftOrderGanttAnalysisImpl_8", "mmc-pom-mservice"), delayDays);
            }
            if (planStartDate != null) {
                // The planned start is shown as month/day, without leading zeros or year.
                SimpleDateFormat fmt = new SimpleDateFormat("M/d");
                return String.format(ResManager.loadKDString(
                    "计划%1$s开工",
                    "MftOrderGanttAnalysisImpl_9", "mmc-pom-mservice"), fmt.format(planStartDate));
            }
            return "";
        }

        if (ResManager.loadKDString(
                "已完工",
                "MftOrderGanttAnalysisImpl_2", "mmc-pom-mservice").equals(displayStatus)) {
            // A late finish shows the days from plan to actual end. Otherwise, including when a
            // date is missing, the on-time text is used.
            if (statusInfo.isDelayedForCard && actualEndDate != null && planEndDate != null) {
                long delayDays = daysBetween(planEndDate, actualEndDate);
                return String.format(ResManager.loadKDString(
                    "延期完工%1$s天",
                    "MftOrderGanttAnalysisImpl_10", "mmc-pom-mservice"), delayDays);
            }
            return ResManager.loadKDString(
                "准时完工",
                "MftOrderGanttAnalysisImpl_11", "mmc-pom-mservice");
        }

        if (ResManager.loadKDString(
                "已延期",
                "MftOrderGanttAnalysisImpl_4", "mmc-pom-mservice").equals(displayStatus)) {
            if (planEndDate != null) {
                // Days since the plan end; for example, a plan end 6 days before today gives 6.
                long days = daysBetween(planEndDate, today);
                return String.format(ResManager.loadKDString(
                    "延期%1$s天",
                    "MftOrderGanttAnalysisImpl_12", "mmc-pom-mservice"), days);
            }
            return "";
        }

        // Any unmatched label yields empty text.
        return "";
    }

    /**
     * 计算延期天数.
     */
    private int calcDelayDays(OrderStatusInfo statusInfo, Date planEndDate,
                               Date actualEndDate, Date today) {
        // Only delayed and late-finished entries get a positive count. Everything else returns 0,
        // which getDelayColor shows as green.
        if (ResManager.loadKDString(
                "已延期",
                "MftOrderGanttAnalysisImpl_4", "mmc-pom-mservice").equals(statusInfo.displayStatus)
                && planEndDate != null) {
            return (int) daysBetween(planEndDate, today);
        }
        if (ResManager.loadKDString(
                "已完工",
                "MftOrderGanttAnalysisImpl_2", "mmc-pom-mservice").equals(statusInfo.displayStatus)
                && statusInfo.isDelayedForCard) {
            if (planEndDate != null && actualEndDate != null) {
                // Whole calendar days between the plan end and the actual end.
                return (int) daysBetween(planEndDate, actualEndDate);
            }
        }
        return 0;
    }

    /**
     * 根据延期天数获取颜色标识.
     */
    private String getDelayColor(int delayDays) {
        // 5 or more days is red, 1 to 4 days is orange and 0 is green; for example, 3 gives
        // orange.
        if (delayDays >= 5) return COLOR_RED;
        if (delayDays >= 1) return COLOR_ORANGE;
        return COLOR_GREEN;
    }

    /**
     * 通过施工单表(sfc_manftech)查询指定车间下的工单ID集合.
     */
    private Set<Long> queryOrderIdsByWorkshop(Set<Long> workshopIds) {
        // Null or empty input yields an empty set. analyze calls this only for a non-empty filter,
        // and there an empty set means no orders match.
        Set<Long> idSet = new HashSet<>(16);
        if (workshopIds == null || workshopIds.isEmpty()) {
            return idSet;
        }

        // Matches confirmed process routes that have a process in one of the given workshops.
        QFilter filter = new QFilter("billstatus", "=", "C")
                .and("oprentryentity.oprworkshop", "in", workshopIds);

        try (DataSet ds = QueryServiceHelper.queryDataSet(
                "MftOrderGanttAnalysisImpl-workshop",
                ENTITY_MFT_TECH, "manufactureorderid",
                new QFilter[]{filter}, null)) {
            for (Row row : ds) {
                String orderIdStr = row.getString("manufactureorderid");
                if (orderIdStr != null && !orderIdStr.isEmpty()) {
                    try {
                        idSet.add(Long.parseLong(orderIdStr));
                    } catch (NumberFormatException e) {
                        // Unparseable references are logged and left out of the set.
                        logger.warn("manufactureorderid无法转为Long: %s", orderIdStr);
                    }
                }
            }
        }
        return idSet;
    }

    /**
     * 组装甘特图数据和明细数据（单据口径与工序口径共用）.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void assembleGanttAndDetail(List<Map<String, Object>> orderList,
                                        Map<Long, List<Map<String, Object>>> processMap,
                                        Date today,
                                        List<Map<String, Object>> ganttList,
                                        List<Map<String, Object>> detailList) {
        // Each entry row yields one Gantt item and one detail item that share status, delay and
        // quantity values. Both lists grow in the order of orderList, and the caller sorts them
        // afterwards.
        for (Map<String, Object> order : orderList) {
            Long orderId = (Long) order.get("orderId");
            String taskStatus = getString(order, "taskStatus");
            Date planEndDate = (Date) order.get("planEndDate");
            Date actualEndDate = (Date) order.get("actualEndDate");
            Date planStartDate = (Date) order.get("planStartDate");
            Date actualStartDate = (Date) order.get("actualStartDate");

            // Status is evaluated first because the day text and the delay days both branch on its
            // label and flag.
            OrderStatusInfo statusInfo = evaluateOrderStatus(taskStatus, planEndDate, actualEndDate, today);
            String dayCountDisplay = buildDayCountDisplay(statusInfo, planStartDate, planEndDate, actualEndDate, today);
            int delayDays = calcDelayDays(statusInfo, planEndDate, actualEndDate, today);
            String delayColor = getDelayColor(delayDays);

            // An entry without processes gets a fresh empty list, so the processes field is never
            // null.
            List<Map<String, Object>> processes = processMap.getOrDefault(orderId, new ArrayList<>(0));

            // ---- 甘特图数据 ----
            Map<String, Object> ganttItem = new LinkedHashMap<>(16);
            ganttItem.put("orderNumber", getString(order, "orderNumber"));
            ganttItem.put("orderId", orderId);
            ganttItem.put("productName", getString(order, "productName"));
            ganttItem.put("orderStatus", statusInfo.displayStatus);
            ganttItem.put("taskStatus", taskStatus);
            ganttItem.put("statusColor", statusInfo.color);
            ganttItem.put("statusSort", statusInfo.sortOrder);
            ganttItem.put("planStartDate", formatDate(planStartDate));
            ganttItem.put("actualStartDate", formatDate(actualStartDate));
            ganttItem.put("planEndDate", formatDate(planEndDate));
            ganttItem.put("actualEndDate", formatDate(actualEndDate));
            ganttItem.put("workCenter", getString(order, "workCenterName"));
            ganttItem.put("workCenterNumber", getString(order, "workCenterNumber"));
            ganttItem.put("productCode", getString(order, "productCode"));
            ganttItem.put("deptName", getString(order, "deptName"));
            // Quantities that are not BigDecimal, including null, count as zero.
            BigDecimal baseQty = order.get("baseQty") instanceof BigDecimal
                    ? (BigDecimal) order.get("baseQty") : BigDecimal.ZERO;
            BigDecimal completedQty = order.get("completedQty") instanceof BigDecimal
                    ? (BigDecimal) order.get("completedQty") : BigDecimal.ZERO;
            ganttItem.put("baseQty", baseQty);
            ganttItem.put("completedQty", completedQty);
            // The remaining quantity is clamped at zero. For example, base 100 with 110 reported
            // complete gives 0 rather than -10.
            BigDecimal uncompletedQty = baseQty.subtract(completedQty);
            ganttItem.put("uncompletedQty",
                    uncompletedQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : uncompletedQty);
            ganttItem.put("dayCountDisplay", dayCountDisplay);
            ganttItem.put("delayDays", delayDays);
            ganttItem.put("isDelayedForCard", statusInfo.isDelayedForCard);
            // The same process list instance is referenced by every entry of the order.
            ganttItem.put("processes", processes);
            ganttList.add(ganttItem);

            // ---- 明细数据 ----
            Map<String, Object> detailItem = new LinkedHashMap<>(13);
            detailItem.put("orderStatus", statusInfo.displayStatus);
            detailItem.put("taskStatus", taskStatus);
            detailItem.put("statusColor", statusInfo.color);
            detailItem.put("statusSort", statusInfo.sortOrder);
            detailItem.put("orderNumber", getString(order, "orderNumber"));
            detailItem.put("orderId", orderId);
            detailItem.put("productName", getString(order, "productName"));
            detailItem.put("productCode", getString(order, "productCode"));
            detailItem.put("deptName", getString(order, "deptName"));
            detailItem.put("baseQty", baseQty);
            detailItem.put("completedQty", completedQty);
            detailItem.put("uncompletedQty",
                    uncompletedQty.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : uncompletedQty);
            detailItem.put("delayDays", delayDays);
            // delayColor appears only in the detail item, while the Gantt item carries statusColor
            // instead.
            detailItem.put("delayColor", delayColor);
            detailItem.put("planStartDate", formatDate(planStartDate));
            detailItem.put("actualStartDate", formatDate(actualStartDate));
            detailItem.put("planEndDate", formatDate(planEndDate));
            detailItem.put("actualEndDate", formatDate(actualEndDate));
            detailItem.put("workCenter", getString(order, "workCenterName"));

            // Workshop and process description exist only at process level, so the detail row
            // derives them from the order's processes.
            String workshop = extractWorkshop(processes);
            detailItem.put("workshop", workshop);

            String oprDesc = buildOprDesc(processes);
            detailItem.put("oprDesc", oprDesc);
            detailItem.put("dayCountDisplay", dayCountDisplay);

            detailList.add(detailItem);
        }
    }

    /**
     * 从工序列表中提取车间名称（取第一个非空）.
     */
    private String extractWorkshop(List<Map<String, Object>> processes) {
        // Returns the workshop of the first process, in list order, that has one, or an empty
        // string when none does.
        if (processes == null || processes.isEmpty()) {
            return "";
        }
        for (Map<String, Object> proc : processes) {
            String ws = getString(proc, "workshop");
            if (ws != null && !ws.isEmpty()) {
                return ws;
            }
        }
        return "";
    }

    /**
     * 构建工序描述(oprDesc).
     * <p>只有一条直接用；有多条以 oprno 升序排序后以"/"拼接 processDesc。</p>
     */
    private String buildOprDesc(List<Map<String, Object>> processes) {
        // A null or empty list gives an empty string. A single process returns its description
        // without sorting.
        if (processes == null || processes.isEmpty()) {
            return "";
        }
        if (processes.size() == 1) {
            return getString(processes.get(0), "processDesc");
        }
        // 按 processNo 升序排序后拼接
        List<Map<String, Object>> sorted = new ArrayList<>(processes);
        // Process numbers are compared as strings, so the order is lexicographic: '0010' comes
        // before '0020', and '100' before '20'. Missing numbers arrive as empty strings and sort
        // first.
        Collections.sort(sorted, (a, b) -> {
            String noA = getString(a, "processNo");
            String noB = getString(b, "processNo");
            return compareNullable(noA, noB);
        });
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sorted.size(); i++) {
            if (i > 0) sb.append("/");
            // A missing description contributes an empty segment between separators, such as A//C.
            sb.append(getString(sorted.get(i), "processDesc"));
        }
        return sb.toString();
    }

    /**
     * 构建空结果.
     */
    private Map<String, Object> buildEmptyResult() {
        // Has the same keys as a full result, with zeroed cards and null date bounds, so callers
        // need no special case.
        Map<String, Object> result = new LinkedHashMap<>();
        Map<String, Object> cards = new LinkedHashMap<>();
        cards.put("delayRate", "0.00%");
        cards.put("delayedOrders", 0);
        cards.put("avgDelayDays", 0.0);
        result.put("cards", cards);
        result.put("ganttData", new ArrayList<>(0));
        result.put("detailList", new ArrayList<>(0));
        result.put("ganttTotal", 0);
        result.put("ganttDateMin", null);
        result.put("ganttDateMax", null);
        return result;
    }

    // ======================== 工具方法 ========================

    private Date getTodayDate() {
        // Uses the default time zone and truncates to midnight. The SQL literals built from this
        // value share the same calendar day.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    private long daysBetween(Date date1, Date date2) {
        // A null on either side gives 0, so missing dates never show a delay.
        if (date1 == null || date2 == null) return 0;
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
        // Both dates are truncated to midnight and the absolute difference is divided by one day,
        // so argument order does not matter. For example, 23:00 and 01:00 on the next day give 1.
        long diffMillis = Math.abs(cal2.getTimeInMillis() - cal1.getTimeInMillis());
        return diffMillis / (24L * 60 * 60 * 1000);
    }

    private String formatDate(Date date) {
        // Null passes through, so output fields stay null rather than empty.
        if (date == null) return null;
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        return sdf.format(date);
    }

    @SuppressWarnings("unchecked")
    private String getStringParam(Map<String, Object> params, String key) {
        // Any non-null value is converted with toString, so numbers are accepted as well as
        // strings.
        if (params != null && params.containsKey(key)) {
            Object val = params.get(key);
            return val != null ? val.toString() : null;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Integer getIntegerParam(Map<String, Object> params, String key) {
        if (params != null && params.containsKey(key)) {
            Object val = params.get(key);
            // Integers pass through, other numbers are truncated (2.9 becomes 2), and numeric
            // strings are parsed; anything else gives null.
            if (val instanceof Integer) {
                return (Integer) val;
            }
            if (val instanceof Number) {
                return ((Number) val).intValue();
            }
            if (val instanceof String) {
                try {
                    return Integer.parseInt((String) val);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            return null;
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private Set<Long> getLongSetParam(Map<String, Object> params, String key) {
        if (params != null && params.containsKey(key)) {
            Object val = params.get(key);
            // Only a List is accepted. A single scalar ID gives null, which callers treat as no
            // filter.
            if (!(val instanceof List)) {
                return null;
            }
            List<?> list = (List<?>) val;
            if (list.isEmpty()) {
                return null;
            }
            Set<Long> ids = new HashSet<>(Math.max((int) (list.size() / 0.75f) + 1, 16));
            for (Object item : list) {
                if (item == null) {
                    continue;
                }
                // Numbers are truncated to long. Other items are parsed from their string form,
                // and failures are logged and skipped.
                if (item instanceof Number) {
                    ids.add(((Number) item).longValue());
                    continue;
                }
                try {
                    ids.add(Long.parseLong(item.toString()));
                } catch (NumberFormatException e) {
                    logger.warn("getLongSetParam: %s 值 %s 无法转为 Long，跳过", key, item);
                }
            }
            // If every item was skipped the result is null, so the filter is dropped rather than
            // matching nothing.
            return ids.isEmpty() ? null : ids;
        }
        return null;
    }

    private String getString(Map<String, Object> map, String key) {
        // Missing or null values become empty strings, which keeps concatenation and sorting free
        // of nulls.
        Object val = map.get(key);
        return val != null ? val.toString() : "";
    }

    private String nvl(String val, String fallback) {
        // Empty strings are treated the same as null.
        return (val != null && !val.isEmpty()) ? val : fallback;
    }

    @SuppressWarnings("unchecked")
    private static int compareNullable(String a, String b) {
        // Nulls sort after non-null values; otherwise natural string order applies.
        if (a == null && b == null) return 0;
        if (a == null) return 1;
        if (b == null) return -1;
        return a.compareTo(b);
    }

    private Set<String> toStringSet(Set<Long> longSet) {
        // Produces the text form needed to match the string-typed manufactureorderid field.
        Set<String> strSet = new HashSet<>(longSet.size());
        for (Long val : longSet) {
            strSet.add(String.valueOf(val));
        }
        return strSet;
    }

    // ------------------------------------------------------------------
    // 工序口径分支：基于施工单工序筛选工单分录，再按分录统计
    // ------------------------------------------------------------------

    /**
     * 生产进度分析 - 工序口径.
     *
     * <p>基于施工单工序对应的工单分录ID去重后进行筛查，生成甘特图。卡片按分录集合查数后计算。</p>
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Map<String, Object> analyzeByProcess(Set<Long> orgIds, String dateFrom, String dateTo,
            Date startDate, Date endDateInclusive,
            Set<Long> workCenterIds, Set<Long> departmentIds,
            Set<Long> workshopIds, int page, int size, int offset, Date today) {

        // Process mode selects by process plan finish time rather than by entry plan end. It then
        // reports on the order entries those processes belong to, using the entry-ID variants of
        // the card, date-range, paging and average queries.
        DBRoute scmRoute = new DBRoute("scm");

        // 步骤1：从 sfc_manftech 加载施工单工序，按 mftentryseq 去重
        List<Map<String, Object>> techList = queryProcessTechForGantt(
                orgIds, startDate, endDateInclusive, workCenterIds, workshopIds, departmentIds);

        // No matching process rows means there are no entries to show.
        if (techList.isEmpty()) {
            return buildEmptyResult();
        }

        // 收集所有 unique entryId
        Set<Long> allEntryIds = new LinkedHashSet<>(
                Math.max((int) (techList.size() / 0.75f) + 1, 16));
        // Several processes of one entry repeat its entry ID, so the set keeps each ID once.
        for (Map<String, Object> tech : techList) {
            Long entryId = (Long) tech.get("entryId");
            if (entryId != null) allEntryIds.add(entryId);
        }
        if (allEntryIds.isEmpty()) {
            return buildEmptyResult();
        }

        // Unlike the document path, the total is known on every page, because it is simply the
        // size of this set.
        int totalCount = allEntryIds.size();

        // 步骤2：分页（SQL直接用IN列表）
        List<Long> pageEntryIdList = queryPaginatedEntryIdsByIdSet(
                scmRoute, allEntryIds,
                size, offset, today);

        // 步骤3：卡片（全量）
        Map<String, Object> cards = null;
        Map<String, Object> dateRange = null;
        // Cards and the date range cover all collected entries and are built only for page 1.
        if (page == 1) {
            // Counts here are over distinct entries, because the SQL filters by the entry ID list
            // instead of joining process rows.
            cards = queryGanttCardsByEntryIds(scmRoute, allEntryIds, today);
            // 日期范围（全量）
            dateRange = queryGanttDateRangeByEntryIds(scmRoute, allEntryIds);
        }

        // An empty page keeps the total and any page-1 summaries.
        if (pageEntryIdList.isEmpty()) {
            Map<String, Object> emptyResult = new LinkedHashMap<>(8);
            emptyResult.put("cards", cards != null ? cards : new LinkedHashMap<>(8));
            emptyResult.put("ganttData", new ArrayList<>(0));
            emptyResult.put("detailList", new ArrayList<>(0));
            emptyResult.put("ganttTotal", totalCount);
            emptyResult.put("ganttDateMin", dateRange != null ? dateRange.get("minDate") : null);
            emptyResult.put("ganttDateMax", dateRange != null ? dateRange.get("maxDate") : null);
            return emptyResult;
        }

        // 步骤4：根据当前页ID查询工单明细
        Set<Long> pageEntryIds = new HashSet<>(pageEntryIdList);
        QFilter entryFilter = new QFilter("treeentryentity.id", "in", pageEntryIds);
        List<Map<String, Object>> orderList = queryMftOrdersByIds(new QFilter[]{entryFilter});
        // Entries that do not load through the order entity yield an empty page with the same
        // summaries.
        if (orderList.isEmpty()) {
            Map<String, Object> emptyResult = new LinkedHashMap<>(8);
            emptyResult.put("cards", cards != null ? cards : new LinkedHashMap<>(8));
            emptyResult.put("ganttData", new ArrayList<>(0));
            emptyResult.put("detailList", new ArrayList<>(0));
            emptyResult.put("ganttTotal", totalCount);
            emptyResult.put("ganttDateMin", dateRange != null ? dateRange.get("minDate") : null);
            emptyResult.put("ganttDateMax", dateRange != null ? dateRange.get("maxDate") : null);
            return emptyResult;
        }

        // 步骤5：查询工序
        Set<Long> orderIdSet = new HashSet<>(
                Math.max((int) (orderList.size() / 0.75f) + 1, 16));
        for (Map<String, Object> order : orderList) {
            orderIdSet.add((Long) order.get("orderId"));
        }
        // From here on the flow matches the document path.
        Map<Long, List<Map<String, Object>>> processMap = queryProcessesByOrderIds(orderIdSet);

        // 步骤6：组装甘特图数据和明细数据
        List<Map<String, Object>> ganttList = new ArrayList<>(orderList.size());
        List<Map<String, Object>> detailList = new ArrayList<>(orderList.size());
        assembleGanttAndDetail(orderList, processMap, today, ganttList, detailList);

        // 分页场景：重新计算卡片平均延期天数（基于全量分录数据）
        if (cards != null) {
            // The average delay also spans every collected entry, not just this page.
            double avgDelayDays = computeGlobalAvgDelayDaysByEntryIds(scmRoute, allEntryIds, today);
            cards.put("avgDelayDays", Math.round(avgDelayDays * 10.0) / 10.0);
        }

        // 排序
        ganttList.sort(orderStatusComparator);
        detailList.sort(orderStatusComparator);

        Map<String, Object> result = new LinkedHashMap<>(8);
        result.put("cards", cards != null ? cards : new LinkedHashMap<>(8));
        result.put("ganttData", ganttList);
        result.put("detailList", detailList);
        result.put("ganttTotal", totalCount);
        result.put("ganttDateMin", dateRange != null ? dateRange.get("minDate") : null);
        result.put("ganttDateMax", dateRange != null ? dateRange.get("maxDate") : null);

        return result;
    }

    /**
     * 工序口径 Step 1: 查询 sfc_manftech 施工单工序列表，取 mftentryseq（工单分录ID）.
     */
    private List<Map<String, Object>> queryProcessTechForGantt(
            Set<Long> orgIds, Date start, Date end,
            Set<Long> workCenterIds, Set<Long> workshopIds, Set<Long> departmentIds) {

        // Returns one map per matching process row. Rows without an entry reference are dropped,
        // so every map carries a non-null entryId.
        List<Map<String, Object>> resultList = new ArrayList<>(128);

        // [基本] 单据状态=C + 工序计划完工时间在范围内
        QFilter filter = new QFilter("billstatus", "=", "C")
                .and("oprentryentity.oprplanfinishtime", ">=", start)
                .and("oprentryentity.oprplanfinishtime", "<=", end);

        // [可选] 组织
        if (orgIds != null && !orgIds.isEmpty()) {
            // Optional conditions are added only for non-empty sets, so a null set leaves the
            // filter unchanged.
            filter = filter.and("org", "in", orgIds);
        }
        // [可选] 部门 (departmentIds) 对应表头 productionworkshop
        if (departmentIds != null && !departmentIds.isEmpty()) {
            // The department parameter filters the header field productionworkshop of the process
            // route.
            filter = filter.and("productionworkshop", "in", departmentIds);
        }
        // [可选] 工作中心 = 工序上的工作中心
        if (workCenterIds != null && !workCenterIds.isEmpty()) {
            // The work-centre and workshop conditions are on process rows, alongside the
            // plan-finish range.
            filter = filter.and("oprentryentity.oprworkcenter", "in", workCenterIds);
        }
        // [可选] 工序车间 workshopIds
        if (workshopIds != null && !workshopIds.isEmpty()) {
            filter = filter.and("oprentryentity.oprworkshop", "in", workshopIds);
        }

        // 对filter注入施工单权限过滤条件
        for (QFilter pf : AgentDataPermHelper.getPermFilters(ENTITY_MFT_TECH)) {
            // Permission filters for the process-route entity are ANDed onto the same filter
            // before the query runs.
            filter = filter.and(pf);
        }

        // mftentryseq is the order entry reference, and it serves as the entry ID for every later
        // query.
        String selectFields = "mftentryseq AS entryId,mftentryseq.id AS entryFid,"
                + "manufactureorderid AS orderIdStr";

        try (DataSet ds = QueryServiceHelper.queryDataSet(
                DS_PREFIX + "-processTech4Gantt",
                ENTITY_MFT_TECH, selectFields, filter.toArray(), null)) {
            for (Row row : ds) {
                Map<String, Object> item = new HashMap<>(4);
                Long entryId = row.getLong("entryId");
                if (entryId == null) continue;
                item.put("entryId", entryId);
                item.put("entryFid", row.getLong("entryFid"));
                item.put("orderIdStr", row.getString("orderIdStr"));
                resultList.add(item);
            }
        }
        return resultList;
    }

    // ------------------------------------------------------------------
    // 工序口径 — 卡片查询
    // ------------------------------------------------------------------

    /**
     * 基于工序口径entryId集合查询卡片数据.
     */
    private Map<String, Object> queryGanttCardsByEntryIds(DBRoute route,
                                                            Set<Long> entryIds, Date today) {
        // Mirrors queryCardsBySQL, but filters by the entry ID list and joins only the entry and
        // extension tables.
        Map<String, Object> cards = new LinkedHashMap<>(8);
        // Empty input returns zero cards without running a query.
        if (entryIds.isEmpty()) {
            cards.put("delayRate", "0.00%");
            cards.put("delayedOrders", 0);
            cards.put("avgDelayDays", 0.0);
            return cards;
        }

        String todayStr = new SimpleDateFormat(DATE_FORMAT).format(today);
        String entryIdList = joinLongsForSQL(entryIds);

        String sql = "SELECT "
                + "COUNT(*) AS totalOrders, "
                + "SUM(CASE "
                + "WHEN e.ftaskstatus IN ('A','B','D') AND e.fplanendtime < '" + todayStr + "' THEN 1 "
                + "WHEN e.ftaskstatus = 'C' AND ee.fendworktime > e.fplanendtime THEN 1 "
                + "ELSE 0 END) AS delayedOrders "
                + "FROM t_pom_mftorderentry e "
                + "LEFT JOIN t_pom_mftorderentry_e ee ON ee.fentryid = e.fentryid "
                + "WHERE e.fentryid IN (" + entryIdList + ")";

        DataSet ds = DB.queryDataSet(DS_PREFIX + "-cardsByEntry", route, sql);
        try {
            if (ds.hasNext()) {
                Row row = ds.next();
                BigDecimal totalBd = row.getBigDecimal("totalOrders");
                int total = totalBd != null ? totalBd.intValue() : 0;
                BigDecimal delayedBd = row.getBigDecimal("delayedOrders");
                int delayed = delayedBd != null ? delayedBd.intValue() : 0;
                if (total > 0) {
                    // Uses the same rate formula as the document path; for example, 1 delayed out
                    // of 3 gives 100/3 = 33.33%.
                    BigDecimal rate = BigDecimal.valueOf(delayed)
                            .multiply(BigDecimal.valueOf(100))
                            .divide(BigDecimal.valueOf(total), 2, RoundingMode.HALF_UP);
                    cards.put("delayRate", rate.toString() + "%");
                } else {
                    cards.put("delayRate", "0.00%");
                }
                cards.put("delayedOrders", delayed);
                cards.put("avgDelayDays", 0.0);
                return cards;
            }
        } finally {
            ds.close();
        }
        cards.put("delayRate", "0.00%");
        cards.put("delayedOrders", 0);
        cards.put("avgDelayDays", 0.0);
        return cards;
    }

    /**
     * 基于工序口径entryId集合查询甘特图日期范围.
     */
    private Map<String, Object> queryGanttDateRangeByEntryIds(DBRoute route,
                                                                Set<Long> entryIds) {
        // Applies the same earliest-start and latest-end rule as the document path, limited to the
        // given entries; an empty set returns null bounds.
        Map<String, Object> range = new LinkedHashMap<>(4);
        if (entryIds.isEmpty()) {
            range.put("minDate", null);
            range.put("maxDate", null);
            return range;
        }
        String entryIdList = joinLongsForSQL(entryIds);
        String sql = "SELECT MIN(e.fplanbegintime) AS minDate, "
                + "MAX(e.fplanendtime) AS maxDate "
                + "FROM t_pom_mftorderentry e "
                + "WHERE e.fentryid IN (" + entryIdList + ")";
        DataSet ds = DB.queryDataSet(DS_PREFIX + "-dateRangeByEntry", route, sql);
        try {
            if (ds.hasNext()) {
                Row row = ds.next();
                range.put("minDate", formatDate(row.getDate("minDate")));
                range.put("maxDate", formatDate(row.getDate("maxDate")));
                return range;
            }
        } finally {
            ds.close();
        }
        range.put("minDate", null);
        range.put("maxDate", null);
        return range;
    }

    /**
     * 计算工序口径全量数据的卡片平均延期天数.
     *
     * <p>口径：按工单分录统计延期天数。</p>
     */
    private double computeGlobalAvgDelayDaysByEntryIds(DBRoute route, Set<Long> entryIds, Date today) {
        // Applies the same averaging as computeGlobalAvgDelayDays over the given entries. An empty
        // set returns 0.0 without running a query.
        if (entryIds.isEmpty()) return 0.0;

        String todayStr = new SimpleDateFormat(DATE_FORMAT).format(today);
        String entryIdList = joinLongsForSQL(entryIds);

        String sql = "SELECT e.fplanendtime AS planEnd, ee.fendworktime AS actualEnd, e.ftaskstatus AS taskStatus "
                + "FROM t_pom_mftorderentry e "
                + "LEFT JOIN t_pom_mftorderentry_e ee ON ee.fentryid = e.fentryid "
                + "WHERE e.fentryid IN (" + entryIdList + ") "
                + "AND ((e.ftaskstatus IN ('A','B','D') AND e.fplanendtime < '" + todayStr + "') "
                + "OR (e.ftaskstatus = 'C' AND ee.fendworktime > e.fplanendtime))";

        long totalDelayDays = 0;
        int count = 0;
        DataSet ds = DB.queryDataSet(DS_PREFIX + "-avgDelayByEntry", route, sql);
        try {
            while (ds.hasNext()) {
                Row row = ds.next();
                Date planEnd = row.getDate("planEnd");
                String taskStatus = row.getString("taskStatus");
                if (planEnd == null) continue;
                // The literal C equals TASK_STATUS_FINISHED.
                if ("C".equals(taskStatus)) {
                    Date actualEnd = row.getDate("actualEnd");
                    if (actualEnd != null) {
                        totalDelayDays += daysBetween(planEnd, actualEnd);
                        count++;
                    }
                } else {
                    totalDelayDays += daysBetween(planEnd, today);
                    count++;
                }
            }
        } finally {
            ds.close();
        }
        return count > 0 ? (double) totalDelayDays / count : 0.0;
    }

    /**
     * 将Long集合转为SQL IN 列表字符串.
     */
    private String joinLongsForSQL(Set<Long> ids) {
        // Comma-joins the IDs without spaces; for example, 5, 9 and 12 give 5,9,12. An empty set
        // gives an empty string, so callers check for emptiness first.
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Long id : ids) {
            if (i > 0) sb.append(",");
            sb.append(id);
            i++;
        }
        return sb.toString();
    }

    // ======================== 权限校验 ========================

    private String getPermItemId(String permNumber) {
        // Looks up the permission item by its number and returns its id as a string, or null when
        // no item has that number.
        DynamicObject permItem = BusinessDataServiceHelper.loadSingle(
                "perm_permitem", "id", new QFilter[]{new QFilter("number", "=", permNumber)});
        if (permItem == null) {
            return null;
        }
        return permItem.getString("id");
    }

    private boolean hasOperationPermission(long userId, String entityNum, String permItemId) {
        // A missing permission item always denies access. Otherwise the platform decides whether
        // the user holds that item on the given form.
        if (permItemId == null) {
            return false;
        }
        return PermissionServiceHelper.hasSpecificPerm(userId, entityNum, permItemId);
    }
}
