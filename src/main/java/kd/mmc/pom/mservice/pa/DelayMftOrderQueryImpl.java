/*
 * Answers delay-risk queries over audited production orders: query returns one map per order entry
 * with its shortage components nested inside, and queryRiskSummary returns counts per risk level.
 * Both go through queryGroupedDataSet, which builds filters from the request map (both dates are
 * required), loads the order entries, and then left-joins kitting analysis, per-material shortage
 * results, qualified inbound quantities and the latest monitor confirmation by entryid. The joined
 * rows are grouped by orderid with DelayOrderGroupFunction and sorted. The kitting dataset must be
 * read before the shortage query, because the plan-op numbers that drive the shortage lookup come
 * from it. A null grouped dataset means "no result", and both public methods turn it into an empty
 * answer.
 */
package kd.mmc.pom.mservice.pa;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.mmc.pom.business.pa.DelayKitMaxRowReduceFunction;
import kd.mmc.pom.business.pa.DelayOrderGroupFunction;
import kd.mmc.pom.business.pa.DelayRiskLevelThreshold;
import kd.mmc.pom.business.pa.DelayRiskMonitorHelper;
import kd.mmc.pom.common.utils.PomMftOrderPermHelper;
import kd.mmc.pom.mservice.api.IDelayMftOrderQueryService;

/**
 * Service implementation with no instance state, so each call builds its own filters, datasets and
 * date formatters.
 */
public class DelayMftOrderQueryImpl implements IDelayMftOrderQueryService {
    private static final Log logger = LogFactory.getLog(DelayMftOrderQueryImpl.class);
    /**
     * Prefix for the names of every dataset this class queries or builds, so they can be told
     * apart by name.
     */
    private static final String DS_PREFIX = "DelayMftOrderQueryImpl";
    // ===== 实体标识常量 =====
    /** 生产订单实体标识 */
    private static final String ENTITY_MFT_ORDER = "pom_mftorder";
    /**
     * Entity keys for kitting analysis, the calculation log, the manufacturing inbound bill, the
     * manufacturing tech record and the notify record.
     */
    private static final String ENTITY_KITTING_ANALYSIS = "mpdm_kittinganalysis";
    private static final String ENTITY_CALCULATE_LOG = "mrp_caculate_log";
    private static final String ENTITY_MFT_MANUINBILL = "im_mdc_mftmanuinbill";
    private static final String ENTITY_MFT_TECH = "sfc_manftech";
    private static final String ENTITY_PA_ORDER_CONFIRM_TIME = "mpdm_ag_notify";
    // ===== 分录标识常量 =====
    private static final String ENTRY_ORDER = "treeentryentity";
    /**
     * Entry key for kitting rows; the kitting query below writes the same key as a literal path
     * prefix.
     */
    private static final String ENTRY_KITTING = "entryentity";
    // ===== 风险等级常量 =====
    private static final String RISK_URGENT = "urgent";
    private static final String RISK_HIGH = "high";
    private static final String RISK_MEDIUM = "medium";
    private static final String RISK_NORMAL = "normal";

    /**
     * Checks the caller's permission before running any query. A denied caller gets a one-element
     * list holding success=false and a localized message, not an exception, so callers must
     * inspect the first element. Otherwise the result is an empty list or the built order rows.
     */
    public List<Map<String, Object>> query(Map<String, Object> params) {
        logger.info("DelayMftOrderQueryImpl-query==>params:{}", params);
        String entityNum = "pom_ppanalysisagent";
        // getPermItemId returns null when no permission item carries this number, and
        // hasOperationPermission then denies access.
        String permItemId = this.getPermItemId("delay-complete-monitor-query");
        if (!this.hasOperationPermission(RequestContext.get().getCurrUserId(), entityNum, permItemId)) {
            Map<String, Object> errorResult = new HashMap<>();
            errorResult.put("success", false);
            errorResult.put("error", ResManager.loadKDString("无“生产管理”应用下的“生产进度分析智能体”“延期完工风险监控查询”权限，请联系管理员。", "PpAnalysisAgentPerm_2", "mmc-pom-mservice", new Object[0]));
            List<Map<String, Object>> errorList = new ArrayList<>(1);
            errorList.add(errorResult);
            return errorList;
        } else {
            // Returned unchanged when queryGroupedDataSet yields null, meaning missing or
            // unparsable dates or no workshop match.
            List<Map<String, Object>> result = new ArrayList<>(0);
            List<DataSet> sourceDs = new ArrayList<>(16);
            DataSet groupedDs = this.queryGroupedDataSet(params, sourceDs);
            if (groupedDs == null) {
                logger.info("DelayMftOrderQueryImpl-query==>groupedDs为空，返回空列表");
                return result;
            } else {
                result = this.buildResultList(groupedDs);
                // The grouped rows are read, so the grouped set and every set it was built from
                // are released.
                groupedDs.close();
                sourceDs.forEach(DataSet::close);
                logger.info("DelayMftOrderQueryImpl-query==>resultSize:{}", result.size());
                return result;
            }
        }
    }

    /**
     * Turns grouped rows into order maps. Each row is one entry combined with at most one
     * component, so an entry spans several rows. Each component is attached to the order added
     * most recently, so the rows of one entry must arrive one after another for its components to
     * land on the right order.
     */
    private List<Map<String, Object>> buildResultList(DataSet groupedDs) {
        List<Map<String, Object>> result = new ArrayList<>(0);
        Set<Long> processedEntryIds = new HashSet<>(16);
        SimpleDateFormat dateFmt = new SimpleDateFormat("yyyy-MM-dd");
        SimpleDateFormat dateTimeFmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (Row row : groupedDs) {
            Long entryId = row.getLong("entryid");
            // Set.add is true only on the first row of an entry, so only that row creates the
            // order map; later rows of the same entry contribute components only.
            if (processedEntryIds.add(entryId)) {
                Map<String, Object> order = this.buildOrderRow(row, dateFmt, dateTimeFmt);
                result.add(order);
            }

            Long productId = row.getLong("productid");
            Long materialId = row.getLong("materialid");
            String materialNumber = row.getString("materialnumber");
            // A row whose material is the product itself is not listed as a component. A row with
            // a null materialnumber, meaning the left join found no shortage line, adds nothing.
            boolean isProductItself = productId != null && productId.equals(materialId);
            if (materialNumber != null && !isProductItself) {
                // Never empty here, because the first row of the iteration always adds an order
                // before any component can be appended.
                Map<String, Object> lastOrder = result.get(result.size() - 1);
                this.appendComponent(row, lastOrder);
            }
        }

        return result;
    }

    /**
     * Plan and work dates are cut to yyyy-MM-dd, while lastconfirmtime keeps the time of day.
     * Quantities and rates become plain strings through stripZeros, and the components list starts
     * empty for appendComponent to fill.
     */
    private Map<String, Object> buildOrderRow(Row row, SimpleDateFormat dateFmt, SimpleDateFormat dateTimeFmt) {
        Map<String, Object> order = new HashMap<>(24);
        order.put("orderid", row.getLong("orderid"));
        order.put("billno", row.getString("billno"));
        order.put("entryid", row.getLong("entryid"));
        order.put("planbegintime", this.formatDate(row.getDate("planbegintime"), dateFmt));
        order.put("planendtime", this.formatDate(row.getDate("planendtime"), dateFmt));
        order.put("startworktime", this.formatDate(row.getDate("startworktime"), dateFmt));
        order.put("endworktime", this.formatDate(row.getDate("endworktime"), dateFmt));
        order.put("baseqty", this.stripZeros(row.getBigDecimal("baseqty")));
        order.put("taskstatus", row.getString("taskstatus"));
        order.put("productnumber", row.getString("productnumber"));
        order.put("productname", row.getString("productname"));
        order.put("orgnumber", row.getString("orgnumber"));
        order.put("orgname", row.getString("orgname"));
        order.put("kittingrate", this.stripZeros(row.getBigDecimal("kittingrate")));
        order.put("completionrate", this.stripZeros(row.getBigDecimal("completionrate")));
        order.put("daystocomplete", row.getInteger("daystocomplete"));
        order.put("urgencydesc", row.getString("urgencydesc"));
        order.put("startdelaydays", row.getInteger("startdelaydays"));
        order.put("statuslabel", row.getString("statuslabel"));
        order.put("risklevel", row.getString("risklevel"));
        order.put("lastconfirmtime", this.formatDate(row.getDate("lastconfirmtime"), dateTimeFmt));
        order.put("responsible", row.getLong("responsible"));
        order.put("responsiblename", row.getString("responsiblename"));
        order.put("components", new ArrayList<>(4));
        return order;
    }

    /**
     * Missing shortage quantities or rates are reported as "0" instead of null, so every component
     * carries all three numbers.
     */
    private void appendComponent(Row row, Map<String, Object> lastOrder) {
        BigDecimal canCpsQty = row.getBigDecimal("cancpsqty");
        BigDecimal needCpsQty = row.getBigDecimal("needcpsqty");
        BigDecimal compRate = row.getBigDecimal("compkittingrate");
        Map<String, Object> component = new HashMap<>(4);
        component.put("materialnumber", row.getString("materialnumber"));
        component.put("cancpsqty", this.stripZeros(canCpsQty != null ? canCpsQty : BigDecimal.ZERO));
        component.put("needcpsqty", this.stripZeros(needCpsQty != null ? needCpsQty : BigDecimal.ZERO));
        component.put("kittingrate", this.stripZeros(compRate != null ? compRate : BigDecimal.ZERO));
        List<Map<String, Object>> components = (List<Map<String, Object>>) lastOrder.get("components");
        components.add(component);
    }

    /**
     * Null dates give null, so the map holds null for an unset date rather than an empty string.
     */
    private String formatDate(Date date, SimpleDateFormat sdf) {
        String result = null;
        if (date != null) {
            result = sdf.format(date);
        }

        return result;
    }

    /**
     * Renders a decimal without trailing zeros or an exponent: 12.500 becomes "12.5" and 1E+3
     * becomes "1000". Zero of any scale, such as 0.000, is answered as "0" directly, and null
     * stays null.
     */
    private String stripZeros(BigDecimal value) {
        String result = null;
        if (value != null) {
            if (value.compareTo(BigDecimal.ZERO) == 0) {
                result = "0";
            } else {
                result = value.stripTrailingZeros().toPlainString();
            }
        }

        return result;
    }

    /**
     * Runs the same grouped query as query and counts distinct entries by the risk level of the
     * first row seen for each. The map always holds all four keys, with zeros when there is no
     * data.
     */
    public Map<String, Object> queryRiskSummary(Map<String, Object> params) {
        logger.info("DelayMftOrderQueryImpl-queryRiskSummary==>params:{}", params);
        Map<String, Object> summary = new HashMap<>(8);
        List<DataSet> sourceDs = new ArrayList<>(16);
        DataSet groupedDs = this.queryGroupedDataSet(params, sourceDs);
        if (groupedDs == null) {
            summary.put("urgentCount", 0);
            summary.put("highCount", 0);
            summary.put("mediumCount", 0);
            summary.put("totalCount", 0);
            logger.info("DelayMftOrderQueryImpl-queryRiskSummary==>groupedDs为空，返回空汇总");
            return summary;
        } else {
            int urgentCount = 0;
            int highCount = 0;
            int mediumCount = 0;
            int totalCount = 0;
            Set<Long> processedEntryIds = new HashSet<>(16);

            for (Row row : groupedDs) {
                Long entryId = row.getLong("entryid");
                // Rows with a null entryid are skipped entirely and not counted in totalCount.
                if (entryId != null && !processedEntryIds.contains(entryId)) {
                    processedEntryIds.add(entryId);
                    ++totalCount;
                    String riskLevel = row.getString("risklevel");
                    // A missing level is treated as normal.
                    if (riskLevel == null) {
                        riskLevel = RISK_NORMAL;
                    }

                    if (RISK_URGENT.equals(riskLevel)) {
                        ++urgentCount;
                    } else if (RISK_HIGH.equals(riskLevel)) {
                        ++highCount;
                    } else {
                        if (!RISK_MEDIUM.equals(riskLevel)) {
                            // Normal and any unrecognised level add to totalCount only, so the
                            // three named counts can sum to less than the total.
                            continue;
                        }

                        ++mediumCount;
                    }
                }
            }
            groupedDs.close();
            sourceDs.forEach(DataSet::close);

            summary.put("urgentCount", urgentCount);
            summary.put("highCount", highCount);
            summary.put("mediumCount", mediumCount);
            summary.put("totalCount", totalCount);
            logger.info("DelayMftOrderQueryImpl-queryRiskSummary==>urgent:{},high:{},medium:{},total:{}", urgentCount, highCount, mediumCount, totalCount);
            return summary;
        }
    }

    /**
     * Returns null when a date does not parse or when buildOrderFilters returns no filters; both
     * callers rely on null to mean "nothing to show". The sets the grouped set is built from are
     * added to sourceDs, for the caller to close once the grouped rows are read.
     */
    private DataSet queryGroupedDataSet(Map<String, Object> params, List<DataSet> sourceDs) {
        List<QFilter> orderFilters;
        try {
            orderFilters = this.buildOrderFilters(params);
        } catch (ParseException e) {
            logger.error("queryGroupedDataSet==>日期参数解析失败: " + e.getMessage(), e);
            return null;
        }

        // A successful build always holds at least the billstatus filter, so an empty list is the
        // deliberate "no result" signal, either from missing dates or from a workshop filter that
        // matched no order.
        if (orderFilters.isEmpty()) {
            return null;
        } else {
            DataSet orderDs = this.queryMftOrders(orderFilters);
            return this.buildGroupedDataSet(orderDs, params, sourceDs);
        }
    }

    /**
     * Chains four left joins onto the order entries, one per source keyed by entryid, then groups
     * the result per order. Every join keeps all columns gathered so far and adds a few, so the
     * final row layout is the order fields followed by each source's added columns in join order.
     */
    private DataSet buildGroupedDataSet(DataSet orderDs, Map<String, Object> params, List<DataSet> sourceDs) {
        Map<Long, Long> entryIdToOrderIdMap = new HashMap<>(16);
        // Iterates a copy so orderDs itself is still available for the first left join below.
        DataSet orderCopyDs = orderDs.copy();
        sourceDs.add(orderCopyDs);
        for (Row row : orderCopyDs) {
            Long orderId = row.getLong("orderid");
            Long entryId = row.getLong("entryid");
            if (orderId != null && entryId != null) {
                entryIdToOrderIdMap.put(entryId, orderId);
            }
        }

        // One kitting row per entry, limited to the entries and orders just collected.
        DataSet kittingDs = this.queryKittingDs(entryIdToOrderIdMap, sourceDs);

        // Keys are entry ids as strings because queryShortageDs parses them back with
        // Long.valueOf; a later row for the same entry overwrites an earlier one.
        Map<String, String> planOpNumberMap = new HashMap<>(16);
        DataSet kittingCopyDs = kittingDs.copy();
        sourceDs.add(kittingCopyDs);
        for (Row row : kittingCopyDs) {
            Long entryId = row.getLong("entryid");
            String planOpNumber = row.getString("planopnumber");
            if (entryId != null && planOpNumber != null) {
                planOpNumberMap.put(entryId.toString(), planOpNumber);
            }
        }
        // The shortage dataset can hold several rows per entry, one per material, so every join
        // after this repeats an entry once per component; buildResultList and queryRiskSummary
        // count each entry once for this reason.
        DataSet shortageDs = this.queryShortageDs(planOpNumberMap, entryIdToOrderIdMap.keySet(), sourceDs);

        DataSet completedDs = this.queryCompletedDs(entryIdToOrderIdMap, sourceDs);
        DataSet confirmTimeDs = this.queryConfirmTimeDs(entryIdToOrderIdMap, sourceDs);

        RowMeta orderMeta = orderDs.getRowMeta();
        String[] orderFields = orderMeta.getFieldNames();
        // Entries without kitting data keep their row with null planopnumber and kitting
        // quantities.
        DataSet withKittingDs = orderDs.leftJoin(kittingDs)
                .on("entryid", "entryid")
                .select(orderFields, new String[]{"planopnumber", "cankittingqty", "needkittingqty"})
                .finish();

        RowMeta withKittingMeta = withKittingDs.getRowMeta();
        String[] withKittingFields = withKittingMeta.getFieldNames();
        DataSet withShortageDs = withKittingDs.leftJoin(shortageDs)
                .on("entryid", "entryid")
                .select(withKittingFields, new String[]{"materialid", "cancpsqty", "needcpsqty", "materialnumber"})
                .finish();

        RowMeta withShortageMeta = withShortageDs.getRowMeta();
        String[] withShortageFields = withShortageMeta.getFieldNames();
        DataSet withCompletedDs = withShortageDs.leftJoin(completedDs)
                .on("entryid", "entryid")
                .select(withShortageFields, new String[]{"completedqty"})
                .finish();

        RowMeta withCompletedMeta = withCompletedDs.getRowMeta();
        String[] withCompletedFields = withCompletedMeta.getFieldNames();
        // queryConfirmTimeDs yields at most one row per entry, so this last join does not add
        // rows.
        DataSet fullDs = withCompletedDs.leftJoin(confirmTimeDs)
                .on("entryid", "entryid")
                .select(withCompletedFields, new String[]{"lastconfirmtime", "responsible", "responsiblename"})
                .finish();
        sourceDs.addAll(List.of(orderDs, kittingDs, shortageDs, completedDs, confirmTimeDs,
                withKittingDs, withShortageDs, withCompletedDs, fullDs));

        // Passed, with the threshold built from the same params, into DelayOrderGroupFunction,
        // which receives the joined row layout as srcMeta.
        Set<String> riskRange = this.parseRiskRange(params);
        RowMeta srcMeta = fullDs.getRowMeta();
        DelayRiskLevelThreshold riskThreshold = DelayRiskLevelThreshold.fromParams(params);
        // The group function's output must carry kittingrate, daystocomplete, orderid and entryid
        // for this sort, plus every column that buildOrderRow and appendComponent read.
        return fullDs.groupBy(new String[]{"orderid"})
                .reduceGroup(new DelayOrderGroupFunction(srcMeta, riskThreshold, riskRange))
                .orderBy(new String[]{"kittingrate", "daystocomplete", "orderid", "entryid"});
    }

    /**
     * A Set, or a List such as a JSON array, gives the levels; any other type gives an empty set.
     */
    private Set<String> parseRiskRange(Map<String, Object> params) {
        Object rangeObj = params.get("riskRange");
        if (rangeObj instanceof Set) {
            return (Set<String>) rangeObj;
        } else if (rangeObj instanceof List) {
            return new HashSet<>((List<String>) rangeObj);
        } else {
            return new HashSet<>(0);
        }
    }
    /**
     * Both dateFrom and dateTo, in yyyy-MM-dd, are required and bound the entry's planned end
     * time. The optional org, work center, department and workshop lists each add a filter only
     * when they yield at least one id. The shared permission filters are appended last.
     */
    private List<QFilter> buildOrderFilters(Map<String, Object> params) throws ParseException {
        Set<Long> orgIds = this.getLongSetParam(params, "orgId");
        String dateFrom = this.getStringParam(params, "dateFrom");
        String dateTo = this.getStringParam(params, "dateTo");
        Set<Long> workCenterIds = this.getLongSetParam(params, "workCenterId");
        Set<Long> deptIds = this.getLongSetParam(params, "deptId");
        Set<Long> workshopIds = this.getLongSetParam(params, "workshopId");
        // Either date missing returns an empty list, which queryGroupedDataSet turns into null.
        if (!StringUtils.isEmpty(dateFrom) && !StringUtils.isEmpty(dateTo)) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // A ParseException propagates to queryGroupedDataSet, which logs it and returns null.
            Date startDate = sdf.parse(dateFrom);
            Date endDate = sdf.parse(dateTo);
            // Moves the end date to 23:59:59.000 of the same day, so an entry whose planned end
            // falls at any time on day D matches a dateTo of D.
            Calendar cal = Calendar.getInstance();
            cal.setTime(endDate);
            cal.set(Calendar.HOUR_OF_DAY, 23);
            cal.set(Calendar.MINUTE, 59);
            cal.set(Calendar.SECOND, 59);
            cal.set(Calendar.MILLISECOND, 0);
            Date endDateInclusive = cal.getTime();
            List<QFilter> orderFilters = new ArrayList<>(16);
            // Only orders with billstatus C are considered.
            orderFilters.add(new QFilter("billstatus", "=", "C"));
            orderFilters.add(new QFilter("treeentryentity.planendtime", ">=", startDate));
            orderFilters.add(new QFilter("treeentryentity.planendtime", "<=", endDateInclusive));
            if (orgIds != null && !orgIds.isEmpty()) {
                orderFilters.add(new QFilter("org", "in", orgIds));
            }

            if (workCenterIds != null && !workCenterIds.isEmpty()) {
                orderFilters.add(new QFilter("treeentryentity.workcenter", "in", workCenterIds));
            }

            if (deptIds != null && !deptIds.isEmpty()) {
                orderFilters.add(new QFilter("treeentryentity.producedept", "in", deptIds));
            }

            if (workshopIds != null && !workshopIds.isEmpty()) {
                // The workshop filter is resolved to order ids through a separate query. When it
                // matches nothing, an empty list is returned so the query yields no orders instead
                // of silently dropping the filter.
                Set<Long> filteredOrderIds = this.queryOrderIdsByWorkshop(workshopIds);
                if (filteredOrderIds.isEmpty()) {
                    logger.info("buildOrderFilters==>车间过滤无匹配工单: {}", workshopIds);
                    return new ArrayList<>(0);
                }
                orderFilters.add(new QFilter("id", "in", filteredOrderIds));
            }

            orderFilters.addAll(PomMftOrderPermHelper.buildMftOrderPermFilters());
            return orderFilters;
        } else {
            logger.info("buildOrderFilters==>dateFrom和dateTo不能为空");
            return new ArrayList<>(0);
        }
    }

    /**
     * Returns one row per order entry. The aliases become the column names that the joins, the
     * group function and buildOrderRow depend on, so renaming one here requires matching changes
     * there.
     */
    private DataSet queryMftOrders(List<QFilter> orderFilters) {
        QFilter[] qfArray = orderFilters.toArray(new QFilter[0]);
        String selectFields =
            "id AS orderid,billno,"
            + "treeentryentity.id AS entryid,"
            + "treeentryentity.planbegintime AS planbegintime,"
            + "treeentryentity.planendtime AS planendtime,"
            + "treeentryentity.startworktime AS startworktime,"
            + "treeentryentity.endworktime AS endworktime,"
            + "treeentryentity.baseqty AS baseqty,"
            + "treeentryentity.taskstatus AS taskstatus,"
            + "treeentryentity.materielmasterid AS productid,"
            + "treeentryentity.materielmasterid.number AS productnumber,"
            + "treeentryentity.materielmasterid.name AS productname,"
            + "org.number AS orgnumber,"
            + "org.name AS orgname";
        return QueryServiceHelper.queryDataSet(DS_PREFIX + "-orders", ENTITY_MFT_ORDER, selectFields, qfArray, null);
    }

    /**
     * 查询物料编码
     * @param materialIds 物料ID集合
     * @return 物料信息数据集
     */
    private DataSet queryMaterialDs(Set<Long> materialIds) {
        // For an empty or null set, returns an empty dataset with the same two columns, so the
        // join in queryShortageDs still finds materialid and materialnumber.
        if (materialIds != null && !materialIds.isEmpty()) {
            QFilter[] filters = new QFilter[]{new QFilter("id", "in", materialIds)};
            return QueryServiceHelper.queryDataSet(DS_PREFIX + "-material", "bd_material", "id AS materialid,number AS materialnumber", filters, null);
        } else {
            RowMeta emptyMeta = new RowMeta(new Field[]{new Field("materialid", DataType.LongType), new Field("materialnumber", DataType.StringType)});
            return Algo.create(DS_PREFIX + "-material-empty").createDataSetBuilder(emptyMeta).build();
        }
    }

    /**
     * 按生产订单分录ID和订单ID查询齐套分析结果，每个分录取一行。
     *
     * @param entryIdToOrderIdMap 生产订单分录ID到订单ID的映射
     * @param sourceDs 收集结果所依赖的数据集，由调用方读完后关闭
     * @return kd.bos.algo.DataSet 齐套分析数据集
     */
    private DataSet queryKittingDs(Map<Long, Long> entryIdToOrderIdMap, List<DataSet> sourceDs) {
        // Both the entry id and its order id constrain the kitting rows.
        Set<Long> entryIds = entryIdToOrderIdMap.keySet();
        Set<Long> orderIds = new HashSet<>(entryIdToOrderIdMap.values());
        // With no entries, a filter on id = -1 stands in for an empty in-list.
        QFilter entryFilter = entryIds.isEmpty()
                ? new QFilter("id", "=", -1L)
                : new QFilter("entryentity.orderentryid", "in", entryIds).and(new QFilter("entryentity.orderid", "in", orderIds));
        QFilter[] filters = new QFilter[]{entryFilter};
        String selectFields = "entryentity.orderentryid AS entryid,entryentity.priority AS priority,planopnumber.number AS planopnumber,"
                + "planopnumber.startdate AS startdate,entryentity.cankittingqty AS cankittingqty,entryentity.needkittingqty AS needkittingqty";
        DataSet rawDs = QueryServiceHelper.queryDataSet(DS_PREFIX + "-kitting", ENTITY_KITTING_ANALYSIS, selectFields, filters, null);
        sourceDs.add(rawDs);
        RowMeta srcMeta = rawDs.getRowMeta();
        // Reduced to one row per entryid by DelayKitMaxRowReduceFunction, given the raw row
        // layout.
        return rawDs.groupBy(new String[]{"entryid"}).reduceGroup(new DelayKitMaxRowReduceFunction(srcMeta));
    }

    /**
     * Builds per-entry, per-material supply and requirement quantities from shortage results. It
     * inverts the entry-to-plan-op map, resolves each plan-op number to a calculation log id, asks
     * the CPS report service for a shortage cache id per log, and reads the cached rows. Both
     * branches return the same columns (entryid, materialid, planopnumber, cancpsqty, needcpsqty,
     * materialnumber), so the join in buildGroupedDataSet works whether or not any data exists.
     * validEntryIds is not read by this method. The sets the result is built from are added to
     * sourceDs.
     */
    private DataSet queryShortageDs(Map<String, String> planOpNumberMap, Set<Long> validEntryIds, List<DataSet> sourceDs) {
        RowMeta shortMeta = new RowMeta(new Field[]{new Field("entryid", DataType.LongType), new Field("materialid", DataType.LongType), new Field("planopnumber", DataType.StringType), new Field("cancpsqty", DataType.BigDecimalType), new Field("needcpsqty", DataType.BigDecimalType)});
        if (planOpNumberMap != null && !planOpNumberMap.isEmpty()) {
            Map<String, Set<Long>> planOpToEntryIdsMap = new HashMap<>(planOpNumberMap.size());
            for (Entry<String, String> entry : planOpNumberMap.entrySet()) {
                planOpToEntryIdsMap.computeIfAbsent(entry.getValue(), k -> new HashSet<>(4)).add(Long.valueOf(entry.getKey()));
            }

            Set<String> planOpNumbers = planOpToEntryIdsMap.keySet();
            Map<String, Long> planOpLogIdMap = new HashMap<>(planOpNumbers.size());
            QFilter[] logFilters = new QFilter[]{new QFilter("number", "in", planOpNumbers)};
            // Closes the log dataset in every case; a failure while closing after an earlier error
            // is attached to that error as suppressed instead of replacing it.
            try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-calcLog", ENTITY_CALCULATE_LOG, "id,number", logFilters, null)) {
                for (Row row : ds) {
                    Long logId = row.getLong("id");
                    String number = row.getString("number");
                    if (logId != null && StringUtils.isNotEmpty(number)) {
                        // When two logs share a number, the one read last wins.
                        planOpLogIdMap.put(number, logId);
                    }
                }
            }

            Set<Long> materialIds = new HashSet<>(16);
            DataSetBuilder builder = Algo.create(DS_PREFIX + "-shortage").createDataSetBuilder(shortMeta);
            // The context stays open for the whole loop over plan-op numbers and is closed when
            // the try block ends, even when the remote call or a cache read fails.
            try (AlgoContext context = Algo.newContext()) {
                for (Entry<String, Set<Long>> planOpEntry : planOpToEntryIdsMap.entrySet()) {
                    String planOpNumber = planOpEntry.getKey();
                    Long logId = planOpLogIdMap.get(planOpNumber);
                    // A plan-op number without a log is only logged, so its entries get no
                    // shortage rows and later show no components.
                    if (logId == null) {
                        logger.info("queryShortageDs==>齐套运算日志不存在: {}", planOpNumber);
                    } else {
                        Map<String, Object> cpsParams = new HashMap<>(0);
                        // The service answers with a map whose shortageCacheId names a cached
                        // dataset; a null map or an empty id skips that plan-op number.
                        Map<String, String> keyAndCacheId = (Map<String, String>) DispatchServiceHelper.invokeBizService("mmc", "mrp", "CPSRptService", "queryCPSShortageResult", new Object[]{logId, cpsParams});
                        if (keyAndCacheId != null) {
                            String cacheId = keyAndCacheId.get("shortageCacheId");
                            if (!StringUtils.isEmpty(cacheId)) {
                                CachedDataSet cachedDataSet = Algo.getCacheDataSet(cacheId);
                                DataSet cpsDs = cachedDataSet.toDataSet(Algo.create(""), true);
                                Set<Long> entryIdsForPlanOp = planOpEntry.getValue();
                                for (Row row : cpsDs) {
                                    Long entryId = row.getLong("e_billentryid");
                                    Long materialId = row.getLong("e_material");
                                    // The cached result may hold rows for other entries, so only
                                    // rows belonging to this plan-op number's entries, with both
                                    // ids present, are kept.
                                    if (entryId != null && materialId != null && entryIdsForPlanOp.contains(entryId)) {
                                        BigDecimal canCpsQty = row.getBigDecimal("e_supplyqty");
                                        BigDecimal needCpsQty = row.getBigDecimal("e_requireqty");
                                        // Null quantities become zero so the sums below never meet
                                        // null.
                                        canCpsQty = canCpsQty != null ? canCpsQty : BigDecimal.ZERO;
                                        needCpsQty = needCpsQty != null ? needCpsQty : BigDecimal.ZERO;
                                        builder.append(new Object[]{entryId, materialId, planOpNumber, canCpsQty, needCpsQty});
                                        materialIds.add(materialId);
                                    }
                                }
                                cpsDs.close();
                            }
                        }
                    }
                }
            }

            DataSet rawShortageDs = builder.build();
            // Merges duplicate lines: two rows for the same entry, material and plan-op number
            // with supply 3 and 2 become one row with supply 5, and requirements are summed the
            // same way.
            DataSet groupedShortageDs = rawShortageDs.groupBy(new String[]{"entryid", "materialid", "planopnumber"}).sum("cancpsqty").sum("needcpsqty").finish();
            // Material numbers are looked up once, for every material seen across all plan-op
            // numbers.
            DataSet materialDs = this.queryMaterialDs(materialIds);
            sourceDs.addAll(List.of(rawShortageDs, groupedShortageDs, materialDs));
            String[] shortFields = shortMeta.getFieldNames();
            return groupedShortageDs.leftJoin(materialDs).on("materialid", "materialid").select(shortFields, new String[]{"materialnumber"}).finish();
        } else {
            // No plan-op numbers: returns an empty dataset produced by the same join, so its
            // columns match the other branch.
            DataSet materialDs = this.queryMaterialDs(null);
            DataSet emptyDs = Algo.create(DS_PREFIX + "-shortage-empty").createDataSetBuilder(shortMeta).build();
            sourceDs.addAll(List.of(materialDs, emptyDs));
            String[] shortFields = shortMeta.getFieldNames();
            return emptyDs.leftJoin(materialDs).on("materialid", "materialid").select(shortFields, new String[]{"materialnumber"}).finish();
        }
    }

    /**
     * 按生产订单分录汇总已审核的合格入库数量
     *
     * @param entryIdToOrderIdMap 生产订单分录ID到订单ID的映射
     * @param sourceDs 收集结果所依赖的数据集，由调用方读完后关闭
     * @return kd.bos.algo.DataSet 查询结果数据集。合格入库数列名：completedqty
     */
    private DataSet queryCompletedDs(Map<Long, Long> entryIdToOrderIdMap, List<DataSet> sourceDs) {
        // Sums the base quantity of lines on bills with billstatus C and qualitystatus A, per
        // order entry, into completedqty. Entries with no such lines get no row, so completedqty
        // is null after the left join.
        Set<Long> entryIds = entryIdToOrderIdMap.keySet();
        Set<Long> orderIds = new HashSet<>(entryIdToOrderIdMap.values());
        // With no entries, a filter on id = -1 stands in for an empty in-list.
        QFilter entryFilter = entryIds.isEmpty()
                ? new QFilter("id", "=", -1L)
                : new QFilter("billentry.manuentryid", "in", entryIds).and(new QFilter("billentry.manubillid", "in", orderIds));
        QFilter[] filters = new QFilter[]{new QFilter("billstatus", "=", "C"), entryFilter, new QFilter("billentry.qualitystatus", "=", "A")};
        String selectFields = "billentry.manuentryid AS entryid,billentry.baseqty AS baseqty";
        DataSet rawDs = QueryServiceHelper.queryDataSet(DS_PREFIX + "-completed", ENTITY_MFT_MANUINBILL, selectFields, filters, null);
        sourceDs.add(rawDs);
        return rawDs.groupBy(new String[]{"entryid"}).sum("baseqty", "completedqty").finish();
    }

    /**
     * 按生产订单分录查询监控消息的最后确认时间及对应的责任人
     *
     * @param entryIdToOrderIdMap 生产订单分录ID到订单ID的映射
     * @param sourceDs 收集结果所依赖的数据集，由调用方读完后关闭
     * @return kd.bos.algo.DataSet 查询结果数据集，最后确认时间列名：lastconfirmtime，责任人列名：responsible，责任人名称列名：responsiblename
     */
    private DataSet queryConfirmTimeDs(Map<Long, Long> entryIdToOrderIdMap, List<DataSet> sourceDs) {
        // Only notify records of msgtype monitor for the given entries and orders are read.
        Set<Long> entryIds = entryIdToOrderIdMap.keySet();
        Set<Long> orderIds = new HashSet<>(entryIdToOrderIdMap.values());
        QFilter entryFilter = entryIds.isEmpty()
                ? new QFilter("id", "=", -1L)
                : new QFilter("billentryid", "in", entryIds).and(new QFilter("billid", "in", orderIds)).and(new QFilter("msgtype", "=", "monitor"));
        QFilter[] filters = new QFilter[]{entryFilter};
        String selectFields = "billentryid AS entryid,modifytime AS modifytime,receiverid AS responsible,receiverid.name AS responsiblename";
        // Keeps one row per entry: lastconfirmtime is the largest modifytime, and maxP takes
        // responsible and responsiblename from the row holding that largest modifytime, so the
        // person matches the latest confirmation.
        DataSet rawDs = QueryServiceHelper.queryDataSet(DS_PREFIX + "-confirmtime", ENTITY_PA_ORDER_CONFIRM_TIME, selectFields, filters, null);
        sourceDs.add(rawDs);
        return rawDs.groupBy(new String[]{"entryid"}).max("modifytime", "lastconfirmtime").maxP("modifytime", "responsible").maxP("modifytime", "responsiblename").finish();
    }


    /**
     * 根据车间过滤条件查询匹配的工单主键列表（基于生产工艺单 sfc_manftech.oprentryentity.oprworkshop）
     *
     * @param workshopIds 车间主键集合
     * @return 匹配的生产订单主键集合；workshopIds 为空集合或查询无结果时返回空集合
     * @see #buildOrderFilters(Map)        调用方：工单过滤条件构建入口，workshopIds 为 null 或空时不会调用本方法
     */
    private Set<Long> queryOrderIdsByWorkshop(Set<Long> workshopIds) {
        // Collects the ids of orders whose audited tech record has an operation in one of the
        // workshops; the caller treats an empty set as no match.
        Set<Long> idSet = new HashSet<>(16);
        if (workshopIds != null && !workshopIds.isEmpty()) {
            // Both conditions apply: billstatus C and an operation entry whose workshop is in the
            // set.
            QFilter filter = new QFilter("billstatus", "=", "C").and("oprentryentity.oprworkshop", "in", workshopIds);
            try (DataSet ds = QueryServiceHelper.queryDataSet(DS_PREFIX + "-workshop", ENTITY_MFT_TECH, "manufactureorderid", new QFilter[]{filter}, null)) {
                for (Row row : ds) {
                    String orderIdStr = row.getString("manufactureorderid");
                    // manufactureorderid is read as a string and converted with
                    // DelayRiskMonitorHelper.toLong; values that cannot convert are logged and
                    // skipped, and duplicates collapse in the set.
                    if (StringUtils.isNotEmpty(orderIdStr)) {
                        Long orderId = DelayRiskMonitorHelper.toLong(orderIdStr);
                        if (orderId != null) {
                            idSet.add(orderId);
                        } else {
                            logger.info("queryOrderIdsByWorkshop==>manufactureorderid无法转为Long: {}", orderIdStr);
                        }
                    }
                }
            }

            return idSet;
        } else {
            return idSet;
        }
    }

    /**
     * Looks up the permission item by its number and returns its id as a string, or null when no
     * item matches.
     */
    private String getPermItemId(String permNumber) {
        DynamicObject permItem = BusinessDataServiceHelper.loadSingle("perm_permitem", "id", new QFilter[]{new QFilter("number", "=", permNumber)});
        return permItem == null ? null : permItem.getString("id");
    }

    /**
     * An unknown permission item always denies access.
     */
    private boolean hasOperationPermission(long userId, String entityNum, String permItemId) {
        if (permItemId == null) {
            return false;
        } else {
            return PermissionServiceHelper.hasSpecificPerm(userId, entityNum, permItemId);
        }
    }

    /**
     * Missing keys yield an empty string, which StringUtils.isEmpty in buildOrderFilters treats
     * the same as an absent date.
     */
    private String getStringParam(Map<String, Object> params, String key) {
        Object val = params.get(key);
        if (val == null) {
            return "";
        } else {
            return val.toString();
        }
    }

    /**
     * Returns null, meaning "no filter", when params is null, the key is absent, the value is not
     * a List, the list is empty, or no element converts to a Long. A Set or an array is therefore
     * ignored rather than applied.
     */
    private Set<Long> getLongSetParam(Map<String, Object> params, String key) {
        if (params != null && params.containsKey(key)) {
            Object val = params.get(key);
            if (!(val instanceof List)) {
                return null;
            } else {
                List<?> list = (List<?>) val;
                if (list.isEmpty()) {
                    return null;
                } else {
                    // Sizes the set so the list fits below the default load factor, with a floor
                    // of 16: 30 items give 30 / 0.75 + 1 = 41.
                    Set<Long> ids = new HashSet<>(Math.max((int) (list.size() / 0.75F) + 1, 16));
                    for (Object item : list) {
                        if (item != null) {
                            if (item instanceof Number) {
                                // Numbers are narrowed with longValue, so 3.7 becomes 3; other
                                // values go through DelayRiskMonitorHelper.toLong, and null
                                // elements are skipped.
                                ids.add(((Number)item).longValue());
                            } else {
                                Long itemValue = DelayRiskMonitorHelper.toLong(item);
                                if (itemValue != null) {
                                    ids.add(itemValue);
                                } else {
                                    logger.info("getLongSetParam==>参数{}中元素无法转为Long，跳过: {}", key, item);
                                }
                            }
                        }
                    }

                    return ids.isEmpty() ? null : ids;
                }
            }
        } else {
            return null;
        }
    }
}
