/*
 * Computes a root-cause breakdown for delayed manufacturing-order task rows. querySummary first
 * checks one operation permission. It then builds a query context from the request map and loads
 * task rows from pom_mftorder whose planned end falls in the date range, keeping only those judged
 * delayed. A chain of classifiers follows; each reads a related document and emits CauseHit
 * records, sharing the delayed-entry list and its id set. classifyEquipmentLongProcess also fills
 * scrap and rework id sets that classifyProcessDefect reads, and classifyOther must run last
 * because it depends on every earlier hit. aggregateSummary folds the hits into a fixed
 * four-category tree with counts and percentages, and buildWorkCenterStats adds per-work-center
 * counts of the delayed rows.
 */
package kd.mmc.pom.mservice.agent.delay;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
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
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pom.business.delay.model.CategoryNode;
import kd.mmc.pom.business.delay.model.CauseHit;
import kd.mmc.pom.business.delay.model.DelayAnalysisQueryContext;
import kd.mmc.pom.business.delay.model.DelayedEntry;
import kd.mmc.pom.business.delay.model.SubCategoryNode;
import kd.mmc.pom.business.delay.model.WorkCenterAgg;
import kd.mmc.pom.common.utils.ParamUtils;
import kd.mmc.pom.common.utils.PomDateUtil;
import kd.mmc.pom.common.utils.PomMftOrderPermHelper;
import kd.mmc.pom.common.utils.WorkshopFilterHelper;
import kd.mmc.pom.mservice.api.agent.delay.IRootCauseAnalysisService;

/**
 * 生产进度分析智能体 - 异常定位分析实现。
 * 对逾期工序任务进行结构化统计分析，识别逾期根因分类。
 *
 * 分类: 物料因素 / 设备因素 / 工艺与计划因素 / 其他因素;
 * 每个分类下展示二级子分类, 每个二级分类展示命中数量与占比。
 */
public class RootCauseAnalysisImpl implements IRootCauseAnalysisService {

    /**
     * Used only to log unexpected failures in querySummary before they are wrapped in a
     * KDBizException.
     */
    private static final Log logger = LogFactory.getLog(RootCauseAnalysisImpl.class);
    /**
     * Prefix for the data set names passed to QueryServiceHelper.queryDataSet; each query appends
     * its own suffix, such as -delayedEntries or -tech.
     */
    private static final String DS_PREFIX = "RootCauseAnalysisImpl";

    /**
     * Entity numbers of the documents the queries below read, kept here so each classifier names
     * its source by constant.
     */
    private static final String ENTITY_MFT_ORDER = "pom_mftorder";
    private static final String ENTITY_MFT_TECH = "sfc_manftech";
    private static final String ENTITY_MFT_ORDER_CHANGE = "pom_xmftorder";
    private static final String ENTITY_PROCESS_TRANSFER = "pom_protransferbill";
    private static final String ENTITY_ORDER_REPORT = "pom_mftorderreport";
    private static final String ENTITY_KITTING_ANALYSIS = "mpdm_kittinganalysis";
    private static final String ENTITY_TECH_CHANGE = "sfc_xmanftech";

    /**
     * Serves two different checks: the bill status filter on pom_mftorder in queryDelayedEntries,
     * and the task-status test that selects the finished-task delay rule.
     */
    private static final String TASK_STATUS_FINISHED = "C";
    // 参与延期判定的未完工任务状态
    private static final Set<String> DELAY_ELIGIBLE_STATUS = new HashSet<>(Arrays.asList(
            "A", "B", "D"
    ));

    // 一级分类
    private static final String CAT_MATERIAL = "MATERIAL";
    /**
     * These category codes, together with CAT_MATERIAL, are the keys of the tree built in
     * aggregateSummary; a CauseHit whose category is not one of the four is dropped there without
     * error.
     */
    private static final String CAT_EQUIPMENT = "EQUIPMENT";
    private static final String CAT_PROCESS_PLAN = "PROCESS_PLAN";
    private static final String CAT_OTHER = "OTHER";
    // 其他因素下的原因(二级分类)
    private static final String SUB_OTHER_UNKNOWN = "OTHER_UNKNOWN";

    // 物料因素下的原因
    private static final String SUB_MATERIAL_SHORTAGE = "MATERIAL_SHORTAGE";

    // 设备因素下的原因
    private static final String SUB_EQUIPMENT_PROCESS_LONG = "EQUIPMENT_PROCESS_LONG";

    // 工艺与计划因素下的原因
    private static final String SUB_PROCESS_PLAN_ORDER_LATE = "PROCESS_PLAN_ORDER_LATE";
    /**
     * Subcategory codes must equal the first element of each code/label pair given to CategoryNode
     * in aggregateSummary, because hits are looked up in subMap by this code and a mismatch
     * silently drops the hit.
     */
    private static final String SUB_PROCESS_PLAN_CHANGE = "PROCESS_PLAN_CHANGE";
    private static final String SUB_PROCESS_PLAN_PROCESS_CHANGE = "PROCESS_PLAN_PROCESS_CHANGE";
    private static final String SUB_PROCESS_PLAN_DEFECT = "PROCESS_PLAN_DEFECT";
    private static final String SUB_PROCESS_PLAN_REWORK = "PROCESS_PLAN_REWORK";
    private static final String SUB_PROCESS_PLAN_FINISHED_DEFECT = "PROCESS_PLAN_FINISHED_DEFECT";

    /**
     * On a failed permission check this returns a map with success=false and an error message
     * instead of throwing. The normal result has no success key, only totalDelayed, categories and
     * workCenterStats. Call order matters: queryDelayedEntries sets ctx.totalDelayed, which both
     * summary builders read afterwards.
     */
    @Override
    public Map<String, Object> querySummary(final Map<String, Object> params) {
        // 校验「生产管理」应用智能体-异常定位分析权限
        final String entityNum = "pom_ppanalysisagent";
        // Resolves the permission item by its number; if none is found the id is null and
        // hasOperationPermission denies access.
        final String permItemId = this.getPermItemId("delay-exception-locate");
        if (!this.hasOperationPermission(RequestContext.get().getCurrUserId(), entityNum, permItemId)) {
            final Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("error", ResManager.loadKDString(
                    "无“生产管理”应用下的“生产进度分析智能体”“延期异常定位分析”权限，请联系管理员。",
                    "PpAnalysisAgentPerm_3", "mmc-pom-mservice"));
            return result;
        }

        try {
            // Throws KDBizException for an unusable start or end date, which the first catch below
            // rethrows unchanged.
            final DelayAnalysisQueryContext ctx = this.buildQueryContext(params);
            final List<DelayedEntry> delayedEntries = this.queryDelayedEntries(ctx);
            // With no delayed rows the summary has empty category and work-center lists, unlike
            // aggregateSummary, which always emits all four categories even when their counts are
            // zero.
            if (delayedEntries.isEmpty()) {
                return this.buildEmptySummary(ctx.totalDelayed);
            }

            final List<CauseHit> hits = this.classify(ctx, delayedEntries);
            final Map<String, Object> summary = this.aggregateSummary(ctx.totalDelayed, hits);
            // Work-center statistics are built from the delayed rows, not from the hits, so their
            // counts do not depend on how the rows were classified.
            summary.put("workCenterStats", this.buildWorkCenterStats(delayedEntries));
            return summary;
        } catch (final KDBizException e) {
            throw e;
        } catch (final Exception e) {
            logger.error("querySummary error", e);
            throw new KDBizException(e, new ErrorCode("mmc_pom.500001",
                    String.format(
                            ResManager.loadKDString("异常定位分类统计失败：%s",
                                    "RootCauseAnalysisImpl_0", "mmc-pom-mservice"),
                            e.getMessage())));
        }
    }

    // ----------------------------- 按工作中心统计 -----------------------------

    /**
     * 按工作中心统计已判定的逾期工序明细。
     *
     * @param delayedEntries 已判定逾期的工序列表
     * @return 工作中心维度统计列表(名称、命中数、占比)
     */
    private List<Map<String, Object>> buildWorkCenterStats(final List<DelayedEntry> delayedEntries) {
        // Groups delayed rows by work center id; a group's name comes from the first row seen for
        // that id.
        final Map<Long, WorkCenterAgg> wcMap = new HashMap<>(delayedEntries.size());
        for (final DelayedEntry entry : delayedEntries) {
            final Long wcId = entry.workCenterId;
            // Rows without a work center are left out of the groups but still counted in total
            // below, so the group counts can add up to less than total.
            if (wcId == null) {
                continue;
            }
            final WorkCenterAgg agg = wcMap.computeIfAbsent(wcId,
                    k -> new WorkCenterAgg(wcId, entry.workCenterName));
            agg.count++;
        }
        // Example: 10 delayed rows, 6 at work center A, 3 at B and 1 without a work center give
        // counts 6 and 3. Each count is passed to ParamUtils.calcPercent against 10, with 2 as the
        // last argument.
        final int total = delayedEntries.size();
        final List<Map<String, Object>> result = new ArrayList<>(wcMap.size());
        for (final WorkCenterAgg agg : wcMap.values()) {
            final Map<String, Object> item = new LinkedHashMap<>(8);
            item.put("workCenterId", agg.id);
            item.put("workCenterName", agg.name);
            item.put("count", agg.count);
            item.put("percent", ParamUtils.calcPercent(agg.count, total, 2));
            result.add(item);
        }
        // Sorts by count, highest first; work centers with equal counts keep the HashMap iteration
        // order, which is not fixed.
        result.sort((a, b) -> Integer.compare((Integer) b.get("count"), (Integer) a.get("count")));
        return result;
    }

    // ----------------------------- 查询上下文 -----------------------------

    /**
     * 从入参构建查询上下文。
     */
    private DelayAnalysisQueryContext buildQueryContext(final Map<String, Object> params) {
        final DelayAnalysisQueryContext ctx = new DelayAnalysisQueryContext();
        // The org and department sets are applied by queryDelayedEntries only when non-null and
        // non-empty; the work center and workshop sets are merged there by WorkshopFilterHelper
        // first.
        ctx.orgIds = ParamUtils.getLongSetParam(params, "orgId");
        ctx.workCenterIds = ParamUtils.getLongSetParam(params, "workCenterId");
        ctx.departmentIds = ParamUtils.getLongSetParam(params, "deptId");
        ctx.workshopIds = ParamUtils.getLongSetParam(params, "workshopId");

        // startDate takes precedence over dateFrom, and endDate over dateTo; each fallback key is
        // read only when the first key gives null.
        String dateFrom = ParamUtils.getStringParam(params, "startDate");
        if (dateFrom == null) {
            dateFrom = ParamUtils.getStringParam(params, "dateFrom");
        }
        String dateTo = ParamUtils.getStringParam(params, "endDate");
        if (dateTo == null) {
            dateTo = ParamUtils.getStringParam(params, "dateTo");
        }
        // Both dates are mandatory: any null result from parseDate is reported with the same
        // format-error message and code.
        ctx.startDate = PomDateUtil.parseDate(dateFrom);
        if (ctx.startDate == null) {
            throw new KDBizException(new ErrorCode("mmc_pom.100002",
                    ResManager.loadKDString("日期格式错误，需为 yyyy-MM-dd",
                            "DelayDetailImpl_19", "mmc-pom-mservice")));
        }
        final Date endDate = PomDateUtil.parseDate(dateTo);
        if (endDate == null) {
            throw new KDBizException(new ErrorCode("mmc_pom.100002",
                    ResManager.loadKDString("日期格式错误，需为 yyyy-MM-dd",
                            "DelayDetailImpl_19", "mmc-pom-mservice")));
        }
        // endDate 闭区间: 包含结束日期当天整天
        ctx.endDateInclusive = PomDateUtil.getEndOfDay(endDate);
        // This single timestamp serves as "now" for every open-task delay check and for the
        // running duration of unfinished operations, so all rows in one call are measured against
        // the same instant.
        ctx.today = new Date();
        // When non-empty, orderNo narrows the query to one exact bill number.
        ctx.orderNo = ParamUtils.getStringParam(params, "orderNo");
        return ctx;
    }

    // ----------------------------- 延期判定 -----------------------------

    /**
     * 查询并过滤全部延期工序明细:
     * 1. 只查询单据状态为 C 的工单
     * 2. 通过子实体字段(treeentryentity.)按计划完工时间、工作中心、生产部门过滤
     * 3. 只取分析必须字段
     * 4. 若传 orderNo 则直接命中单据
     * 延期判定在内存中按任务状态进行。
     */
    private List<DelayedEntry> queryDelayedEntries(final DelayAnalysisQueryContext ctx) {
        // A null merged set adds no work center filter below; an empty one means the requested
        // workshops resolve to no work center.
        final Set<Long> mergedWorkCenterIds = WorkshopFilterHelper.mergeWorkCenterIds(ctx.workCenterIds,
                ctx.workshopIds);
        // 车间展开结果为空说明该车间下无工作中心，直接返回空集(避免退化为无过滤的全量单据)
        if (mergedWorkCenterIds != null && mergedWorkCenterIds.isEmpty()) {
            return new ArrayList<>(0);
        }

        final List<QFilter> filters = new ArrayList<>(7);
        // 单据状态为 C
        filters.add(new QFilter("billstatus", "=", TASK_STATUS_FINISHED));
        // 任务计划完工时间在日期范围内
        filters.add(new QFilter("treeentryentity.planendtime", ">=", ctx.startDate));
        // The upper bound is the end of the last day from buildQueryContext, so tasks planned to
        // finish at any time on the end date are included.
        filters.add(new QFilter("treeentryentity.planendtime", "<=", ctx.endDateInclusive));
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
        // The data permission filters from PomMftOrderPermHelper are appended to the other
        // conditions on every call.
        filters.addAll(PomMftOrderPermHelper.buildMftOrderPermFilters());

        // 只查询分析必须字段
        final String selectFields = "id AS orderId,"
                + "treeentryentity.id AS entryId,"
                + "billno AS orderNo,"
                + "treeentryentity.materielmasterid.number AS productCode,"
                + "treeentryentity.workcenter AS workCenterId,"
                + "treeentryentity.workcenter.name AS workCenterName,"
                + "org AS orgId,"
                + "treeentryentity.transmittime AS transmittime,"
                + "treeentryentity.planbegintime AS planbegintime,"
                + "treeentryentity.planendtime AS planendtime,"
                + "treeentryentity.startworktime AS startworktime,"
                + "treeentryentity.endworktime AS endworktime,"
                + "treeentryentity.taskstatus AS taskstatus,"
                + "transactiontype.isprocedure AS isprocedure,"
                + "treeentryentity.baseqty AS baseqty,"
                + "treeentryentity.quainwaqty AS quainwaqty";

        final List<DelayedEntry> delayedEntries = new ArrayList<>(16);
        // 防御性去重避免重复统计同一明细
        final Set<Long> seenEntryIds = new HashSet<>(16);

        // Each returned row pairs one task entry with its order's header fields such as billno and
        // org.
        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-delayedEntries",
                ENTITY_MFT_ORDER, selectFields, filters.toArray(new QFilter[0]), null)) {
            for (final Row row : ds) {
                final DelayedEntry entry = new DelayedEntry(
                        row.getLong("orderId"), row.getLong("entryId"));
                // The first row for an entry id wins; later duplicates are skipped before any
                // field is read, so they never reach the delayed list.
                if (!seenEntryIds.add(entry.entryId)) {
                    continue;
                }
                entry.orderNo = row.getString("orderNo");
                entry.productCode = row.getString("productCode");
                entry.workCenterId = row.getLong("workCenterId");
                entry.workCenterName = row.getString("workCenterName");
                entry.orgId = row.getLong("orgId");
                entry.transmitTime = row.getDate("transmittime");
                entry.planBeginTime = row.getDate("planbegintime");
                entry.planEndTime = row.getDate("planendtime");
                entry.actualStartTime = row.getDate("startworktime");
                entry.actualEndTime = row.getDate("endworktime");
                entry.taskStatus = row.getString("taskstatus");
                // A null isprocedure is treated as false, which routes the entry to the
                // finished-product defect check instead of the operation defect check.
                entry.isProcedureManaged = row.getBoolean("isprocedure") != null && row.getBoolean("isprocedure");
                entry.baseQty = row.getBigDecimal("baseqty");
                entry.completedQty = row.getBigDecimal("quainwaqty");

                // Delay rules by task status: C compares actual end with planned end. A, B and D
                // compare actual end if present, otherwise the snapshot "now". Any other status is
                // never delayed. Example: planned end on the 10th, status B, no actual end and
                // today the 12th gives delayed, with days from PomDateUtil.daysBetween(planned
                // end, today). The same row with an actual end on the 9th is not delayed, even
                // though the task is still open.
                boolean isDelayed = false;
                long delayDays = 0L;
                // 已完工: 实际完工 > 计划完工
                if (TASK_STATUS_FINISHED.equals(entry.taskStatus)) {
                    // A finished task missing either date cannot be judged and stays off the
                    // delayed list.
                    if (entry.actualEndTime != null && entry.planEndTime != null
                            && entry.actualEndTime.after(entry.planEndTime)) {
                        isDelayed = true;
                        delayDays = PomDateUtil.daysBetween(entry.planEndTime, entry.actualEndTime);
                    }
                } else if (DELAY_ELIGIBLE_STATUS.contains(entry.taskStatus)) {
                    // 未完工/进行中: 已晚于计划完工
                    if (entry.actualEndTime != null) { // 已有实际完工时间但任务未完工
                        // For an open task, an actual end on or before the planned end keeps it
                        // off the list even when today is already past the planned end.
                        if (entry.planEndTime != null && entry.actualEndTime.after(entry.planEndTime)) {
                            isDelayed = true;
                            delayDays = PomDateUtil.daysBetween(entry.planEndTime, entry.actualEndTime);
                        }
                    } else {
                        // 无实际完工时间: 今天 > 计划完工
                        if (entry.planEndTime != null && entry.planEndTime.before(ctx.today)) {
                            isDelayed = true;
                            delayDays = PomDateUtil.daysBetween(entry.planEndTime, ctx.today);
                        }
                    }
                }

                // Only delayed rows are kept, and delayDays is set only on them.
                if (isDelayed) {
                    entry.delayDays = delayDays;
                    delayedEntries.add(entry);
                }
            }
        }
        // Equals the number of distinct delayed entry ids after deduplication. The early return
        // for an empty merged work center set skips this assignment, leaving whatever value the
        // context already holds.
        ctx.totalDelayed = delayedEntries.size();
        return delayedEntries;
    }

    // ----------------------------- 根因分类判定 -----------------------------

    private List<CauseHit> classify(final DelayAnalysisQueryContext ctx,
                                    final List<DelayedEntry> entries) {
        // Each classifier returns its own hits and may emit several hits for one entry, or none.
        // The combined list is not deduplicated here; aggregateSummary handles that per
        // subcategory.
        final List<CauseHit> hits = new ArrayList<>(entries.size());
        if (entries.isEmpty()) {
            return hits;
        }

        // The entry id set feeds the IN filters of the follow-up queries; the order id set is used
        // only by the kitting query.
        final Set<Long> entryIds = new HashSet<>(entries.size());
        final Set<Long> orderIds = new HashSet<>(entries.size());
        for (final DelayedEntry entry : entries) {
            entryIds.add(entry.entryId);
            orderIds.add(entry.orderId);
        }

        // 物料因素
        hits.addAll(this.classifyMaterialShortage(entries, entryIds, orderIds));

        // 设备因素(同时采集报废/返工明细, 供工序不良/工序返工判定)
        final Set<Long> scrapEntryIds = new HashSet<>(entryIds.size());
        // Both sets start empty and are filled as a side effect of the equipment query, so
        // classifyProcessDefect must be called after classifyEquipmentLongProcess.
        final Set<Long> reworkEntryIds = new HashSet<>(entryIds.size());
        hits.addAll(this.classifyEquipmentLongProcess(ctx, entries, entryIds, scrapEntryIds, reworkEntryIds));

        // 工艺与计划因素
        hits.addAll(this.classifyOrderReleaseLate(entries));
        hits.addAll(this.classifyPlanChange(entries, entryIds));
        hits.addAll(this.classifyProcessChange(entries, entryIds));
        hits.addAll(this.classifyProcessDefect(entries, scrapEntryIds, reworkEntryIds));
        // classifyOther runs after every other classifier because it needs the complete hit list
        // to find the entries nothing else matched.
        hits.addAll(this.classifyFinishedProductDefect(entries, entryIds));

        // 其他因素(未命中任何原因的逾期明细)
        hits.addAll(this.classifyOther(entries, hits));

        return hits;
    }

    /**
     * 其他因素 - 未命中任何已知根因(物料/设备/工艺与计划)的逾期工序明细
     *
     * @param entries 全部逾期工序明细
     * @param existingHits 本次分析中已完成判定的根因命中记录
     */
    private List<CauseHit> classifyOther(final List<DelayedEntry> entries,
                                         final List<CauseHit> existingHits) {
        // 提前构建命中 entryId 集合, 避免对每条明细线性查找
        final Set<Long> hitEntryIds = new HashSet<>(existingHits.size());
        // A hit in any category removes an entry from Other, so an entry lands here only when
        // every earlier classifier skipped it.
        for (final CauseHit hit : existingHits) {
            hitEntryIds.add(hit.entryId);
        }
        // 上界分配, 避免多次扩容
        final List<CauseHit> hits = new ArrayList<>(entries.size());
        // Each unmatched entry gets exactly one OTHER_UNKNOWN hit. Example: 5 delayed entries, of
        // which 2 have material hits and 1 has both an equipment and a plan-change hit, leave 2
        // entries for this category.
        for (final DelayedEntry entry : entries) {
            if (!hitEntryIds.contains(entry.entryId)) {
                hits.add(new CauseHit(CAT_OTHER,
                        ResManager.loadKDString("其他因素", "RootCauseAnalysisImpl_1", "mmc-pom-mservice"),
                        SUB_OTHER_UNKNOWN,
                        ResManager.loadKDString("其他原因", "DelayDetailImpl_27", "mmc-pom-mservice"),
                        entry, null));
            }
        }
        return hits;
    }

    // ----------------------------- 物料因素 - 物料短缺 -----------------------------

    /**
     * 物料因素 - 物料短缺
     * 判定: 齐套分析结果 mpdm_kittinganalysis 中该工单明细的 kittingstatus IN ('C', 'D')。
     */
    private List<CauseHit> classifyMaterialShortage(final List<DelayedEntry> entries,
                                                    final Set<Long> entryIds,
                                                    final Set<Long> orderIds) {
        final List<CauseHit> hits = new ArrayList<>(entries.size());
        if (entryIds.isEmpty()) {
            return hits;
        }

        final Set<Long> shortageEntryIds = new HashSet<>(entryIds.size());
        // Kitting rows are selected by order id, so rows for task entries that are not in the
        // delayed list can come back; the loop below keeps only ids that match a delayed entry.
        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-kittingStatus",
                ENTITY_KITTING_ANALYSIS,
                "entryentity.orderentryid AS orderentryid",
                new QFilter[]{
                        new QFilter("entryentity.orderid", "in", orderIds),
                        new QFilter("entryentity.kittingstatus", "in", new String[]{"C", "D"})
                }, null)) {
            for (final Row row : ds) {
                final Long entryId = row.getLong("orderentryid");
                // Kitting rows with a null orderentryid are ignored.
                if (entryId != null) {
                    shortageEntryIds.add(entryId);
                }
            }
        }

        // An entry gets at most one material hit, because the id set collapses several kitting
        // rows for the same entry.
        for (final DelayedEntry entry : entries) {
            if (!shortageEntryIds.contains(entry.entryId)) {
                continue;
            }
            hits.add(new CauseHit(CAT_MATERIAL,
                    ResManager.loadKDString("物料因素", "RootCauseAnalysisImpl_2", "mmc-pom-mservice"),
                    SUB_MATERIAL_SHORTAGE,
                    ResManager.loadKDString("物料短缺", "DelayDetailImpl_29", "mmc-pom-mservice"),
                    entry, null));
        }
        return hits;
    }

    // ----------------------------- 设备因素 - 工序耗时过长 -----------------------------

    /**
     * 设备因素 - 工序耗时过长
     * 判定: 工序计划周期(计划开工 ~ 计划完工) < 工序实际周期(实际开工 ~ 实际完工, 未完工按当前时间)。
     * 同一次查询从工序计划 sfc_manftech 采集报废量/返工量 > 0 的明细,
     * 写入 scrapEntryIds / reworkEntryIds, 供工序不良/工序返工判定使用。
     */
    private List<CauseHit> classifyEquipmentLongProcess(final DelayAnalysisQueryContext ctx,
                                                        final List<DelayedEntry> entries,
                                                        final Set<Long> entryIds,
                                                        final Set<Long> scrapEntryIds,
                                                        final Set<Long> reworkEntryIds) {
        final List<CauseHit> hits = new ArrayList<>(entries.size());
        if (entryIds.isEmpty()) {
            return hits;
        }

        final Set<Long> longProcessEntryIds = new HashSet<>(entryIds.size());
        final List<QFilter> filters = new ArrayList<>(2);
        // 单据状态为 C
        filters.add(new QFilter("billstatus", "=", "C"));
        // mftentryseq is compared with task entry ids, and the loop reads it back as the order
        // entry id of each operation row.
        filters.add(new QFilter("mftentryseq", "in", entryIds));

        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-tech", ENTITY_MFT_TECH,
                "mftentryseq AS mftentryseq, "
                        + "oprentryentity.oprplanbegintime AS planbegintime, "
                        + "oprentryentity.oprplanfinishtime AS planendtime, "
                        + "oprentryentity.actualstarttime AS actualbegintime, "
                        + "oprentryentity.actualcompletiontime AS actualendtime, "
                        + "oprentryentity.oprtotaljunkbaseqty AS junkqty, "
                        + "oprentryentity.oprtotalreworkbaseqty AS reworkqty",
                filters.toArray(new QFilter[0]), null)) {
            // One entry can have several operation rows; any single row that qualifies marks the
            // whole entry, and a later row never clears it.
            for (final Row row : ds) {
                final Long orderEntryId = row.getLong("mftentryseq");
                if (orderEntryId == null) {
                    continue;
                }
                // 采集报废/返工量 > 0 的明细, 供工序不良/工序返工判定
                final BigDecimal junk = row.getBigDecimal("junkqty");
                final BigDecimal rework = row.getBigDecimal("reworkqty");
                // Scrap and rework are recorded before the time checks, so operation rows skipped
                // for missing times still feed classifyProcessDefect.
                if (junk != null && junk.compareTo(BigDecimal.ZERO) > 0) {
                    scrapEntryIds.add(orderEntryId);
                }
                if (rework != null && rework.compareTo(BigDecimal.ZERO) > 0) {
                    reworkEntryIds.add(orderEntryId);
                }
                final Date planBegin = row.getDate("planbegintime");
                final Date planEnd = row.getDate("planendtime");
                final Date actualBegin = row.getDate("actualbegintime");
                Date actualEnd = row.getDate("actualendtime");
                // 缺少计划时间或实际未开工 -> 不参与
                if (planBegin == null || planEnd == null || actualBegin == null) {
                    continue;
                }
                // 实际未完工 -> 以当前时间替代实际结束时间计算
                if (actualEnd == null) {
                    actualEnd = ctx.today;
                }
                // Example: planned 08:00 to 16:00 is 8 hours. Started at 08:00 with no actual end
                // and now at 18:00 gives 10 hours, so the entry is marked before the operation
                // even ends. Equal durations are not marked.
                final long planDurationMs = planEnd.getTime() - planBegin.getTime();
                final long actualDurationMs = actualEnd.getTime() - actualBegin.getTime();
                if (actualDurationMs > planDurationMs) {
                    longProcessEntryIds.add(orderEntryId);
                }
            }
        }

        // At most one equipment hit per entry, whatever number of operation rows qualified.
        for (final DelayedEntry entry : entries) {
            if (!longProcessEntryIds.contains(entry.entryId)) {
                continue;
            }
            hits.add(new CauseHit(CAT_EQUIPMENT,
                    ResManager.loadKDString("设备因素", "RootCauseAnalysisImpl_3", "mmc-pom-mservice"),
                    SUB_EQUIPMENT_PROCESS_LONG,
                    ResManager.loadKDString("工序耗时过长", "DelayDetailImpl_20", "mmc-pom-mservice"),
                    entry, null));
        }
        return hits;
    }

    // ----------------------------- 工艺与计划因素 - 工单下达滞后 -----------------------------

    /**
     * 工艺与计划因素 - 工单下达滞后
     * 判定: 工单下达时间 > 计划开工时间。
     */
    private List<CauseHit> classifyOrderReleaseLate(final List<DelayedEntry> entries) {
        final List<CauseHit> hits = new ArrayList<>(entries.size());
        for (final DelayedEntry entry : entries) {
            // Needs both times and a release strictly later than the planned start; equal times,
            // or either time null, do not count. Example: released at 09:00 for a task planned to
            // start at 08:00 is a hit. This check uses only fields already loaded, so it issues no
            // query.
            if (entry.transmitTime == null || entry.planBeginTime == null
                    || !entry.transmitTime.after(entry.planBeginTime)) {
                continue;
            }
            hits.add(new CauseHit(CAT_PROCESS_PLAN,
                    ResManager.loadKDString("工艺与计划因素", "RootCauseAnalysisImpl_4", "mmc-pom-mservice"),
                    SUB_PROCESS_PLAN_ORDER_LATE,
                    ResManager.loadKDString("工单下达滞后", "DelayDetailImpl_21", "mmc-pom-mservice"),
                    entry, null));
        }
        return hits;
    }

    // ----------------------------- 工艺与计划因素 - 计划变更 -----------------------------

    /**
     * 工艺与计划因素 - 计划变更
     * 判定: 存在工单变更单(pom_xmftorder) billstatus='C' 且 srcbillentryid 为该逾期明细。
     */
    private List<CauseHit> classifyPlanChange(final List<DelayedEntry> entries,
                                              final Set<Long> entryIds) {
        final List<CauseHit> hits = new ArrayList<>(entries.size());
        if (entryIds.isEmpty()) {
            return hits;
        }

        final Set<Long> changedEntryIds = new HashSet<>(entryIds.size());
        final List<QFilter> filters = new ArrayList<>(2);
        // 已审核
        filters.add(new QFilter("billstatus", "=", "C"));
        // Entry ids are passed as strings built by ParamUtils.longSetToStringArray, while the
        // result column is read back with getLong; the process change query filters with the Long
        // set directly.
        filters.add(new QFilter("treeentryentity.srcbillentryid", "in",
                ParamUtils.longSetToStringArray(entryIds)));

        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-orderChange", ENTITY_MFT_ORDER_CHANGE,
                "treeentryentity.srcbillentryid AS srcentryid", filters.toArray(new QFilter[0]), null)) {
            for (final Row row : ds) {
                final Long entryId = row.getLong("srcentryid");
                if (entryId != null) {
                    changedEntryIds.add(entryId);
                }
            }
        }

        // Several approved change bills for the same entry still give only one hit.
        for (final DelayedEntry entry : entries) {
            if (!changedEntryIds.contains(entry.entryId)) {
                continue;
            }
            hits.add(new CauseHit(CAT_PROCESS_PLAN,
                    ResManager.loadKDString("工艺与计划因素", "RootCauseAnalysisImpl_4", "mmc-pom-mservice"),
                    SUB_PROCESS_PLAN_CHANGE,
                    ResManager.loadKDString("计划变更", "DelayDetailImpl_22", "mmc-pom-mservice"),
                    entry, null));
        }
        return hits;
    }

    // ----------------------------- 工艺与计划因素 - 工序变更 -----------------------------

    /**
     * 工艺与计划因素 - 工序变更
     * 判定: 存在 sfc_xmanftech 单据 billstatus='C' 且工序行关联该逾期明细。
     */
    private List<CauseHit> classifyProcessChange(final List<DelayedEntry> entries,
                                                 final Set<Long> entryIds) {
        final List<CauseHit> hits = new ArrayList<>(entries.size());
        if (entryIds.isEmpty()) {
            return hits;
        }

        final Set<Long> changedEntryIds = new HashSet<>(entryIds.size());
        // Filters on the operation row's order entry reference and selects its id, so matches are
        // collected per referenced task entry.
        final QFilter[] filters = {
                new QFilter("billstatus", "=", "C"),
                new QFilter("oprentryentity.oprorderentryid", "in", entryIds),
        };
        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-techChange", ENTITY_TECH_CHANGE,
                "oprentryentity.oprorderentryid.id AS srcentryid", filters, null)) {
            for (final Row row : ds) {
                final Long entryId = row.getLong("srcentryid");
                if (entryId != null) {
                    changedEntryIds.add(entryId);
                }
            }
        }

        for (final DelayedEntry entry : entries) {
            if (!changedEntryIds.contains(entry.entryId)) {
                continue;
            }
            hits.add(new CauseHit(CAT_PROCESS_PLAN,
                    ResManager.loadKDString("工艺与计划因素", "RootCauseAnalysisImpl_4", "mmc-pom-mservice"),
                    SUB_PROCESS_PLAN_PROCESS_CHANGE,
                    ResManager.loadKDString("工序变更", "DelayDetailImpl_23", "mmc-pom-mservice"),
                    entry, null));
        }
        return hits;
    }

    // ----------------------------- 工艺与计划因素 - 工序不良 / 工序返工 -----------------------------

    /**
     * 工艺与计划因素 - 工序不良 / 工序返工
     * 判定: 逾期明细属于工序管控 + 工序计划中报废量 > 0(工序不良) / 返工量 > 0(工序返工)。
     */
    private List<CauseHit> classifyProcessDefect(final List<DelayedEntry> entries,
                                                 final Set<Long> scrapEntryIds,
                                                 final Set<Long> reworkEntryIds) {
        final List<CauseHit> hits = new ArrayList<>(entries.size());
        for (final DelayedEntry entry : entries) {
            // Only procedure-managed entries are checked here; the others go to
            // classifyFinishedProductDefect, so each entry is judged by exactly one of the two
            // defect paths.
            if (!entry.isProcedureManaged) {
                continue;
            }
            // Scrap and rework are independent: an entry with both gets two hits, one in each
            // subcategory, both under the process-and-plan category.
            if (scrapEntryIds.contains(entry.entryId)) {
                hits.add(new CauseHit(CAT_PROCESS_PLAN,
                        ResManager.loadKDString("工艺与计划因素", "RootCauseAnalysisImpl_4", "mmc-pom-mservice"),
                        SUB_PROCESS_PLAN_DEFECT,
                        ResManager.loadKDString("工序不良", "DelayDetailImpl_24", "mmc-pom-mservice"),
                        entry, null));
            }
            if (reworkEntryIds.contains(entry.entryId)) {
                hits.add(new CauseHit(CAT_PROCESS_PLAN,
                        ResManager.loadKDString("工艺与计划因素", "RootCauseAnalysisImpl_4", "mmc-pom-mservice"),
                        SUB_PROCESS_PLAN_REWORK,
                        ResManager.loadKDString("工序返工", "DelayDetailImpl_25", "mmc-pom-mservice"),
                        entry, null));
            }
        }
        return hits;
    }

    /**
     * 工艺与计划因素 - 完工产品不良
     * 判定: 非工序管控 + 工单报工单 sumentry.mftentryid=entryId
     * 且 sumentry.scrappedbsqty/sumentry.workwasteqty 任一 >0。
     */
    private List<CauseHit> classifyFinishedProductDefect(final List<DelayedEntry> entries,
                                                         final Set<Long> entryIds) {
        final List<CauseHit> hits = new ArrayList<>(entries.size());
        if (entryIds.isEmpty()) {
            return hits;
        }

        final Set<Long> defectEntryIds = new HashSet<>(entryIds.size());
        final List<QFilter> filters = new ArrayList<>(2);
        // 已审核
        filters.add(new QFilter("billstatus", "=", "C"));
        // Passes string ids, as classifyPlanChange does.
        filters.add(new QFilter("sumentry.mftentryid", "in",
                ParamUtils.longSetToStringArray(entryIds)));

        try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-orderReport", ENTITY_ORDER_REPORT,
                "sumentry.mftentryid AS srcentryid, sumentry.scrappedbsqty AS scrapqty, "
                        + "sumentry.workwasteqty AS wasteqty",
                filters.toArray(new QFilter[0]), null)) {
            // An entry is marked if any approved report row for it has a positive scrapped or
            // waste quantity; null quantities count as zero.
            for (final Row row : ds) {
                final Long entryId = row.getLong("srcentryid");
                if (entryId == null) {
                    continue;
                }
                final BigDecimal scrap = row.getBigDecimal("scrapqty");
                final BigDecimal waste = row.getBigDecimal("wasteqty");
                if ((scrap != null && scrap.compareTo(BigDecimal.ZERO) > 0)
                        || (waste != null && waste.compareTo(BigDecimal.ZERO) > 0)) {
                    defectEntryIds.add(entryId);
                }
            }
        }

        for (final DelayedEntry entry : entries) {
            // The report query covers every delayed entry, but procedure-managed ones are dropped
            // here.
            if (entry.isProcedureManaged) {
                continue;
            }
            if (!defectEntryIds.contains(entry.entryId)) {
                continue;
            }
            hits.add(new CauseHit(CAT_PROCESS_PLAN,
                    ResManager.loadKDString("工艺与计划因素", "RootCauseAnalysisImpl_4", "mmc-pom-mservice"),
                    SUB_PROCESS_PLAN_FINISHED_DEFECT,
                    ResManager.loadKDString("完工产品不良", "DelayDetailImpl_26", "mmc-pom-mservice"),
                    entry, null));
        }
        return hits;
    }

    // ----------------------------- 根因分类聚合 -----------------------------

    private Map<String, Object> aggregateSummary(final int totalDelayed, final List<CauseHit> hits) {
        // totalDelayed is the number of delayed entries, not of hits, and is written first so it
        // heads the ordered map.
        final Map<String, Object> result = new LinkedHashMap<>(4);
        result.put("totalDelayed", totalDelayed);

        // 完整的一级分类 + 二级分类全集, 即便命中为 0 也展示
        final Map<String, CategoryNode> catMap = new LinkedHashMap<>(8);
        // Insertion order fixes the output order of categories: material, equipment, process and
        // plan, then other.
        catMap.put(CAT_MATERIAL, new CategoryNode(
                ResManager.loadKDString("物料因素", "RootCauseAnalysisImpl_2", "mmc-pom-mservice"),
                CAT_MATERIAL,
                new Object[]{
                        SUB_MATERIAL_SHORTAGE, ResManager.loadKDString("物料短缺", "DelayDetailImpl_29", "mmc-pom-mservice")
                }));
        catMap.put(CAT_EQUIPMENT, new CategoryNode(
                ResManager.loadKDString("设备因素", "RootCauseAnalysisImpl_3", "mmc-pom-mservice"),
                CAT_EQUIPMENT,
                new Object[]{
                        SUB_EQUIPMENT_PROCESS_LONG, ResManager.loadKDString("工序耗时过长", "DelayDetailImpl_20", "mmc-pom-mservice")
                }));
        catMap.put(CAT_PROCESS_PLAN, new CategoryNode(
                ResManager.loadKDString("工艺与计划因素", "RootCauseAnalysisImpl_4", "mmc-pom-mservice"),
                CAT_PROCESS_PLAN,
                new Object[]{
                        SUB_PROCESS_PLAN_ORDER_LATE, ResManager.loadKDString("工单下达滞后", "DelayDetailImpl_21", "mmc-pom-mservice"),
                        SUB_PROCESS_PLAN_CHANGE, ResManager.loadKDString("计划变更", "DelayDetailImpl_22", "mmc-pom-mservice"),
                        SUB_PROCESS_PLAN_PROCESS_CHANGE, ResManager.loadKDString("工序变更", "DelayDetailImpl_23", "mmc-pom-mservice"),
                        SUB_PROCESS_PLAN_DEFECT, ResManager.loadKDString("工序不良", "DelayDetailImpl_24", "mmc-pom-mservice"),
                        SUB_PROCESS_PLAN_REWORK, ResManager.loadKDString("工序返工", "DelayDetailImpl_25", "mmc-pom-mservice"),
                        SUB_PROCESS_PLAN_FINISHED_DEFECT, ResManager.loadKDString("完工产品不良", "DelayDetailImpl_26", "mmc-pom-mservice")
                }));
        catMap.put(CAT_OTHER, new CategoryNode(
                ResManager.loadKDString("其他因素", "RootCauseAnalysisImpl_1", "mmc-pom-mservice"),
                CAT_OTHER,
                new Object[]{
                        SUB_OTHER_UNKNOWN, ResManager.loadKDString("其他原因", "DelayDetailImpl_27", "mmc-pom-mservice")
                }));

        // Hits whose category or subcategory code is not in this tree are skipped without error.
        for (final CauseHit hit : hits) {
            final CategoryNode cat = catMap.get(hit.category);
            if (cat == null) {
                continue;
            }
            final SubCategoryNode sub = cat.subMap.get(hit.subCategory);
            if (sub == null) {
                continue;
            }
            // 去重: 同一逾期工序在同一二级分类下只计 1 次
            if (!sub.hitEntryIds.add(hit.entryId)) {
                continue;
            }
            // cat.totalCount adds up the distinct counts of its subcategories, so one entry hit in
            // two process-and-plan subcategories counts twice in that category.
            sub.count++;
            cat.totalCount++;
        }

        final List<Map<String, Object>> categories = new ArrayList<>(catMap.size());
        // 占比分母: 各分类命中次数之和(分类之间不去重, 按原因总数归一)
        int totalReasonCount = 0;
        // Example: entry E hit by material shortage and order release late, and entry F hit only
        // by other, give material 1, process and plan 1, other 1, and a denominator of 3 although
        // only 2 entries are delayed. Every delayed entry has at least one hit after
        // classifyOther, so this sum is at least 1 whenever this method is reached.
        for (final CategoryNode cat : catMap.values()) {
            totalReasonCount += cat.totalCount;
        }
        for (final CategoryNode cat : catMap.values()) {
            final Map<String, Object> catItem = new LinkedHashMap<>(8);
            catItem.put("category", cat.name);
            catItem.put("categoryCode", cat.code);
            catItem.put("totalCount", cat.totalCount);
            // 占比: 相对全部原因命中次数
            catItem.put("percent", ParamUtils.calcPercent(cat.totalCount, totalReasonCount, 2));
            final List<Map<String, Object>> children = new ArrayList<>(cat.subMap.size());
            for (final SubCategoryNode sub : cat.subMap.values()) {
                final Map<String, Object> subItem = new LinkedHashMap<>(8);
                subItem.put("subCategory", sub.name);
                subItem.put("subCategoryCode", sub.code);
                subItem.put("count", sub.count);
                // Subcategory percents use the same overall denominator, not the category's own
                // total.
                subItem.put("percent", ParamUtils.calcPercent(sub.count, totalReasonCount, 2));
                children.add(subItem);
            }
            catItem.put("children", children);
            categories.add(catItem);
        }
        result.put("categories", categories);
        return result;
    }

    /**
     * Used only when no delayed entries are found; categories stays empty instead of listing
     * zero-count nodes.
     */
    private Map<String, Object> buildEmptySummary(final int totalDelayed) {
        final Map<String, Object> result = new LinkedHashMap<>(4);
        result.put("totalDelayed", totalDelayed);
        result.put("categories", new ArrayList<>(0));
        result.put("workCenterStats", new ArrayList<>(0));
        return result;
    }

    // ----------------------------- 权限 -----------------------------

    /**
     * 按编码查询操作项主键, 避免硬编码 ID。
     */
    private String getPermItemId(final String permNumber) {
        // Loads only the id field of the perm_permitem record whose number matches.
        final DynamicObject permItem = BusinessDataServiceHelper.loadSingle(
                "perm_permitem", "id", new QFilter[]{new QFilter("number", "=", permNumber)});
        // A missing permission item yields null, which hasOperationPermission treats as no
        // permission.
        if (permItem == null) {
            return null;
        }
        return permItem.getString("id");
    }

    /**
     * 判断用户是否具有指定实体的操作项权限。
     */
    private boolean hasOperationPermission(final long userId, final String entityNum, final String permItemId) {
        // Denies access without calling PermissionServiceHelper when the item id could not be
        // resolved.
        if (permItemId == null) {
            return false;
        }
        return PermissionServiceHelper.hasSpecificPerm(userId, entityNum, permItemId);
    }
}
