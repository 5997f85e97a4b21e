/*
 * Answers delay-cause queries for manufacturing-order entries: it selects order entries whose
 * planned end falls in a window and keeps those judged late from their task status and their
 * actual or current dates. It then expands each late entry into one detail row per detected cause.
 * queryPaged checks a permission item, builds a query context, pages over delayed entries sorted
 * by delay days, and returns rows plus a summary of reason categories; queryReasonByEntry does the
 * same for given entry IDs and groups the rows by entry. Cause flags come from batch queries over
 * related bills and are left-joined onto the main DataSet as flag columns. Per-process, kitting,
 * completion and responsible-person details are loaded in batches before rows are built. The query
 * context carries the process-change map from the entry query into row building, and the category
 * map sits in an instance field between buildDetailRows and buildCategorySummary, so these calls
 * must keep that order.
 */
package kd.mmc.pom.mservice.agent.delay;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bd.mpdm.common.utils.ManuSysParameterUtil;
import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.CachedDataSet;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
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
import kd.mmc.pom.business.delay.consts.NotifyMatchKeyUtil;
import kd.mmc.pom.business.delay.model.DelayAnalysisQueryContext;
import kd.mmc.pom.business.delay.model.DelayDetailRow;
import kd.mmc.pom.business.delay.model.DelayedEntry;
import kd.mmc.pom.business.delay.model.KittingShortageItem;
import kd.mmc.pom.business.delay.model.LongProcessInfo;
import kd.mmc.pom.common.utils.ParamUtils;
import kd.mmc.pom.common.utils.PomDateUtil;
import kd.mmc.pom.common.utils.PomMftOrderPermHelper;
import kd.mmc.pom.common.utils.WorkshopFilterHelper;
import kd.mmc.pom.mservice.api.agent.delay.IDelayDetailService;

/**
 * 延期异常定位明细查询：按条件查询延期的工单分录，并按原因展开为明细行。
 */
public class DelayDetailImpl implements IDelayDetailService {

    private static final Log logger = LogFactory.getLog(DelayDetailImpl.class);
    /**
     * Prefix for every named DataSet created here, each suffixed with its purpose, such as
     * "DelayDetailImpl-delayedEntries".
     */
    private static final String DS_PREFIX = "DelayDetailImpl";

    /**
     * Entity keys for the main order query and for the process-plan, order-change, order-report,
     * kitting-analysis, calculation-log and process-change lookups below.
     */
    private static final String ENTITY_MFT_ORDER = "pom_mftorder";
    private static final String ENTITY_MFT_TECH = "sfc_manftech";
    private static final String ENTITY_MFT_ORDER_CHANGE = "pom_xmftorder";
    private static final String ENTITY_ORDER_REPORT = "pom_mftorderreport";
    private static final String ENTITY_KITTING_ANALYSIS = "mpdm_kittinganalysis";
    private static final String ENTITY_CALCULATE_LOG = "mrp_caculate_log";
    private static final String ENTITY_TECH_CHANGE = "sfc_xmanftech";

    /**
     * Task status treated as finished when judging delay; the same literal also serves as the
     * billstatus filter value on the process-plan, process-change and report queries.
     */
    private static final String TASK_STATUS_FINISHED = "C";
    /**
     * Task statuses that can still be judged late while unfinished; an entry whose status is
     * neither this set nor the finished status is never treated as delayed.
     */
    private static final Set<String> DELAY_ELIGIBLE_STATUS = new HashSet<>(Arrays.asList("A", "B", "D"));

    private static final String CAT_MATERIAL = "MATERIAL";
    private static final String CAT_EQUIPMENT = "EQUIPMENT";
    private static final String CAT_PROCESS_PLAN = "PROCESS_PLAN";
    private static final String CAT_OTHER = "OTHER";

    /**
     * Cause code of the fallback row added when an entry yields no other cause row.
     */
    private static final String SUB_OTHER_UNKNOWN = "OTHER_UNKNOWN";
    /** 物料短缺 */
    private static final String SUB_MATERIAL_SHORTAGE = "MATERIAL_SHORTAGE";
    /**
     * Codes written to causeCategoryCode; a causeCategory filter from the caller may match either
     * this code or the localized label on the row.
     */
    private static final String SUB_EQUIPMENT_PROCESS_LONG = "EQUIPMENT_PROCESS_LONG";
    /** 工单下达晚于计划开工 */
    private static final String SUB_PROCESS_PLAN_ORDER_LATE = "PROCESS_PLAN_ORDER_LATE";
    private static final String SUB_PROCESS_PLAN_CHANGE = "PROCESS_PLAN_CHANGE";
    private static final String SUB_PROCESS_PLAN_PROCESS_CHANGE = "PROCESS_PLAN_PROCESS_CHANGE";
    private static final String SUB_PROCESS_PLAN_DEFECT = "PROCESS_PLAN_DEFECT";
    private static final String SUB_PROCESS_PLAN_REWORK = "PROCESS_PLAN_REWORK";
    /** 完工产品不良 */
    private static final String SUB_PROCESS_PLAN_FINISHED_DEFECT = "PROCESS_PLAN_FINISHED_DEFECT";

    private static final int MAX_DETAIL_ROWS = 1_000_000;
    /** 分页默认条数 */
    private static final int DEFAULT_PAGE_LIMIT = 10000;

    /** bizdata_tag 多值分隔符 */
    private static final String BIZDATA_TAG_SEPARATOR = "###";

    /** 上次查询的原因类别映射（供 buildCategorySummary 使用），避免修改 buildDetailRows 签名 */
    private Map<Long, CategoryInfo> lastCategoryNameMap;

    /**
     * Returns a page of delay detail rows. Paging counts delayed entries, not rows: one entry can
     * expand into several cause rows, so a page with limit 10 may hold more than 10 rows. A caller
     * without the permission item gets a map with success false and a message instead of an
     * exception, and that map has none of the pagination or data keys.
     */
    @Override
    public Map<String, Object> queryPaged(Map<String, Object> params) {
        // Permission is checked against this entity and the item numbered
        // "delay-exception-locate"; if that item cannot be found, getPermItemId returns null and
        // access is denied.
        String entityNum = "pom_ppanalysisagent";
        String permItemId = getPermItemId("delay-exception-locate");
        if (!hasOperationPermission(RequestContext.get().getCurrUserId(), entityNum, permItemId)) {
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("error", ResManager.loadKDString("无“生产管理”应用下的“生产进度分析智能体”“延期异常定位分析”权限，请联系管理员。",
                "PpAnalysisAgentPerm_3", "mmc-pom-mservice", new Object[0]));
            return result;
        }
        // The AlgoContext is closed when the method exits, whether it returns normally or throws.
        try (AlgoContext ctx = Algo.newContext()) {
            // Throws KDBizException when a start or end date is missing or cannot be parsed; the
            // first catch rethrows it unchanged.
            DelayAnalysisQueryContext qCtx = buildQueryContext(params);

            // Optional filter compared with each row's localized cause label and its cause code;
            // null or empty means no filter.
            String causeFilter = ParamUtils.getStringParam(params, "causeCategory");
            // offset may arrive as a list, so its first non-null element is used. with_total
            // defaults to 1, and only 0 replaces the reported total with "-1".
            int offset = resolveFirstIntParam(params, "offset", 0);
            int limit = ParamUtils.getIntParam(params, "limit", DEFAULT_PAGE_LIMIT);
            boolean withTotal = ParamUtils.parseInt(params.get("with_total"), 1) != 0;

            /* 查询延期工单分录，按延期天数降序 */
            List<DelayedEntry> delayedEntries = queryDelayedEntries(qCtx);
            // Sorting before paging puts the most delayed entries first and keeps pages consistent
            // across calls on the same data; List.sort is stable, so entries with equal delays
            // keep their query order.
            delayedEntries.sort(Comparator.comparingLong((DelayedEntry e) -> e.delayDays).reversed());
            int totalEntryCount = delayedEntries.size();
            /* 按工单分录分页，再展开当前页的原因明细 */
            int fromIndex = Math.min(offset, totalEntryCount);
            int toIndex = Math.min(fromIndex + limit, totalEntryCount);
            List<DelayedEntry> pageEntries = delayedEntries.subList(fromIndex, toIndex);

            // buildDetailRows also refreshes lastCategoryNameMap, which buildCategorySummary reads
            // two lines later, so these calls must stay in this order. causeFilter narrows rows
            // only within this page; the pagination figures below still count entries before
            // filtering, so a full page can yield few rows or none.
            List<DelayDetailRow> rows = buildDetailRows(qCtx, pageEntries, causeFilter);

            List<Map<String, Object>> dataList = toMapList(rows);
            List<Map<String, Object>> categorySummary = buildCategorySummary(rows, lastCategoryNameMap);

            /* 组装分页信息（LinkedHashMap 保留插入顺序） */
            Map<String, Object> pagination = new LinkedHashMap<>(5);
            // offset and limit are written as numbers, while count and total are strings.
            pagination.put("offset", offset);
            pagination.put("limit", limit);
            pagination.put("has_more", toIndex < totalEntryCount);
            pagination.put("count", String.valueOf(toIndex - fromIndex));
            pagination.put("total", withTotal ? String.valueOf(totalEntryCount) : "-1");
            Map<String, Object> dataWrapper = new LinkedHashMap<>(2);
            // datainfo holds the row maps; otherexceptionreasonlist holds the distinct reason
            // categories that those rows reference.
            dataWrapper.put("datainfo", dataList);
            dataWrapper.put("otherexceptionreasonlist", categorySummary);
            Map<String, Object> result = new LinkedHashMap<>(4);
            result.put("pagination", pagination);
            result.put("data", dataWrapper);
            return result;
        } catch (KDBizException e) {
            // Business exceptions such as the date validation errors keep their own error codes
            // instead of being wrapped again.
            throw e;
        } catch (Exception e) {
            // Any other failure is logged and rethrown as a KDBizException with code
            // mmc_pom.500001 that carries the original message.
            logger.error("queryPaged error", e);
            throw new KDBizException(e, new ErrorCode(
                "mmc_pom.500001",
                String.format(
                    ResManager.loadKDString("异常定位明细查询失败：%s", "DelayDetailImpl_1",
                        "mmc-pom-mservice", new Object[0]),
                    e.getMessage())));
        }
    }

    /**
     * Returns delay cause rows for the given entry IDs, grouped under the entry ID as a string.
     * Entries that are not delayed, whose order bill status is not "C", or that fall outside the
     * optional order filter or the data permission filters have no key in the result. No date
     * window, cause filter or paging applies here.
     */
    @Override
    public Map<String, List<Map<String, Object>>> queryReasonByEntry(Map<String, Object> params) {
        try {
            /* orderId 用于缩小候选工单范围（可选），entryId 为必传的分录集合 */
            Set<Long> orderIds = ParamUtils.getLongSetParam(params, "orderId");
            Set<Long> entryIds = ParamUtils.getLongSetParam(params, "entryId");
            Map<String, List<Map<String, Object>>> result = new HashMap<>(16);
            // Without entry IDs nothing is queried and an empty map is returned.
            if (entryIds == null || entryIds.isEmpty()) {
                return result;
            }

            // Only today is set on this context. The date window and the org and work-center
            // filters stay unset because queryDelayedEntriesByEntryIds builds its own filters, and
            // processChangeMap is filled during the entry query.
            DelayAnalysisQueryContext qCtx = new DelayAnalysisQueryContext();
            // today comes from PomDateUtil.getToday here, while the paged path uses new Date();
            // both the delay count and the long-process check read this value.
            qCtx.today = PomDateUtil.getToday();

            /* Step1: 批量查询候选延期工序 */
            List<DelayedEntry> delayedEntries = queryDelayedEntriesByEntryIds(qCtx, orderIds, entryIds);
            if (delayedEntries.isEmpty()) {
                return result;
            }

            /* Step2: 构建全量原因明细 */
            List<DelayDetailRow> rows = buildDetailRows(qCtx, delayedEntries, null);

            /* 按 entryId 分组，转换为 Map 列表 */
            List<Map<String, Object>> rowMapList = toMapList(rows);
            // Grouping relies on toMapList writing entryId as a String. Rows arrive already sorted
            // by delay days, so each entry's list keeps that order.
            for (Map<String, Object> rowMap : rowMapList) {
                String entryIdKey = (String) rowMap.get("entryId");
                List<Map<String, Object>> reasonList = result.computeIfAbsent(entryIdKey, k -> new ArrayList<>(4));
                reasonList.add(rowMap);
            }
            return result;
        } catch (Exception e) {
            // Every exception, including a KDBizException, is wrapped here with code
            // mmc_pom.500001.
            logger.error("queryReasonByEntry error", e);
            throw new KDBizException(e, new ErrorCode(
                "mmc_pom.500001",
                String.format(
                    ResManager.loadKDString("延期原因批量查询失败：%1$s", "DelayDetailImpl_36",
                        "mmc-pom-mservice", new Object[0]),
                    e.getMessage())));
        }
    }

    /** 从请求参数组装 DelayAnalysisQueryContext；日期缺失或格式非法时抛 KDBizException */
    private DelayAnalysisQueryContext buildQueryContext(Map<String, Object> params) {
        // Each ID set comes from ParamUtils.getLongSetParam and may be null or empty; the entry
        // query treats both as no filter.
        DelayAnalysisQueryContext ctx = new DelayAnalysisQueryContext();
        ctx.orgIds = ParamUtils.getLongSetParam(params, "orgId");
        ctx.workCenterIds = ParamUtils.getLongSetParam(params, "workCenterId");
        ctx.departmentIds = ParamUtils.getLongSetParam(params, "deptId");
        ctx.workshopIds = ParamUtils.getLongSetParam(params, "workshopId");
        ctx.entryIds = ParamUtils.getLongSetParam(params, "entryIds");

        // startDate is preferred and dateFrom is the fallback, and endDate and dateTo follow the
        // same rule. Each may be a plain value or a list whose first non-null element is used.
        String dateFrom = resolveFirstStringParam(params, "startDate");
        if (dateFrom == null) {
            dateFrom = resolveFirstStringParam(params, "dateFrom");
        }
        if (dateFrom == null) {
            throw new KDBizException(new ErrorCode("mmc_pom.100001", ResManager.loadKDString("startDate 为必填参数", "DelayDetailImpl_34", "mmc-pom-mservice", new Object[0])));
        }
        String dateTo = resolveFirstStringParam(params, "endDate");
        if (dateTo == null) {
            dateTo = resolveFirstStringParam(params, "dateTo");
        }
        if (dateTo == null) {
            throw new KDBizException(new ErrorCode("mmc_pom.100001", ResManager.loadKDString("endDate 为必填参数", "DelayDetailImpl_35", "mmc-pom-mservice", new Object[0])));
        }
        // Missing dates fail with mmc_pom.100001 and unparseable ones with mmc_pom.100002, so a
        // caller can tell the two cases apart.
        ctx.startDate = PomDateUtil.parseDate(dateFrom);
        if (ctx.startDate == null) {
            throw new KDBizException(new ErrorCode("mmc_pom.100002",
                ResManager.loadKDString("日期格式错误，需为 yyyy-MM-dd", "DelayDetailImpl_19", "mmc-pom-mservice",
                    new Object[0])));
        }
        Date endDate = PomDateUtil.parseDate(dateTo);
        if (endDate == null) {
            throw new KDBizException(new ErrorCode("mmc_pom.100002",
                ResManager.loadKDString("日期格式错误，需为 yyyy-MM-dd", "DelayDetailImpl_19", "mmc-pom-mservice",
                    new Object[0])));
        }
        // Moving to the end of the day makes the end date inclusive, so entries planned to end at
        // any time on that day still match the <= filter.
        ctx.endDateInclusive = PomDateUtil.getEndOfDay(endDate);
        // today is the current moment, not a day boundary, and it feeds both the delay-day count
        // and the long-process duration check.
        ctx.today = new Date();
        ctx.orderNo = ParamUtils.getStringParam(params, "orderNo");
        return ctx;
    }

    /**
     * Builds the header and entry filters for a paged query and hands them to
     * queryDelayedEntriesByFilters.
     */
    private List<DelayedEntry> queryDelayedEntries(DelayAnalysisQueryContext ctx) {
        // A null merge result means no work-center restriction. A non-null empty set means the
        // requested work centers and workshops resolve to nothing, so the method returns no
        // entries without querying.
        Set<Long> mergedWorkCenterIds = WorkshopFilterHelper.mergeWorkCenterIds(ctx.workCenterIds, ctx.workshopIds);
        if (mergedWorkCenterIds != null && mergedWorkCenterIds.isEmpty()) {
            return new ArrayList<>(0);
        }
        List<QFilter> filters = new ArrayList<>(7);
        // Only orders with bill status "C" are considered, and the date window applies to the
        // entry's planned end time, not to its actual end.
        filters.add(new QFilter("billstatus", "=", "C"));
        if (ctx.startDate != null) {
            filters.add(new QFilter("treeentryentity.planendtime", ">=", ctx.startDate));
        }
        if (ctx.endDateInclusive != null) {
            filters.add(new QFilter("treeentryentity.planendtime", "<=", ctx.endDateInclusive));
        }
        if (ctx.orgIds != null && !ctx.orgIds.isEmpty()) {
            filters.add(new QFilter("org", "in", ctx.orgIds));
        }
        if (mergedWorkCenterIds != null && !mergedWorkCenterIds.isEmpty()) {
            filters.add(new QFilter("treeentryentity.workcenter", "in", mergedWorkCenterIds));
        }
        if (ctx.departmentIds != null && !ctx.departmentIds.isEmpty()) {
            filters.add(new QFilter("treeentryentity.producedept", "in", ctx.departmentIds));
        }
        if (ctx.orderNo != null && !ctx.orderNo.isEmpty()) {
            filters.add(new QFilter("billno", "=", ctx.orderNo));
        }
        /* 指定分录过滤 */
        if (ctx.entryIds != null && !ctx.entryIds.isEmpty()) {
            filters.add(new QFilter("treeentryentity.id", "in", ctx.entryIds));
        }
        /* 生产订单数据权限 */
        filters.addAll(PomMftOrderPermHelper.buildMftOrderPermFilters());

        return queryDelayedEntriesByFilters(ctx, filters.toArray(new QFilter[0]));
    }

    /**
     * Variant used by queryReasonByEntry. It keeps the bill status and data permission filters but
     * has no date window, org, department or work-center filters, so a late entry is returned
     * whatever its planned end date.
     */
    private List<DelayedEntry> queryDelayedEntriesByEntryIds(DelayAnalysisQueryContext ctx, Set<Long> orderIds,
        Set<Long> entryIds) {
        List<QFilter> filters = new ArrayList<>(3);
        filters.add(new QFilter("billstatus", "=", "C"));
        filters.add(new QFilter("treeentryentity.id", "in", entryIds));
        if (orderIds != null && !orderIds.isEmpty()) {
            filters.add(new QFilter("id", "in", orderIds));
        }

        filters.addAll(PomMftOrderPermHelper.buildMftOrderPermFilters());

        return queryDelayedEntriesByFilters(ctx, filters.toArray(new QFilter[0]));
    }

    /** 1 次主查询 + 多次 leftJoin 注入各原因标记列，再逐行判定是否延期 */
    private List<DelayedEntry> queryDelayedEntriesByFilters(DelayAnalysisQueryContext ctx, QFilter[] qf) {
        // Each result row is one order entry with its header fields. The aliases are the column
        // names that the joins and the row loop read, so renaming one means changing those reads
        // too.
        String selectFields =
            "id AS orderId,treeentryentity.id AS entryId,billno AS orderNo,"
                + "treeentryentity.materielmasterid.number AS productCode,"
                + "treeentryentity.workcenter.name AS workCenterName,"
                + "treeentryentity.planbegintime AS planbegintime,"
                + "treeentryentity.transmittime AS transmittime,"
                + "treeentryentity.planendtime AS planendtime,"
                + "treeentryentity.startworktime AS startworktime,"
                + "treeentryentity.endworktime AS endworktime,"
                + "treeentryentity.taskstatus AS taskstatus,"
                + "transactiontype.isprocedure AS isprocedure,"
                + "treeentryentity.baseqty AS baseqty,"
                + "treeentryentity.quainwaqty AS quainwaqty";
        // mainDs is closed in the finally block, after every derived DataSet.
        DataSet mainDs = QueryServiceHelper.queryDataSet(DS_PREFIX + "-delayedEntries", ENTITY_MFT_ORDER, selectFields,
            qf, null);
        /* 遍历主集副本，收集 entryId / orderId */
        Set<Long> allEntryIds = new HashSet<>(16);
        Set<Long> allOrderIds = new HashSet<>(16);
        try (DataSet mainCopy = mainDs.copy()) {
            for (Row row : mainCopy) {
                Long eid = row.getLong("entryId");
                Long oid = row.getLong("orderId");
                if (eid != null) {
                    allEntryIds.add(eid);
                }
                if (oid != null) {
                    allOrderIds.add(oid);
                }
            }
        }

        // Every intermediate DataSet is recorded in toClose, and current always points at the
        // latest join result. Each join keeps all existing columns and adds one flag column.
        List<DataSet> toClose = new ArrayList<>(7);
        DataSet current = mainDs;
        try {
            /* 工序耗时过长，同时收集工序不良 / 返工分录 */
            Set<Long> scrapIds = new HashSet<>(allEntryIds.size());
            Set<Long> reworkIds = new HashSet<>(allEntryIds.size());
            Set<Long> longProcessIds = queryLongProcessEntryIds(allEntryIds, ctx.today, scrapIds, reworkIds);
            // The flag DataSet has one row per ID with value 1, so the left join gives a non-null
            // longProcessFlag only to listed entries and never duplicates main rows.
            DataSet lpDs = buildFlagDataSet(DS_PREFIX + "-longProcess", "entryId", longProcessIds, "longProcessFlag");
            toClose.add(lpDs);
            DataSet lpJoined = current.leftJoin(lpDs).on("entryId", "entryId")
                .select(current.getRowMeta().getFieldNames(), new String[] {"longProcessFlag"}).finish();
            toClose.add(lpJoined);
            current = lpJoined;

            // Entries referenced as the source entry of an order change bill with status "C" get
            // planChangeFlag.
            Set<Long> planChangeIds = queryPlanChangeEntryIds(allEntryIds);
            DataSet pcDs = buildFlagDataSet(DS_PREFIX + "-planChange", "entryId", planChangeIds, "planChangeFlag");
            toClose.add(pcDs);
            DataSet pcJoined = current.leftJoin(pcDs).on("entryId", "entryId")
                .select(current.getRowMeta().getFieldNames(), new String[] {"planChangeFlag"}).finish();
            toClose.add(pcJoined);
            current = pcJoined;

            // The change map is stored on the context because buildDetailRows later reads it to
            // expand rows per changed process. Entries whose change rows list no process entry
            // still have a key with an empty set, so they still get the flag.
            ctx.processChangeMap = queryProcessChangeEntryIds(allEntryIds);
            DataSet procDs = buildFlagDataSet(DS_PREFIX + "-processChange", "entryId", ctx.processChangeMap.keySet(),
                "processChangeFlag");
            toClose.add(procDs);
            DataSet procJoined = current.leftJoin(procDs).on("entryId", "entryId")
                .select(current.getRowMeta().getFieldNames(), new String[] {"processChangeFlag"}).finish();
            toClose.add(procJoined);
            current = procJoined;

            // An entry gets scrapFlag when any of its process rows has a positive junk quantity,
            // and reworkFlag likewise when any has a positive rework quantity; both sets were
            // filled during the long-process scan.
            DataSet scrapDs = buildFlagDataSet(DS_PREFIX + "-scrap", "entryId", scrapIds, "scrapFlag");
            toClose.add(scrapDs);
            DataSet scrapJoined = current.leftJoin(scrapDs).on("entryId", "entryId")
                .select(current.getRowMeta().getFieldNames(), new String[] {"scrapFlag"}).finish();
            toClose.add(scrapJoined);
            current = scrapJoined;

            DataSet reworkDs = buildFlagDataSet(DS_PREFIX + "-rework", "entryId", reworkIds, "reworkFlag");
            toClose.add(reworkDs);
            DataSet reworkJoined = current.leftJoin(reworkDs).on("entryId", "entryId")
                .select(current.getRowMeta().getFieldNames(), new String[] {"reworkFlag"}).finish();
            toClose.add(reworkJoined);
            current = reworkJoined;

            /* 完工产品不良：返回 entryId → workwasteqty，供下方循环直接取值 */
            Map<Long, BigDecimal> finishedDefectMap = queryFinishedDefectEntryIds(allEntryIds);
            DataSet fdDs = buildFlagDataSet(DS_PREFIX + "-finishedDefect", "entryId", finishedDefectMap.keySet(),
                "finishedDefectFlag");
            toClose.add(fdDs);
            DataSet fdJoined = current.leftJoin(fdDs).on("entryId", "entryId")
                .select(current.getRowMeta().getFieldNames(), new String[] {"finishedDefectFlag"}).finish();
            toClose.add(fdJoined);
            current = fdJoined;

            /* 业务数据池标记：取 bizdata_tag 列，多个分类用 ### 分隔 */
            DataSet bizDs = buildBizDataDataSet(allEntryIds);
            // Unlike the flag sets, bizDs comes straight from a query and may hold several rows
            // for one entry. That is why the loop below keeps only the first joined row per entry.
            toClose.add(bizDs);
            DataSet bizJoined = current.leftJoin(bizDs).on("entryId", "entryId")
                .select(current.getRowMeta().getFieldNames(), new String[] {"bizdata"}).finish();
            toClose.add(bizJoined);
            current = bizJoined;

            /* 遍历最终 leftJoin 结果，组装 DelayedEntry 列表；按 entryId 去重 */
            List<DelayedEntry> delayedEntries = new ArrayList<>(allEntryIds.size());
            Set<Long> seenEntryIds = new HashSet<>(allEntryIds.size());
            // Each joined row becomes a DelayedEntry, and only entries judged delayed are kept,
            // with delayDays set on them.
            for (Row row : current) {
                DelayedEntry entry = new DelayedEntry();
                entry.orderId = row.getLong("orderId");
                entry.entryId = row.getLong("entryId");
                /* 同一分录只保留首行 */
                if (!seenEntryIds.add(entry.entryId)) {
                    continue;
                }
                entry.orderNo = row.getString("orderNo");
                entry.productCode = row.getString("productCode");
                entry.workCenterName = row.getString("workCenterName");
                entry.planBeginTime = row.getDate("planbegintime");
                entry.transmitTime = row.getDate("transmittime");
                entry.planEndTime = row.getDate("planendtime");
                entry.actualStartTime = row.getDate("startworktime");
                entry.actualEndTime = row.getDate("endworktime");
                entry.taskStatus = row.getString("taskstatus");
                /* isprocedure 未设值时为 null，按 false 处理 */
                entry.isProcedureManaged = row.getBoolean("isprocedure") != null && row.getBoolean("isprocedure");
                entry.baseQty = row.getBigDecimal("baseqty");
                entry.completedQty = row.getBigDecimal("quainwaqty");
                // A flag column is non-null only when the entry was in that cause's ID set; when
                // the join finds no match, it stays null.
                entry.hasLongProcess = row.getLong("longProcessFlag") != null;
                entry.hasPlanChange = row.getLong("planChangeFlag") != null;
                entry.hasProcessChange = row.getLong("processChangeFlag") != null;
                entry.hasProcessScrap = row.getLong("scrapFlag") != null;
                entry.hasProcessRework = row.getLong("reworkFlag") != null;
                entry.hasFinishedDefect = row.getLong("finishedDefectFlag") != null;
                // workWasteQty is read only for entries with the finished-defect flag, and the
                // rest keep null, which toMapList writes as null.
                entry.workWasteQty = entry.hasFinishedDefect ? finishedDefectMap.get(entry.entryId) : null;
                entry.bizData = row.getString("bizdata");

                // With status "C", an entry is delayed only when its actual end is after its
                // planned end, counted between those two dates. With A, B or D, an actual end is
                // compared the same way; without one, the entry is delayed once its planned end is
                // before today and is counted up to today. Any other status, or missing dates,
                // leaves the entry out. Example: status B with no actual end and a planned end
                // before today gives daysBetween(planned end, today).
                boolean isDelayed = false;
                long delayDays = 0L;
                if (TASK_STATUS_FINISHED.equals(entry.taskStatus)) {
                    if (entry.actualEndTime != null && entry.planEndTime != null
                        && entry.actualEndTime.after(entry.planEndTime)) {
                        isDelayed = true;
                        delayDays = PomDateUtil.daysBetween(entry.planEndTime, entry.actualEndTime);
                    }
                } else if (DELAY_ELIGIBLE_STATUS.contains(entry.taskStatus)) {
                    if (entry.actualEndTime != null) {
                        if (entry.planEndTime != null && entry.actualEndTime.after(entry.planEndTime)) {
                            isDelayed = true;
                            delayDays = PomDateUtil.daysBetween(entry.planEndTime, entry.actualEndTime);
                        }
                    } else if (entry.planEndTime != null && entry.planEndTime.before(ctx.today)) {
                        /* 无实际完工时间，自计划结束日到今天的天数 */
                        isDelayed = true;
                        delayDays = PomDateUtil.daysBetween(entry.planEndTime, ctx.today);
                    }
                }
                // Entries that are not delayed are dropped here, so every later step sees only
                // late entries.
                if (isDelayed) {
                    entry.delayDays = delayDays;
                    delayedEntries.add(entry);
                }
            }
            return delayedEntries;
        } finally {
            /* 关闭所有衍生 DataSet */
            for (DataSet ds : toClose) {
                // Runs whether the method returns or throws, closing each derived DataSet in
                // creation order before the main one.
                if (ds != null) {
                    ds.close();
                }
            }
            mainDs.close();
        }
    }

    /**
     * Expands delayed entries into cause rows. Every lookup runs once for the whole list before
     * the per-entry loop. Rows for each entry are then appended in the order material, equipment,
     * process-plan, with a fallback OTHER_UNKNOWN row when none applies. Afterwards the method
     * fills responsible persons, parses reason IDs from bizData, stores the category map in
     * lastCategoryNameMap, and finally filters by causeFilter and sorts by row delay days,
     * descending.
     */
    private List<DelayDetailRow> buildDetailRows(DelayAnalysisQueryContext ctx, List<DelayedEntry> entries,
        String causeFilter) {
        List<DelayDetailRow> rows = new ArrayList<>(entries.size());
        // An empty list returns before any query and leaves lastCategoryNameMap as the previous
        // call set it. The summary is unaffected, because no rows means no reason IDs to look up.
        if (entries.isEmpty()) {
            return rows;
        }

        Set<Long> entryIds = new HashSet<>(entries.size());
        Set<Long> orderIds = new HashSet<>(entries.size());
        for (DelayedEntry entry : entries) {
            entryIds.add(entry.entryId);
            orderIds.add(entry.orderId);
        }

        /* 齐套分析：预加载物料短缺信息 */
        Map<Long, List<KittingShortageItem>> kittingMap = queryKittingShortages(entryIds, orderIds);
        // kittingMap supplies the shortage material codes, while shortageEntryIds alone decides
        // whether a material row exists. An entry in shortageEntryIds with no kittingMap items
        // still gets a row, just without a material code.
        Set<Long> shortageEntryIds = queryShortageEntryIds(entryIds, orderIds);

        /* 批量反填 stockEntryId */
        queryAndFillStockEntryIds(kittingMap);

        /* 工序耗时过长：预加载工序级详细信息 */
        Map<Long, List<LongProcessInfo>> longProcessInfoMap = queryLongProcessInfo(entryIds, ctx.today);
        // allProcessInfoMap holds every process of each entry, not only long-running ones, and
        // feeds the process-change and defect or rework expansion. componentMaterialMap supplies
        // the component codes per process.
        Map<Long, List<LongProcessInfo>> allProcessInfoMap = new HashMap<>(16);
        Map<String, String> componentMaterialMap = new HashMap<>(16);
        queryProcessWithComponents(entryIds, allProcessInfoMap, componentMaterialMap);

        /* 工序变更：entryId → 变更的工序分录 ID 集合 */
        Map<Long, Set<Long>> processChangeMap = ctx.processChangeMap != null ? ctx.processChangeMap : new HashMap<>(16);

        /* 完工入库数量，用于计算完成率 */
        Map<Long, BigDecimal> manuInbillQtyMap = queryManuInbillBaseQty(entryIds);

        for (DelayedEntry entry : entries) {
            /* 物料短缺行 */
            List<DelayDetailRow> materialRows =
                buildMaterialRows(entry, kittingMap.get(entry.entryId), shortageEntryIds.contains(entry.entryId),
                    ctx.today, manuInbillQtyMap);

            /* 设备类行 */
            List<DelayDetailRow> equipmentRows = new ArrayList<>(16);
            // Adds one equipment row per long-running process, carrying that process's planned end
            // and its own delay days, while orderDelayDays still holds the entry's delay. If the
            // flag is set but no process detail was found, a single entry-level row is added
            // instead.
            if (entry.hasLongProcess) {
                List<LongProcessInfo> procInfoList = longProcessInfoMap.get(entry.entryId);
                if (procInfoList != null && !procInfoList.isEmpty()) {
                    /* 一行一工序 */
                    for (LongProcessInfo procInfo : procInfoList) {
                        DelayDetailRow equipRow = buildDetailRow(entry,
                                ResManager.loadKDString("工序耗时过长", "DelayDetailImpl_20", "mmc-pom-mservice",
                                        new Object[0]),
                                SUB_EQUIPMENT_PROCESS_LONG, ctx.today, manuInbillQtyMap);
                        fillProcessInfo(equipRow, procInfo, entry.entryId, componentMaterialMap);
                        if (procInfo.planEndTime != null) {
                            equipRow.plannedCompletionDate = PomDateUtil.formatDate(procInfo.planEndTime);
                        }
                        equipRow.delayDays = procInfo.delayDays;
                        equipmentRows.add(equipRow);
                    }
                } else {
                    equipmentRows.add(buildDetailRow(entry,
                            ResManager.loadKDString("工序耗时过长", "DelayDetailImpl_20", "mmc-pom-mservice",
                                    new Object[0]),
                            SUB_EQUIPMENT_PROCESS_LONG, ctx.today, manuInbillQtyMap));
                }
            }

            /* 工艺计划类行 */
            List<DelayDetailRow> processPlanRows = new ArrayList<>(16);
            /* 工单下达晚于计划开工：transmittime > planbegintime */
            if (entry.transmitTime != null && entry.planBeginTime != null
                    && entry.transmitTime.after(entry.planBeginTime)) {
                // Late order release is tested directly from the entry's release and planned begin
                // times, independent of any joined flag.
                DelayDetailRow r = buildDetailRow(entry,
                        ResManager.loadKDString("工单下达滞后", "DelayDetailImpl_21", "mmc-pom-mservice",
                                new Object[0]),
                        SUB_PROCESS_PLAN_ORDER_LATE, ctx.today, manuInbillQtyMap);
                processPlanRows.add(r);
            }
            if (entry.hasPlanChange) {
                DelayDetailRow r = buildDetailRow(entry,
                        ResManager.loadKDString("计划变更", "DelayDetailImpl_22", "mmc-pom-mservice",
                                new Object[0]),
                        SUB_PROCESS_PLAN_CHANGE, ctx.today, manuInbillQtyMap);
                processPlanRows.add(r);
            }
            // Example: changed process IDs {11, 12} against loaded processes 10, 11 and 12 give
            // two rows, for 11 and 12. If no changed ID matches a loaded process, or the set is
            // empty, one entry-level row is added so the cause is not lost.
            if (entry.hasProcessChange) {
                Set<Long> changedOprIds = processChangeMap.get(entry.entryId);
                List<LongProcessInfo> allProcList = allProcessInfoMap.get(entry.entryId);
                /* 有变更工序明细时按变更工序逐行展开；未展开出任何行时补一条不带工序的行 */
                int beforeSize = processPlanRows.size();
                if (allProcList != null && changedOprIds != null && !changedOprIds.isEmpty()) {
                    for (LongProcessInfo proc : allProcList) {
                        if (proc.processPlanEntryId != null && changedOprIds.contains(proc.processPlanEntryId)) {
                            DelayDetailRow r = buildDetailRow(entry,
                                ResManager.loadKDString("工序变更", "DelayDetailImpl_23", "mmc-pom-mservice",
                                        new Object[0]),
                                SUB_PROCESS_PLAN_PROCESS_CHANGE, ctx.today, manuInbillQtyMap);
                            fillProcessInfo(r, proc, entry.entryId, componentMaterialMap);
                            processPlanRows.add(r);
                        }
                    }
                }
                if (processPlanRows.size() == beforeSize) {
                    DelayDetailRow r = buildDetailRow(entry,
                            ResManager.loadKDString("工序变更", "DelayDetailImpl_23", "mmc-pom-mservice",
                                    new Object[0]),
                            SUB_PROCESS_PLAN_PROCESS_CHANGE, ctx.today, manuInbillQtyMap);
                    processPlanRows.add(r);
                }
            }
            /* 工序不良 / 工序返工 */
            if (entry.isProcedureManaged && (entry.hasProcessScrap || entry.hasProcessRework)) {
                // Defect and rework rows apply only to process-managed entries. For other entries
                // these flags produce no row, and finished-product defect is checked instead.
                List<LongProcessInfo> procInfoList = allProcessInfoMap.get(entry.entryId);
                if (procInfoList != null && !procInfoList.isEmpty()) {
                    int beforeDefectReworkSize = processPlanRows.size();
                    // A process yields a defect row when its junk quantity is positive and a
                    // rework row when its rework quantity is positive, so one process can produce
                    // both.
                    for (LongProcessInfo proc : procInfoList) {
                        /* 不良 / 返工分别按工序展开为独立行 */
                        if (entry.hasProcessScrap && proc.junkQty != null
                            && proc.junkQty.compareTo(BigDecimal.ZERO) > 0) {
                            DelayDetailRow r = buildDetailRow(entry,
                                    ResManager.loadKDString("工序不良", "DelayDetailImpl_24", "mmc-pom-mservice",
                                            new Object[0]),
                                    SUB_PROCESS_PLAN_DEFECT, ctx.today, manuInbillQtyMap);
                            fillProcessInfo(r, proc, entry.entryId, componentMaterialMap);
                            processPlanRows.add(r);
                        }
                        if (entry.hasProcessRework) {
                            if (proc.reworkQty != null && proc.reworkQty.compareTo(BigDecimal.ZERO) > 0) {
                                DelayDetailRow r = buildDetailRow(entry,
                                        ResManager.loadKDString("工序返工", "DelayDetailImpl_25", "mmc-pom-mservice",
                                                new Object[0]),
                                        SUB_PROCESS_PLAN_REWORK, ctx.today, manuInbillQtyMap);
                                fillProcessInfo(r, proc, entry.entryId, componentMaterialMap);
                                processPlanRows.add(r);
                            }
                        }
                    }
                    /* 工序明细未展开出任何行时，补不带工序的行保留标记 */
                    if (processPlanRows.size() == beforeDefectReworkSize) {
                        if (entry.hasProcessScrap) {
                            processPlanRows.add(buildDetailRow(entry,
                                ResManager.loadKDString("工序不良", "DelayDetailImpl_24", "mmc-pom-mservice",
                                        new Object[0]),
                                SUB_PROCESS_PLAN_DEFECT, ctx.today, manuInbillQtyMap));
                        }
                        if (entry.hasProcessRework) {
                            processPlanRows.add(buildDetailRow(entry,
                                ResManager.loadKDString("工序返工", "DelayDetailImpl_25", "mmc-pom-mservice",
                                        new Object[0]),
                                SUB_PROCESS_PLAN_REWORK, ctx.today, manuInbillQtyMap));
                        }
                    }
                } else {
                    /* 无工序明细时降级为单行 */
                    if (entry.hasProcessScrap) {
                        processPlanRows.add(buildDetailRow(entry,
                            ResManager.loadKDString("工序不良", "DelayDetailImpl_24", "mmc-pom-mservice", new Object[0]),
                            SUB_PROCESS_PLAN_DEFECT, ctx.today, manuInbillQtyMap));
                    }
                    if (entry.hasProcessRework) {
                        processPlanRows.add(buildDetailRow(entry,
                            ResManager.loadKDString("工序返工", "DelayDetailImpl_25", "mmc-pom-mservice",
                                    new Object[0]),
                            SUB_PROCESS_PLAN_REWORK, ctx.today, manuInbillQtyMap));
                    }
                }
            }
            /* 完工产品不良（非工序管理） */
            if (!entry.isProcedureManaged && entry.hasFinishedDefect) {
                // Applies only to entries that are not process-managed. workWasteQty comes from
                // the order report, and this is the only row type that sets it.
                DelayDetailRow r = buildDetailRow(entry,
                        ResManager.loadKDString("完工产品不良", "DelayDetailImpl_26", "mmc-pom-mservice",
                                new Object[0]),
                        SUB_PROCESS_PLAN_FINISHED_DEFECT, ctx.today, manuInbillQtyMap);
                r.workWasteQty = entry.workWasteQty;
                processPlanRows.add(r);
            }

            /* 追加本分录产生的全部行 */
            rows.addAll(materialRows);
            // Rows of one entry stay adjacent here in category order, and the final sort keeps
            // that order among rows with equal delay days because sorting an ordered stream is
            // stable.
            rows.addAll(equipmentRows);
            rows.addAll(processPlanRows);

            /* 无具体原因时兜底 */
            if (materialRows.isEmpty() && equipmentRows.isEmpty() && processPlanRows.isEmpty()) {
                // The fallback row carries the entry-level fields only, so every delayed entry
                // appears at least once in the output.
                rows.add(buildDetailRow(entry,
                        ResManager.loadKDString("其他原因", "DelayDetailImpl_27", "mmc-pom-mservice", new Object[0]),
                        SUB_OTHER_UNKNOWN, ctx.today, manuInbillQtyMap));
            }
        }

        /* 从通知池批量匹配责任人 */
        populateResponsiblePersonFromNotify(rows);

        /* 收集所有行的 bizdata_tag ID，后续统一反查原因类别 */
        Set<Long> allCategoryIds = new LinkedHashSet<>();
        // parseIdList splits bizData on "###". Every row of an entry shares the same ID list
        // because buildDetailRow copies bizData from the entry, and the LinkedHashSet removes
        // duplicates while keeping first-seen order for the category query.
        for (DelayDetailRow row : rows) {
            List<Long> ids = ParamUtils.parseIdList(row.bizData, BIZDATA_TAG_SEPARATOR);
            row.otherExceptionReason = ids;
            allCategoryIds.addAll(ids);
        }

        /* 批量查询原因类别（number + name），供 buildCategorySummary 使用 */
        lastCategoryNameMap = queryCategoryInfoMap(allCategoryIds);

        /* 按 causeCategory 或 causeCategoryCode 筛选，并按延期天数降序排序 */
        if (!StringUtils.isEmpty(causeFilter)) {
            // The filter runs after responsible persons and categories are resolved, so
            // lastCategoryNameMap may also hold categories of rows filtered out;
            // buildCategorySummary lists only IDs from the remaining rows. Sorting uses the int
            // delayDays, which on long-process rows is the process delay rather than the entry
            // delay.
            rows = rows.parallelStream()
                .filter(row -> causeFilter.equals(row.causeCategory) || causeFilter.equals(row.causeCategoryCode))
                .sorted(Comparator.comparingInt((DelayDetailRow r) -> r.delayDays).reversed())
                .collect(Collectors.toList());
        } else {
            rows = rows.parallelStream()
                .sorted(Comparator.comparingInt((DelayDetailRow r) -> r.delayDays).reversed())
                .collect(Collectors.toList());
        }
        return rows;
    }

    /**
     * 构建物料短缺行。当该工单分录齐套状态为缺料（mpdm_kittinganalysis.kittingstatus ∈ {C, D}）时，
     * 生成一行 MATERIAL_SHORTAGE 记录，缺料物料用逗号拼接。
     */
    private List<DelayDetailRow> buildMaterialRows(DelayedEntry entry, List<KittingShortageItem> shortages,
        boolean hasKittingShortage, Date today, Map<Long, BigDecimal> manuInbillQtyMap) {
        // Returns at most one row. hasKittingShortage comes from the kitting status query, not
        // from the MRP shortage list.
        List<DelayDetailRow> rows = new ArrayList<>(1);
        if (!hasKittingShortage) {
            return rows;
        }
        String joinedCodes = "";
        if (shortages != null && !shortages.isEmpty()) {
            /* 过滤掉自身产品物料编码 */
            String productCode = entry.productCode;
            // Example: item codes M1, P, M1, M2 for product P give "M1,M2", in first-seen order.
            joinedCodes = shortages.stream()
                .map(ks -> ks.materialCode)
                .filter(code -> code != null && !code.isEmpty())
                .filter(code -> !code.equals(productCode))
                .distinct()
                .collect(Collectors.joining(","));
        }
        // The label comes from mapSubCodeToName, so it matches the label that the shortage items
        // themselves carry.
        DelayDetailRow row = buildDetailRow(entry, mapSubCodeToName(SUB_MATERIAL_SHORTAGE),
            SUB_MATERIAL_SHORTAGE, today, manuInbillQtyMap);
        /* 无缺料物料编码时置 null，不输出空字符串 */
        row.shortageMaterialCode = joinedCodes.isEmpty() ? null : joinedCodes;
        /* 备料分录：取第一条找到备料分录的缺料物料 */
        row.stockEntryId = shortages == null ? null : shortages.stream()
            .map(ks -> ks.stockEntryId).filter(id -> id != null).findFirst().orElse(null);
        rows.add(row);
        return rows;
    }

    /** 构建单条明细行，填充公共字段 */
    private DelayDetailRow buildDetailRow(DelayedEntry entry, String categoryName, String categoryCode, Date today,
        Map<Long, BigDecimal> manuInbillQtyMap) {
        // Copies the entry-level fields shared by every cause row; process-level rows then
        // override some of them in fillProcessInfo.
        DelayDetailRow row = new DelayDetailRow();
        row.orderId = entry.orderId;
        row.entryId = entry.entryId;
        row.causeCategory = categoryName;
        row.causeCategoryCode = categoryCode;
        row.workCenter = entry.workCenterName;
        row.orderNo = entry.orderNo;
        // A null or empty product code is written as null, so the output holds no empty product
        // code.
        row.productCode = (entry.productCode == null || entry.productCode.isEmpty()) ? null : entry.productCode;
        row.plannedCompletionDate = PomDateUtil.formatDate(entry.planEndTime);
        // The estimated completion is the actual end when there is one, otherwise today, formatted
        // the same way as the planned date.
        row.estimatedCompletionDate = PomDateUtil.formatDate(entry.actualEndTime != null ? entry.actualEndTime : today);
        /* 原始 bizdata_tag 字符串，后续解析为原因 ID 列表 */
        row.bizData = entry.bizData;
        /* 工单级工作中心与计划完工日期，不随工序信息覆盖 */
        row.orderWorkCenter = entry.workCenterName;
        row.orderPlannedCompletionDate = PomDateUtil.formatDate(entry.planEndTime);
        /* 工序字段默认为空，工序级行由 fillProcessInfo 填充 */
        row.processSeq = null;
        row.processCode = null;
        row.processName = null;
        row.processDesc = null;
        // The degree and both day counts start from the entry's delay. delayDays is narrowed to
        // int and may later be replaced by a process-level value on long-process rows.
        row.delayDegree = calcDelayDegree(entry.delayDays);
        row.delayDays = (int)entry.delayDays;
        row.orderDelayDays = (int)entry.delayDays;
        /* 完成率 = 完工入库数量合计 / 分录基本数量 */
        BigDecimal manuQty = manuInbillQtyMap.get(entry.entryId);
        // Example: entry base quantity 60 with inbound quantities 30 and 15 gives 45 × 100 / 60 =
        // "75.00%"; an entry with no inbound line counts as zero.
        row.completionRate = calcCompletionRate(manuQty != null ? manuQty : BigDecimal.ZERO, entry.baseQty);
        /* 分组键：entryId_causeCategoryCode */
        row.groupKey = entry.entryId + "_" + categoryCode;
        return row;
    }

    /** 将工序级信息填入行：序号/编码/名称/描述 + 工作中心 + 工序分录 ID + 组件物料编码 */
    private void fillProcessInfo(DelayDetailRow row, LongProcessInfo proc, long entryId,
        Map<String, String> componentMaterialMap) {
        // Overwrites the process fields and the work center on the row, while orderWorkCenter and
        // orderPlannedCompletionDate stay at entry level.
        row.processSeq = proc.processSeq;
        row.processCode = proc.processCode;
        row.processName = proc.processName;
        row.processDesc = proc.processDesc;
        /* 工序所在的工作中心 */
        row.workCenter = proc.workCenter;
        /* 工序分录 ID，用于区分同一分录下的多条工序行 */
        row.processPlanEntryId = proc.processPlanEntryId;
        /* 该工序对应的组件物料编码（逗号分隔），key=entryId|processPlanEntryId */
        if (proc.processPlanEntryId != null) {
            // The key must match the entryId|processPlanEntryId format built in
            // queryProcessWithComponents. When no components are found, any shortage code already
            // on the row is kept.
            String compKey = entryId + "|" + proc.processPlanEntryId;
            String compMaterials = componentMaterialMap.get(compKey);
            if (compMaterials != null) {
                row.shortageMaterialCode = compMaterials;
            }
        }
    }

    /**
     * 从通知池（mpdm_ag_notify, msgtype=delay）批量查询责任人，
     * 按 NotifyMatchKeyUtil 构建的匹配 key 填入各明细行；未匹配留 null。
     */
    private void populateResponsiblePersonFromNotify(List<DelayDetailRow> rows) {
        // Returns at once for no rows, so no query runs with an empty IN set.
        if (rows.isEmpty()) {
            return;
        }
        Set<Long> entryIds = new HashSet<>(rows.size());
        for (DelayDetailRow row : rows) {
            entryIds.add(row.entryId);
        }
        // Notifications are indexed by the key NotifyMatchKeyUtil builds from their unique type
        // and IDs. When two notifications share a key, the one read later overwrites the earlier.
        Map<String, NotifyPersonInfo> notifyIndex = new HashMap<>(rows.size());
        DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-notifyAll", "mpdm_ag_notify",
            "uniqueid, uniquetype, uniquesub_aid, uniquesub_bid, receiverid, receiverid.name AS receivername",
            new QFilter[] {new QFilter("msgtype", "=", "delay"), new QFilter("uniqueid", "in", entryIds)}, "");
        try (ds) {
            for (Row r : ds) {
                NotifyPersonInfo info = new NotifyPersonInfo();
                info.receiverId = r.getLong("receiverid");
                info.receiverName = r.getString("receivername");
                String keyType = r.getString("uniquetype");
                // Notifications without a unique type cannot form a key and are skipped.
                if (keyType == null || keyType.isEmpty()) {
                    continue;
                }
                Long uniqueId = r.getLong("uniqueid");
                Long stockId = r.getLong("uniquesub_aid");
                Long techId = r.getLong("uniquesub_bid");
                String key = NotifyMatchKeyUtil.buildFromNotify(keyType, uniqueId, stockId, techId);
                notifyIndex.put(key, info);
            }
        }
        /* 用 NotifyMatchKeyUtil.build 构建 key 填责任人 / 责任人 ID */
        for (DelayDetailRow row : rows) {
            // A null cause code becomes an empty string before the key is built, and rows with no
            // matching notification keep null responsible-person fields.
            String causeCode = row.causeCategoryCode != null ? row.causeCategoryCode : "";
            String cobKey = NotifyMatchKeyUtil.build(causeCode, row.entryId, row.stockEntryId, row.processPlanEntryId);
            NotifyPersonInfo info = notifyIndex.get(cobKey);
            if (info != null) {
                row.responsiblePersonId = info.receiverId;
                row.responsiblePerson = info.receiverName;
            }
        }
    }

    /** 责任人条目：责任人 ID + 责任人姓名 */
    private static class NotifyPersonInfo {
        Long receiverId;
        String receiverName;
    }

    /**
     * 构建业务数据池标记 DataSet（用于 leftJoin 注入 bizdata 列）。
     * 查询 mpdm_ag_bizdata 中延期分录的 bizdata_tag，多个原因 ID 以 BIZDATA_TAG_SEPARATOR 分隔。
     */
    private DataSet buildBizDataDataSet(Set<Long> entryIds) {
        // The result may contain several rows per entry, and entries without a record get a null
        // bizdata after the left join. The caller records the returned DataSet for closing.
        return QueryServiceHelper.queryDataSet(DS_PREFIX + "-bizdata", "mpdm_ag_bizdata",
            "uniqueid AS entryId, bizdata_tag AS bizdata",
            new QFilter[] {new QFilter("msgtype", "=", "singledelay"), new QFilter("uniqueid", "in", entryIds),
                new QFilter("uniquetype", "=", "reasonentry")},
            "");
    }

    /**
     * 批量查询原因类别，返回 id → CategoryInfo（number, name），
     * 供 buildCategorySummary 组装 otherexceptionreasonlist 使用。
     */
    private Map<Long, CategoryInfo> queryCategoryInfoMap(Set<Long> categoryIds) {
        // Returns an empty map without querying when no IDs were collected. IDs missing from
        // mpdm_ag_category get no entry, so the summary shows them with a null code and name.
        Map<Long, CategoryInfo> result = new HashMap<>(16);
        if (categoryIds.isEmpty()) {
            return result;
        }
        DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-categoryName", "mpdm_ag_category", "id, number, name",
            new QFilter[] {new QFilter("id", "in", categoryIds)}, "");
        try (ds) {
            for (Row row : ds) {
                Long id = row.getLong("id");
                String number = row.getString("number");
                String name = row.getString("name");
                if (id != null) {
                    result.put(id, new CategoryInfo(number, name));
                }
            }
        }
        return result;
    }

    /** 原因类别条目：编码（number）+ 名称（name） */
    private static class CategoryInfo {
        final String number;
        final String name;

        CategoryInfo(String number, String name) {
            this.number = number;
            this.name = name;
        }
    }

    /**
     * 汇总明细行中的原因 ID（去重、保序），
     * 按 categoryInfoMap 输出 id / code / name 列表。
     */
    private List<Map<String, Object>> buildCategorySummary(List<DelayDetailRow> rows,
        Map<Long, CategoryInfo> categoryInfoMap) {
        // IDs are collected in row order, so after the delay sort the reasons of the most delayed
        // rows come first, and a duplicate keeps its first position.
        Set<Long> allIds = new LinkedHashSet<>();
        for (DelayDetailRow row : rows) {
            if (row.otherExceptionReason != null) {
                allIds.addAll(row.otherExceptionReason);
            }
        }
        List<Map<String, Object>> list = new ArrayList<>(allIds.size());
        for (Long id : allIds) {
            // The null check covers a map that has not yet been set on this instance.
            CategoryInfo info = categoryInfoMap != null ? categoryInfoMap.get(id) : null;
            Map<String, Object> item = new LinkedHashMap<>(3);
            item.put("id", String.valueOf(id));
            item.put("code", info != null ? info.number : null);
            item.put("name", info != null ? info.name : null);
            list.add(item);
        }
        return list;
    }

    /**
     * 将 DelayDetailRow 列表转换为 Map 列表（LinkedHashMap 保持 key 顺序），
     * ID 类字段转为 String 输出。
     */
    private List<Map<String, Object>> toMapList(List<DelayDetailRow> rows) {
        // The keys and value types written here are the response contract. queryReasonByEntry
        // groups by the "entryId" string, so renaming that key or changing its type breaks
        // grouping.
        List<Map<String, Object>> list = new ArrayList<>(rows.size());
        for (DelayDetailRow row : rows) {
            Map<String, Object> m = new LinkedHashMap<>(32);
            /* rowIndex 为占位字段，后端不计算序号 */
            m.put("rowIndex", -1);
            m.put("orderId", String.valueOf(row.orderId));
            m.put("entryId", String.valueOf(row.entryId));
            m.put("causeCategory", row.causeCategory);
            m.put("causeCategoryCode", row.causeCategoryCode);
            /* 缺料 / 组件物料编码 */
            m.put("shortageMaterialCode", row.shortageMaterialCode);
            /* 工序字段，仅工序级行填充 */
            m.put("processSeq", row.processSeq);
            m.put("processCode", row.processCode);
            m.put("processName", row.processName);
            m.put("processDesc", row.processDesc);
            m.put("workCenter", row.workCenter);
            m.put("orderNo", row.orderNo);
            m.put("productCode", row.productCode);
            m.put("plannedCompletionDate", row.plannedCompletionDate);
            m.put("estimatedCompletionDate", row.estimatedCompletionDate);
            m.put("delayDegree", row.delayDegree);
            // delayDays is the row's own count, which on long-process rows is the process delay,
            // while orderDelayDays is always the entry's delay.
            m.put("delayDays", row.delayDays);
            /* 工单分录整体延期天数 */
            m.put("orderDelayDays", row.orderDelayDays);
            // completionRate is already a percentage string such as "75.00%".
            m.put("completionRate", row.completionRate);
            m.put("responsiblePerson", row.responsiblePerson);
            m.put("responsiblePersonId",
                row.responsiblePersonId != null ? String.valueOf(row.responsiblePersonId) : null);
            m.put("stockEntryId", row.stockEntryId != null ? String.valueOf(row.stockEntryId) : null);
            m.put("processPlanEntryId",
                row.processPlanEntryId != null ? String.valueOf(row.processPlanEntryId) : null);
            /* 完工不良数量，仅 PROCESS_PLAN_FINISHED_DEFECT 行填充 */
            m.put("workWasteQty", row.workWasteQty != null ? row.workWasteQty.toPlainString() : null);
            /* 工单级工作中心与计划完工日期 */
            m.put("orderWorkCenter", row.orderWorkCenter);
            m.put("orderPlannedCompletionDate", row.orderPlannedCompletionDate);
            /* 其他原因 ID 列表 */
            m.put("otherexceptionreason", row.otherExceptionReason);
            /* 分组键（entryId_causeCategoryCode） */
            m.put("groupKey", row.groupKey);
            list.add(m);
        }
        return list;
    }

    /**
     * 按工单分录汇总已审核完工入库单（im_mdc_mftmanuinbill）的基本数量。
     */
    private Map<Long, BigDecimal> queryManuInbillBaseQty(Set<Long> entryIds) {
        // Sums the base quantities of every bill line that points to the same source entry.
        // Example: two inbound lines of 30 and 15 give 45. Lines with a null source entry or
        // quantity are skipped, and entries with no line stay absent, which buildDetailRow treats
        // as zero.
        Map<Long, BigDecimal> result = new HashMap<>(entryIds.size());
        if (entryIds.isEmpty()) {
            return result;
        }
        // Only inbound bills with status "C" are counted.
        QFilter[] filters = {new QFilter("billstatus", "=", "C"),
            new QFilter("billentry.manuentryid", "in", entryIds)};
        DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-manuInbillQty", "im_mdc_mftmanuinbill",
            "billentry.manuentryid AS srcentryid, billentry.baseqty AS baseqty",
            filters,
            null);
        try (ds) {
            for (Row row : ds) {
                Long srcEntryId = row.getLong("srcentryid");
                if (srcEntryId == null) {
                    continue;
                }
                BigDecimal baseqty = row.getBigDecimal("baseqty");
                if (baseqty != null) {
                    result.merge(srcEntryId, baseqty, BigDecimal::add);
                }
            }
        }
        return result;
    }

    /**
     * 通过 pom_mftstock 查询 stockEntryId 并填入齐套短缺记录。
     * 匹配键：orderentryid + stockentry.materialid.number。
     */
    private void queryAndFillStockEntryIds(Map<Long, List<KittingShortageItem>> kittingMap) {
        // Fills stockEntryId on the kitting items in place and returns nothing.
        if (kittingMap.isEmpty()) {
            return;
        }
        Set<Long> entryIds = kittingMap.keySet();
        /* orderentryid|materialcode -> stockentry.id */
        Map<String, Long> stockEntryMap = new HashMap<>(16);
        // One query covers all entries in the map. Rows missing any of the three columns are
        // skipped, and when two stock lines share the entry and material code, the later one wins.
        DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-stockEntry", "pom_mftstock",
            "orderentryid.id AS orderentryid, stockentry.id as stockentryid, stockentry.materialid.number as materialcode",
            new QFilter[] {new QFilter("orderentryid", "in", entryIds)}, "");
        try (ds) {
            for (Row row : ds) {
                Long orderEntryId = row.getLong("orderentryid");
                Long stockEntryId = row.getLong("stockentryid");
                String materialCode = row.getString("materialcode");
                if (orderEntryId == null || stockEntryId == null || materialCode == null) {
                    continue;
                }
                stockEntryMap.put(orderEntryId + "|" + materialCode, stockEntryId);
            }
        }
        for (Map.Entry<Long, List<KittingShortageItem>> entry : kittingMap.entrySet()) {
            Long entryId = entry.getKey();
            // Items whose material code has no stock line get a null stockEntryId.
            for (KittingShortageItem ks : entry.getValue()) {
                if (ks.materialCode != null) {
                    ks.stockEntryId = stockEntryMap.get(entryId + "|" + ks.materialCode);
                }
            }
        }
    }

    /**
     * 预加载全量工序信息及每个工序对应的组件物料编码。
     * <p>
     * sfc_manftech 工序查询 leftJoin pom_mftstock 组件查询（按工序分录 ID 关联），
     * 工序信息写入 processInfoMap（entryId → 工序列表），
     * 组件物料编码去重后逗号拼接写入 componentMaterialMap（key=entryId|processPlanEntryId）。
     */
    private void queryProcessWithComponents(Set<Long> entryIds, Map<Long, List<LongProcessInfo>> processInfoMap,
        Map<String, String> componentMaterialMap) {
        if (entryIds.isEmpty()) {
            return;
        }

        // Reads process plans with bill status "C" whose mftentryseq is one of the entries;
        // mftentryseq is used as the order entry ID throughout.
        DataSet techDs = QueryServiceHelper.queryDataSet(DS_PREFIX + "-techWithComp", ENTITY_MFT_TECH,
            "mftentryseq AS mftentryseq, "
                + "oprentryentity.id AS oprentryid, "
                + "oprentryentity.oprno AS oprno, "
                + "oprentryentity.oproperation.number AS oprcode, "
                + "oprentryentity.oproperation.name AS oprname, "
                + "oprentryentity.oprdescription AS oprdesc, "
                + "oprentryentity.oprworkcenter.name AS workcenter, "
                + "oprentryentity.oprtotaljunkbaseqty AS junkqty, "
                + "oprentryentity.oprtotalreworkbaseqty AS reworkqty",
            new QFilter[] {new QFilter("billstatus", "=", TASK_STATUS_FINISHED),
                new QFilter("mftentryseq", "in", entryIds)},
            null);

        // Components are loaded for the same entries and joined on the process entry that each
        // component is tied to.
        DataSet stockDs = QueryServiceHelper.queryDataSet(DS_PREFIX + "-compForJoin", "pom_mftstock",
            "orderentryid.id AS orderentryid, stockentry.manftechentryid.id AS manftechentryid, "
                + "stockentry.materialid.number AS materialcode",
            new QFilter[] {new QFilter("orderentryid", "in", entryIds)},
            "");

        /* 按工序分录 ID 关联组件，注入 orderentryid / materialcode 列 */
        DataSet joined =
            techDs.leftJoin(stockDs)
                .on("oprentryid", "manftechentryid")
                .select(
                    new String[] {"mftentryseq", "oprentryid", "oprno", "oprcode", "oprname", "oprdesc", "workcenter",
                        "junkqty", "reworkqty"},
                    new String[] {"orderentryid", "materialcode"})
                .finish();

        // A process with no component still yields one joined row with null component columns, so
        // it still reaches processInfoMap. The join is closed before its two inputs.
        try (techDs; stockDs; joined) {
            /* 一个工序关联多个组件时会出现多行，同一工序只记录一次 */
            Set<String> seenProcessKeys = new HashSet<>(16);
            /* 临时收集每个 (orderentryid, oprentryid) 的物料编码列表，去重后拼成逗号分隔串 */
            Map<String, List<String>> compTempMap = new HashMap<>(16);
            for (Row row : joined) {
                Long entryId = row.getLong("mftentryseq");
                if (entryId == null) {
                    continue;
                }
                Long oprentryid = row.getLong("oprentryid");
                // Example: a process joined to three components gives three rows; only the first
                // creates its LongProcessInfo, while all three contribute material codes.
                String processKey = entryId + "|" + oprentryid;
                if (seenProcessKeys.add(processKey)) {
                    LongProcessInfo info = new LongProcessInfo();
                    info.processPlanEntryId = oprentryid;
                    info.processSeq = row.getString("oprno");
                    info.processCode = row.getString("oprcode");
                    info.processName = row.getString("oprname");
                    info.processDesc = row.getString("oprdesc");
                    info.workCenter = row.getString("workcenter");
                    /* 工序不良 / 返工基本数量合计 */
                    info.junkQty = row.getBigDecimal("junkqty");
                    info.reworkQty = row.getBigDecimal("reworkqty");
                    processInfoMap.computeIfAbsent(entryId, k -> new ArrayList<>()).add(info);
                }
                String materialCode = row.getString("materialcode");
                Long orderEntryId = row.getLong("orderentryid");
                if (orderEntryId != null && materialCode != null && !materialCode.isEmpty()) {
                    // The component key takes the order entry from the stock side plus the process
                    // entry ID, and a null process entry ID leaves the suffix empty.
                    String compKey = orderEntryId + "|" + (oprentryid != null ? oprentryid : "");
                    compTempMap.computeIfAbsent(compKey, k -> new ArrayList<>()).add(materialCode);
                }
            }
            /* 物料编码去重后拼成逗号分隔串 */
            for (Map.Entry<String, List<String>> entry : compTempMap.entrySet()) {
                // Example: codes C1, C2, C1 for one process become "C1,C2".
                String joinedCodes = entry.getValue().stream().distinct().collect(Collectors.joining(","));
                componentMaterialMap.put(entry.getKey(), joinedCodes);
            }
        }
    }

    /**
     * Returns the entries whose kitting analysis status is "C" or "D". The query filters only by
     * order, so it can return other entries of those orders; the contains check keeps only the
     * requested ones.
     */
    private Set<Long> queryShortageEntryIds(Set<Long> entryIds, Set<Long> orderIds) {
        Set<Long> shortageEntryIds = new HashSet<>(16);
        QFilter[] filters = {new QFilter("entryentity.orderid", "in", orderIds)
            .and(new QFilter("entryentity.kittingstatus", "in", new String[] {"C", "D"}))};
        DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-shortageEntries", ENTITY_KITTING_ANALYSIS,
            "entryentity.orderentryid AS entryid",
            filters,
            null);
        try (ds) {
            for (Row row : ds) {
                Long entryId = row.getLong("entryid");
                if (entryId != null && entryIds.contains(entryId)) {
                    shortageEntryIds.add(entryId);
                }
            }
        }
        return shortageEntryIds;
    }

    /**
     * 查询齐套分析短缺物料明细，返回 entryId → List&lt;KittingShortageItem&gt;。
     * <ol>
     *     <li>从 mpdm_kittinganalysis 查询分录对应的计划运算编号 planopnumber</li>
     *     <li>按编号查询 mrp_caculate_log 获取日志 ID</li>
     *     <li>按日志 ID 调用 MRP 服务取短缺结果缓存并过滤</li>
     * </ol>
     * MRP 服务调用累计超时抛 KDBizException。
     */
    private Map<Long, List<KittingShortageItem>> queryKittingShortages(Set<Long> entryIds, Set<Long> orderIds) {
        Map<Long, List<KittingShortageItem>> map = new HashMap<>(16);
        if (entryIds.isEmpty()) {
            return map;
        }

        /* step1: 查询工单分录对应齐套分析的计划运算编号 */
        Map<String, String> planOpNumberMap = new HashMap<>(16);
        QFilter entryFilter = entryIds.isEmpty() ? new QFilter("id", "=", -1L)
            : new QFilter("entryentity.orderentryid", "in", entryIds)
                .and(new QFilter("entryentity.orderid", "in", orderIds));
        QFilter[] kittingFilters = {entryFilter};
        String kittingPlanFields =
            "entryentity.orderentryid AS entryid," + "planopnumber.number AS planopnumber";
        // Both the entry and the order ID must match. Each entry maps to one plan operation
        // number, so if an entry appears in several analyses, the last row read wins.
        DataSet planOpDs = QueryServiceHelper.queryDataSet(DS_PREFIX + "-kitting-plan",
            ENTITY_KITTING_ANALYSIS, kittingPlanFields,
            kittingFilters,
            null);
        try (planOpDs) {
            for (Row row : planOpDs) {
                Long entryId = row.getLong("entryid");
                String planOpNumber = row.getString("planopnumber");
                if (entryId == null || StringUtils.isEmpty(planOpNumber)) {
                    continue;
                }
                planOpNumberMap.put(entryId.toString(), planOpNumber);
            }
        }
        // With no plan operation number, or no matching calculation log below, the method returns
        // an empty map without calling the MRP service.
        if (planOpNumberMap.isEmpty()) {
            return map;
        }
        // Numbers are deduplicated so each calculation log is fetched once, even when many entries
        // share it.
        Set<String> planOpNumbers = new HashSet<>(planOpNumberMap.values());

        /* step2: 查询计划运算编号对应的计算日志 */
        Map<String, Long> planOpLogIdMap = new HashMap<>(planOpNumbers.size());
        QFilter[] logFilters = {new QFilter("number", "in", planOpNumbers)};
        DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-calcLog",
            ENTITY_CALCULATE_LOG, "id,number",
            logFilters,
            null);
        try (ds) {
            for (Row row : ds) {
                Long logId = row.getLong("id");
                String number = row.getString("number");
                if (logId == null || StringUtils.isEmpty(number)) {
                    continue;
                }
                // When two log rows carry the same number, the later ID replaces the earlier.
                planOpLogIdMap.put(number, logId);
            }
        }
        if (planOpLogIdMap.isEmpty()) {
            return map;
        }
        return doQueryKittingShortages(planOpLogIdMap, entryIds);
    }

    /**
     * 从 MRP 齐套分析服务获取物料短缺结果，并过滤为 entryIds 对应的记录（shortageQty < 0）。
     * 返回 Map&lt;Long, List&lt;KittingShortageItem&gt;&gt;：一个分录可能有多个短缺物料，
     * 每个 KittingShortageItem 携带已填充的 materialCode / subCategoryCode / subCategoryName。
     */
    private Map<Long, List<KittingShortageItem>> doQueryKittingShortages(
        Map<String, Long> planOpLogIdMap, Set<Long> entryIds) {
        Map<Long, List<KittingShortageItem>> map = new HashMap<>(16);

        // The limit is in minutes and is compared with milliseconds, so the default 3 becomes 3 ×
        // 60 × 1000 = 180000 ms. It is checked before each service call, so the total time can
        // pass the limit by the length of the last call before the next check throws
        // mmc_pom.500003.
        long timeoutMinutes = getMrpServiceTimeout();
        long startTime = System.currentTimeMillis();
        /* 构建原始短缺数据集（entryid,materialid） */
        RowMeta shortMeta =
            new RowMeta(new Field[] {new Field("entryid", DataType.LongType), new Field("materialid", DataType.LongType),});
        // Shortage pairs from every log are buffered in one in-memory DataSet, so material numbers
        // can be resolved with a single join afterwards.
        DataSetBuilder builder = Algo.create(DS_PREFIX + "-shortage").createDataSetBuilder(shortMeta);
        Set<Long> materialIds = new HashSet<>(16);
        for (Map.Entry<String, Long> entry : planOpLogIdMap.entrySet()) {
            Long logId = entry.getValue();
            long elapsed = System.currentTimeMillis() - startTime;
            if (elapsed > timeoutMinutes * 60L * 1000L) {
                throw new KDBizException(new ErrorCode("mmc_pom.500003",
                    String.format(
                        ResManager.loadKDString("齐套分析服务调用超时（%s分钟），请缩小查询范围后重试",
                            "DelayDetailImpl_28", "mmc-pom-mservice", new Object[0]),
                        timeoutMinutes)));
            }
            // The service returns a map holding a cache ID for the shortage result; a null map or
            // a missing cache ID means that log contributes nothing.
            Map<String, String> keyAndCacheId = (Map<String, String>)DispatchServiceHelper.invokeBizService("mmc",
                "mrp", "CPSRptService", "queryCPSShortageResult", new Object[] {logId, null});
            if (keyAndCacheId == null) {
                continue;
            }
            String cacheId = keyAndCacheId.get("shortageCacheId");
            if (StringUtils.isEmpty(cacheId)) {
                continue;
            }
            // The cached result is turned into a DataSet that is closed once that log's rows have
            // been read.
            CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId);
            try (DataSet dataSet = cachedDataSet.toDataSet(Algo.create(""), true)) {
                for (Row row : dataSet) {
                    Long billEntryId = row.getLong("e_billentryid");
                    /* 过滤：billEntryId 必须属于当前 entryIds 集合 */
                    if (billEntryId == null || !entryIds.contains(billEntryId)) {
                        continue;
                    }
                    Long materialId = row.getLong("e_material");
                    if (materialId == null) {
                        continue;
                    }
                    // Only negative shortage quantities count as a shortage. A null quantity is
                    // treated as zero and skipped, like any zero or positive value.
                    BigDecimal shortageQty = row.getBigDecimal("e_shortageqty");
                    shortageQty = shortageQty != null ? shortageQty : BigDecimal.ZERO;
                    if (shortageQty.compareTo(BigDecimal.ZERO) >= 0) {
                        continue;
                    }
                    // Pairs are not deduplicated here; repeated material codes are removed later
                    // in buildMaterialRows.
                    builder.append(new Object[] {billEntryId, materialId});
                    materialIds.add(materialId);
                }
            }
        }
        /* 物料 ID → 编码：leftJoin 物料数据集 */
        DataSet rawShortageDs = builder.build();
        // Materials without a number in bd_material leave materialnumber null after the join and
        // are dropped in the loop below.
        DataSet materialDs = buildMaterialDataSet(materialIds);
        DataSet joinedDs =
            rawShortageDs.leftJoin(materialDs)
                .on("materialid", "id")
                .select(new String[] {"entryid"}, new String[] {"materialnumber"})
                .finish();

        try (rawShortageDs; materialDs; joinedDs) {
            for (Row row : joinedDs) {
                Long billEntryId = row.getLong("entryid");
                String materialCode = row.getString("materialnumber");
                if (billEntryId == null || materialCode == null) {
                    continue;
                }
                KittingShortageItem ks = new KittingShortageItem();
                ks.materialCode = materialCode;
                ks.subCategoryCode = SUB_MATERIAL_SHORTAGE;
                ks.subCategoryName = mapSubCodeToName(SUB_MATERIAL_SHORTAGE);
                // An entry collects one item per shortage pair, in the order the joined rows are
                // read.
                map.computeIfAbsent(billEntryId, k -> new ArrayList<>()).add(ks);
            }
        }
        return map;
    }

    /** 构建物料 ID→编码 的内存 DataSet，用于 leftJoin 映射 materialid → materialnumber */
    private DataSet buildMaterialDataSet(Set<Long> materialIds) {
        // With no IDs, an empty DataSet with the same columns is returned, so the caller's join
        // still works.
        RowMeta materialMeta =
            new RowMeta(new Field[] {new Field("id", DataType.LongType), new Field("materialnumber", DataType.StringType),});
        DataSetBuilder builder = Algo.create(DS_PREFIX + "-material").createDataSetBuilder(materialMeta);
        if (materialIds.isEmpty()) {
            return builder.build();
        }
        /* 查询物料表 bd_material 获取物料编号 */
        DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-material-query",
            "bd_material", "id, number",
            new QFilter[] {new QFilter("id", "in", materialIds)}, null);
        try (ds) {
            for (Row row : ds) {
                Long id = row.getLong("id");
                String number = row.getString("number");
                if (id == null || number == null) {
                    continue;
                }
                builder.append(new Object[] {id, number});
            }
        }
        return builder.build();
    }

    /** 读取 MRP 服务超时阈值（分钟，默认 3） */
    private long getMrpServiceTimeout() {
        // The parameter is read as text with default "3", and a non-numeric value makes parseLong
        // throw NumberFormatException.
        String value = ManuSysParameterUtil.getParamCacheVal("pom_ppanalysisagent", "cps_rpt_servicetimeout", "3");
        return Long.parseLong(value);
    }

    /**
     * Maps a cause code to its localized label, and unknown codes, OTHER_UNKNOWN included, come
     * back unchanged. The labels and resource keys repeat those passed directly in
     * buildDetailRows, so changing one label means changing both places to keep the causeCategory
     * filter consistent across row types.
     */
    private String mapSubCodeToName(String subCode) {
        switch (subCode) {
            case SUB_MATERIAL_SHORTAGE:
                return ResManager.loadKDString("物料短缺", "DelayDetailImpl_29", "mmc-pom-mservice",
                    new Object[0]);
            case SUB_EQUIPMENT_PROCESS_LONG:
                return ResManager.loadKDString("工序耗时过长", "DelayDetailImpl_20", "mmc-pom-mservice",
                    new Object[0]);
            case SUB_PROCESS_PLAN_ORDER_LATE:
                return ResManager.loadKDString("工单下达滞后", "DelayDetailImpl_21", "mmc-pom-mservice",
                    new Object[0]);
            case SUB_PROCESS_PLAN_CHANGE:
                return ResManager.loadKDString("计划变更", "DelayDetailImpl_22", "mmc-pom-mservice",
                    new Object[0]);
            case SUB_PROCESS_PLAN_PROCESS_CHANGE:
                return ResManager.loadKDString("工序变更", "DelayDetailImpl_23", "mmc-pom-mservice",
                    new Object[0]);
            case SUB_PROCESS_PLAN_DEFECT:
                return ResManager.loadKDString("工序不良", "DelayDetailImpl_24", "mmc-pom-mservice",
                    new Object[0]);
            case SUB_PROCESS_PLAN_REWORK:
                return ResManager.loadKDString("工序返工", "DelayDetailImpl_25", "mmc-pom-mservice",
                    new Object[0]);
            case SUB_PROCESS_PLAN_FINISHED_DEFECT:
                return ResManager.loadKDString("完工产品不良", "DelayDetailImpl_26", "mmc-pom-mservice",
                    new Object[0]);
            default:
                return subCode;
        }
    }

    /**
     * 查询 sfc_manftech 工序，返回存在耗时过长工序（实际耗时 > 计划耗时）的分录 ID；
     * 同时把工序不良(oprtotaljunkbaseqty) / 工序返工(oprtotalreworkbaseqty) 数量大于 0 的分录
     * 分别收集到 scrapIds / reworkIds。
     */
    private Set<Long> queryLongProcessEntryIds(Set<Long> entryIds, Date today, Set<Long> scrapIds,
        Set<Long> reworkIds) {
        Set<Long> set = new HashSet<>(16);
        if (entryIds.isEmpty()) {
            return set;
        }
        List<QFilter> filters = new ArrayList<>(16);
        // Uses the same process-plan filter as queryLongProcessInfo, so both read the same process
        // rows.
        filters.add(new QFilter("billstatus", "=", TASK_STATUS_FINISHED));
        filters.add(new QFilter("mftentryseq", "in", entryIds));
        DataSet ds =
            QueryServiceHelper.queryDataSet(DS_PREFIX + "-tech", ENTITY_MFT_TECH,
                "mftentryseq AS mftentryseq, "
                + "oprentryentity.oprplanbegintime AS planbegintime, "
                + "oprentryentity.oprplanfinishtime AS planendtime, "
                + "oprentryentity.actualstarttime AS actualbegintime, "
                + "oprentryentity.actualcompletiontime AS actualendtime, "
                + "oprentryentity.oprtotaljunkbaseqty AS junkqty, "
                + "oprentryentity.oprtotalreworkbaseqty AS reworkqty",
                filters.toArray(new QFilter[0]),
                null);
        try (ds) {
            for (Row row : ds) {
                Long entryId = row.getLong("mftentryseq");
                if (entryId == null) {
                    continue;
                }
                /* 工序不良 / 返工标记 */
                BigDecimal junk = row.getBigDecimal("junkqty");
                BigDecimal rework = row.getBigDecimal("reworkqty");
                if (junk != null && junk.compareTo(BigDecimal.ZERO) > 0) {
                    scrapIds.add(entryId);
                }
                if (rework != null && rework.compareTo(BigDecimal.ZERO) > 0) {
                    reworkIds.add(entryId);
                }
                /* 耗时过长判定，未完工时以今天为实际结束 */
                Date planBegin = row.getDate("planbegintime");
                Date planEnd = row.getDate("planendtime");
                Date actualBegin = row.getDate("actualbegintime");
                Date actualEnd = row.getDate("actualendtime");
                // A process counts as long only when it has an actual start and both planned
                // times, and a missing actual end is replaced by today. Example: planned for 8
                // hours, started 10 hours before today and not finished gives 10 hours against 8,
                // so the entry is flagged.
                if ((actualBegin != null || actualEnd != null) && actualBegin != null && planBegin != null
                    && planEnd != null) {
                    if (actualEnd == null) {
                        actualEnd = today;
                    }
                    // Durations are compared in milliseconds, so even a few minutes over plan
                    // flags the entry.
                    long actualDuration = actualEnd.getTime() - actualBegin.getTime();
                    long planDuration = planEnd.getTime() - planBegin.getTime();
                    if (actualDuration > planDuration) {
                        set.add(entryId);
                    }
                }
            }
        }
        return set;
    }

    /**
     * 查询耗时过长工序的详细信息（一行一工序）。
     */
    private Map<Long, List<LongProcessInfo>> queryLongProcessInfo(Set<Long> entryIds, Date today) {
        Map<Long, List<LongProcessInfo>> map = new HashMap<>(16);
        if (entryIds.isEmpty()) {
            return map;
        }
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("billstatus", "=", TASK_STATUS_FINISHED));
        filters.add(new QFilter("mftentryseq", "in", entryIds));
        DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-techInfo", ENTITY_MFT_TECH,
            "id, "
                + "mftentryseq AS mftentryseq, "
                + "oprentryentity.id AS oprentryid, "
                + "oprentryentity.oprno AS oprno, "
                + "oprentryentity.oproperation.number AS oprcode, "
                + "oprentryentity.oproperation.name AS oprname, "
                + "oprentryentity.oprdescription AS oprdesc, "
                + "oprentryentity.oprworkcenter.name AS workcenter, "
                + "oprentryentity.oprplanbegintime AS planbegintime, "
                + "oprentryentity.oprplanfinishtime AS planendtime, "
                + "oprentryentity.actualstarttime AS actualbegintime, "
                + "oprentryentity.actualcompletiontime AS actualendtime",
            filters.toArray(new QFilter[0]),
            null);
        try (ds) {
            for (Row row : ds) {
                Long entryId = row.getLong("mftentryseq");
                Date planBegin = row.getDate("planbegintime");
                Date planEnd = row.getDate("planendtime");
                Date actualBegin = row.getDate("actualbegintime");
                Date actualEnd = row.getDate("actualendtime");
                // Applies the same duration rule as queryLongProcessEntryIds, producing one record
                // per long-running process. If a flagged entry gets no record here,
                // buildDetailRows falls back to a single entry-level row.
                if ((actualBegin != null || actualEnd != null) && actualBegin != null && entryId != null) {
                    if (planBegin != null && planEnd != null) {
                        if (actualEnd == null) {
                            actualEnd = today;
                        }
                        long actualDuration = actualEnd.getTime() - actualBegin.getTime();
                        long planDuration = planEnd.getTime() - planBegin.getTime();
                        if (actualDuration > planDuration) {
                            LongProcessInfo info = new LongProcessInfo();
                            info.processPlanEntryId = row.getLong("oprentryid");
                            info.processSeq = row.getString("oprno");
                            info.processCode = row.getString("oprcode");
                            info.processName = row.getString("oprname");
                            info.processDesc = row.getString("oprdesc");
                            info.workCenter = row.getString("workcenter");
                            info.planEndTime = row.getDate("planendtime");
                            // delayDays is measured from the process's planned end to its actual
                            // end, or to today, which differs from the duration test: a process
                            // can take longer than planned yet finish near its planned end.
                            info.delayDays = (int)PomDateUtil.daysBetween(planEnd, actualEnd);
                            map.computeIfAbsent(entryId, k -> new ArrayList<>()).add(info);
                        }
                    }
                }
            }
        }
        return map;
    }

    /**
     * 查询计划变更（pom_xmftorder, billstatus='C'），返回源分录 ID 集合。
     */
    private Set<Long> queryPlanChangeEntryIds(Set<Long> entryIds) {
        // Returns each entry that appears as the source entry of an order change bill with status
        // "C"; the number of change bills does not matter.
        Set<Long> set = new HashSet<>(16);
        if (entryIds.isEmpty()) {
            return set;
        }
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("billstatus", "=", "C"));
        // The source entry IDs are passed as strings produced by longSetToStringArray.
        filters.add(new QFilter("treeentryentity.srcbillentryid", "in", ParamUtils.longSetToStringArray(entryIds)));
        DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-orderChange", ENTITY_MFT_ORDER_CHANGE,
            "treeentryentity.srcbillentryid AS srcentryid", filters.toArray(new QFilter[0]), null);
        try (ds) {
            for (Row row : ds) {
                Long id = row.getLong("srcentryid");
                if (id != null) {
                    set.add(id);
                }
            }
        }
        return set;
    }

    /**
     * 查询工序变更明细（sfc_xmanftech, billstatus='C'），返回 entryId → 变更工序分录 ID 集合。
     * <p>
     * buildDetailRows 中据此按变更工序逐行展开。
     */
    private Map<Long, Set<Long>> queryProcessChangeEntryIds(Set<Long> entryIds) {
        Map<Long, Set<Long>> map = new HashMap<>(16);
        if (entryIds.isEmpty()) {
            return map;
        }
        QFilter[] filters =
            {new QFilter("billstatus", "=", TASK_STATUS_FINISHED),
                new QFilter("oprentryentity.oprorderentryid", "in", entryIds),};
        DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-techChange", ENTITY_TECH_CHANGE,
            "oprentryentity.oprorderentryid.id AS srcentryid, oprentryentity.oprentryid AS oprentryid", filters,
            null);
        try (ds) {
            for (Row row : ds) {
                Long entryId = row.getLong("srcentryid");
                Long oprentryid = row.getLong("oprentryid");
                if (entryId != null) {
                    // The key is created even when the change row has no process entry ID, so
                    // hasProcessChange is set for that entry while its set may stay empty.
                    map.computeIfAbsent(entryId, k -> new HashSet<>());
                    if (oprentryid != null) {
                        map.get(entryId).add(oprentryid);
                    }
                }
            }
        }
        return map;
    }

    /**
     * 查询完工产品不良（pom_mftorderreport sumentry, billstatus='C'），
     * 返回「报废或不良数量大于 0 的 mftEntryId → workwasteqty」Map。
     */
    private Map<Long, BigDecimal> queryFinishedDefectEntryIds(Set<Long> entryIds) {
        Map<Long, BigDecimal> map = new HashMap<>(16);
        if (entryIds.isEmpty()) {
            return map;
        }
        List<QFilter> filters = new ArrayList<>(16);
        filters.add(new QFilter("billstatus", "=", TASK_STATUS_FINISHED));
        filters.add(new QFilter("sumentry.mftentryid", "in", ParamUtils.longSetToStringArray(entryIds)));
        DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-orderReport", ENTITY_ORDER_REPORT,
            "sumentry.mftentryid AS srcentryid, "
                + "sumentry.scrappedbsqty AS scrapqty, "
                + "sumentry.workwasteqty AS wasteqty",
            filters.toArray(new QFilter[0]),
            null);
        try (ds) {
            for (Row row : ds) {
                Long id = row.getLong("srcentryid");
                if (id == null) {
                    continue;
                }
                BigDecimal scrap = row.getBigDecimal("scrapqty");
                BigDecimal waste = row.getBigDecimal("wasteqty");
                // An entry qualifies when its scrapped or waste quantity is positive, and the
                // stored value is the waste quantity, or zero when only scrap is present. Example:
                // scrap 2 with a null waste quantity gives 0. Several qualifying report rows for
                // one entry are not summed; the last one read wins.
                if ((scrap != null && scrap.compareTo(BigDecimal.ZERO) > 0)
                    || (waste != null && waste.compareTo(BigDecimal.ZERO) > 0)) {
                    map.put(id, waste != null ? waste : BigDecimal.ZERO);
                }
            }
        }
        return map;
    }

    /**
     * 兼容 List/String/null 的首个 String 入参解析。
     * 用于 startDate/dateFrom、endDate/dateTo 等可能以 List 包装的入参。
     */
    private String resolveFirstStringParam(Map<String, Object> params, String key) {
        // Example: a list [null, "a"] yields "a", an empty or all-null list yields null, and a
        // value that is not a list is converted with toString.
        if (params == null || !params.containsKey(key)) {
            return null;
        }
        Object val = params.get(key);
        if (val == null) {
            return null;
        }
        if (val instanceof List) {
            List<?> list = (List<?>)val;
            for (Object item : list) {
                if (item != null) {
                    return item.toString();
                }
            }
            return null;
        }
        return val.toString();
    }

    /**
     * 兼容 List/String/Number/null 的首个 int 入参解析，用于 offset 等可能以 List 包装的分页参数。
     */
    private int resolveFirstIntParam(Map<String, Object> params, String key, int def) {
        // Unlike ParamUtils.getIntParam, which is used for limit, this accepts a list and takes
        // its first non-null element. A missing key, a null value or an all-null list returns def.
        if (params == null || !params.containsKey(key)) {
            return def;
        }
        Object val = params.get(key);
        if (val == null) {
            return def;
        }
        if (val instanceof List) {
            List<?> list = (List<?>)val;
            for (Object item : list) {
                if (item != null) {
                    return ParamUtils.parseInt(item, def);
                }
            }
            return def;
        }
        return ParamUtils.parseInt(val, def);
    }

    /** 延期程度：≤3 天轻微，≤7 天中度，≤14 天严重，其余极严重 */
    private String calcDelayDegree(long delayDays) {
        // The thresholds are inclusive: up to 3 days is the first tier, 4 to 7 the second, 8 to 14
        // the third and 15 or more the last. Zero or negative counts fall into the first tier.
        if (delayDays <= 3L) {
            return ResManager.loadKDString("轻微", "DelayDetailImpl_30", "mmc-pom-mservice", new Object[0]);
        }
        if (delayDays <= 7L) {
            return ResManager.loadKDString("中度", "DelayDetailImpl_31", "mmc-pom-mservice", new Object[0]);
        }
        if (delayDays <= 14L) {
            return ResManager.loadKDString("严重", "DelayDetailImpl_32", "mmc-pom-mservice", new Object[0]);
        }
        return ResManager.loadKDString("极严重", "DelayDetailImpl_33", "mmc-pom-mservice", new Object[0]);
    }

    /** 完成率百分比（保留两位小数）；基数为空或为 0 时返回 0.00% */
    private String calcCompletionRate(BigDecimal completed, BigDecimal base) {
        // Example: 70 completed against a base of 60 gives 7000 / 60 = 116.67, so the rate can
        // exceed 100%.
        if (base == null || base.compareTo(BigDecimal.ZERO) == 0) {
            return "0.00%";
        }
        BigDecimal rate = completed == null ? BigDecimal.ZERO : completed;
        // Multiplying before dividing keeps two decimals of the percentage itself; with HALF_UP, 2
        // of 3 gives 66.67.
        rate = rate.multiply(BigDecimal.valueOf(100L)).divide(base, 2, RoundingMode.HALF_UP);
        return rate + "%";
    }

    /** 构建 (joinKey, flagField=1) 的内存标记 DataSet，用于 leftJoin 注入标记列 */
    private DataSet buildFlagDataSet(String name, String joinKey, Set<Long> ids, String flagField) {
        // Each ID becomes one row with flag value 1. Because the IDs come from a Set, the join key
        // is unique and left joining never multiplies rows of the main DataSet; an empty set gives
        // an empty DataSet, so every flag stays null.
        Algo algo = Algo.create(DS_PREFIX);
        DataSetBuilder builder = algo.createDataSetBuilder(new RowMeta(new Field[] {
            new Field(joinKey, DataType.LongType), new Field(flagField, DataType.LongType)}));
        for (Long id : ids) {
            builder.append(new Object[] {id, 1L});
        }
        return builder.build();
    }

    /**
     * Looks up the permission item by number and returns its ID as a string, or null when no item
     * has that number.
     */
    private String getPermItemId(String permNumber) {
        DynamicObject permItem = BusinessDataServiceHelper.loadSingle("perm_permitem", "id",
            new QFilter[] {new QFilter("number", "=", permNumber)});
        if (permItem == null) {
            return null;
        }
        return permItem.getString("id");
    }

    /**
     * A null item ID denies access without calling the permission service.
     */
    private boolean hasOperationPermission(long userId, String entityNum, String permItemId) {
        if (permItemId == null) {
            return false;
        }
        return PermissionServiceHelper.hasSpecificPerm(userId, entityNum, permItemId);
    }
}
