/*
 * Records confirmations of delay-risk orders into the notify entity, after checking that the
 * current user holds the delay-monitor permission item on the progress analysis agent entity. The
 * flow is: check permission, send notices per receiver, then upsert each row keyed on order id
 * plus entry id. Existing rows get their receiver and modify time updated by direct SQL. The rest
 * are built as new objects and saved together. The result map reports success with total and saved
 * counts, or an error message when permission is missing.
 */
package kd.mmc.pom.mservice.pa;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.mmc.pom.business.pa.DelayNoticeOrder;
import kd.mmc.pom.business.pa.DelayRiskMonitorHelper;
import kd.mmc.pom.mservice.api.IDelayOrderConfirmTimeService;

/**
 * 延期风险工单确认服务实现类：批量插入到 mpdm_ag_notify 表
 */
public class DelayOrderConfirmTimeServiceImpl implements IDelayOrderConfirmTimeService {

    private static final Log logger = LogFactory.getLog(DelayOrderConfirmTimeServiceImpl.class);
    private static final String ENTITY_NUMBER = "mpdm_ag_notify";
    private static final String FIELD_BILL_NO = "billno";
    private static final String FIELD_BILL_ID = "billid";
    private static final String FIELD_BILL_ENTRY_ID = "billentryid";
    private static final String FIELD_CREATE_TIME = "createtime";
    private static final String FIELD_MODIFY_TIME = "modifytime";
    private static final String FIELD_RECEIVER_ID = "receiverid"; // 数据库字段名
    private static final String INPUT_KEY_RECEIVE_ID = "receiveid"; // 输入数据中的接收人键名
    private static final String FIELD_MSG_TYPE = "msgtype";
    private static final String FIELD_AGENT_CONFIG_ID = "agentconfigid";
    private static final String FIELD_ENTITY_NUMBER = "entitynumber";
    private static final String MSG_TYPE_MONITOR = "monitor";

    private static final String FIELD_UNIQUE_TYPE = "uniquetype";
    private static final String FIELD_UNIQUE_ID = "uniqueid";
    /**
     * This unique type is written on every inserted row alongside the entry id as uniqueid.
     */
    private static final String UNIQUE_TYPE_PA_DELAY_MONITOR = "PA_DEALY_MONITOR";
    private static final int BATCH_SIZE = 1000;
    private static final String APPNUMBER = "mmc-pom-mservice";
    /**
     * Used by getDate when a time arrives as text instead of a Date.
     */
    private static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    @Override
    public Map<String, Object> batchCreate(Map<String, Object> params) {
        // The unchecked cast relies on callers putting a list of maps under "dataList". A missing
        // key gives null, which batchCreateList treats as empty.
        @SuppressWarnings({ "unchecked" })
        List<Map<String, Object>> dataList = (List<Map<String, Object>>) params.get("dataList");
        return batchCreateList(dataList);
    }

    @Override
    public Map<String, Object> batchCreateList(List<Map<String, Object>> dataList) {
        // AI入口权限：生产管理应用下的“生产进度分析智能体”
        // 添加权限检查
        String entityNum = "pom_ppanalysisagent";
        // The permission item is looked up by number on every call. If no item has that number the
        // id is null, and the check below denies access.
        String permItemId = getPermItemId("delay-complete-monitor-notify");
        long currentUserId = RequestContext.get().getCurrUserId();
        // A denial result carries only success and error, without the count and errorMsg keys of
        // the normal result.
        if (!hasOperationPermission(currentUserId, entityNum, permItemId)) {
            Map<String, Object> result = new HashMap<>();
            result.put("success", false);
            result.put("error", ResManager.loadKDString(
                "无“生产管理”应用下的“生产进度分析智能体”“延期完工风险监控通知”权限，请联系管理员。",
                "PpAnalysisAgentPerm_5", APPNUMBER));
            return result;
        }

        Map<String, Object> result = new HashMap<>(8);
        result.put("success", false);
        result.put("totalCount", 0);
        result.put("successCount", 0);
        result.put("errorMsg", "");

        // A null or empty list is reported as success with zero counts. The permission check still
        // runs first.
        if (dataList == null || dataList.isEmpty()) {
            result.put("success", true);
            result.put("errorMsg", "dataList is empty");
            return result;
        }

        int totalCount = dataList.size();
        // Notices are sent before anything is saved, so a failure while saving does not withdraw
        // notices already sent. totalCount is the raw input size, including rows later skipped for
        // notices.
        result.put("totalCount", totalCount);

        // 在保存前，按接收人分组发送通知（每个接收人只发送一次通知）
        sendNoticeBeforeSave(dataList);

        // 1. 准备固定值
        Date createTime = new Date();
        // 优先使用首条数据的通知时间作为修改时间，缺省为当前时间
        Date modifyTime = null;
        // Only the first row's notifyTime is read, and that one time is applied to every updated
        // and inserted row. A missing or unparsable value falls back to createTime.
        if (dataList != null && !dataList.isEmpty() && dataList.get(0) != null) {
            modifyTime = getDate(dataList.get(0), "notifyTime");
        }
        if (modifyTime == null) {
            modifyTime = createTime;
        }

        // 2. 按 receiveid 对数据排序
        List<Map<String, Object>> sortedList = new ArrayList<>(dataList);
        // Rows are ordered by ascending receiver id, with null or unconvertible ids last. Sorting
        // a copy leaves the caller's list order untouched.
        sortedList.sort(Comparator.comparing(data -> getLong(data, INPUT_KEY_RECEIVE_ID),
                Comparator.nullsLast(Comparator.naturalOrder())));

        // 3. 批量保存
        int successCount = saveBatch(sortedList, createTime, modifyTime);

        // success is set to true whenever saving returns, however many SQL updates reported
        // execution.
        result.put("success", true);
        result.put("successCount", successCount);
        return result;
    }

    /**
     * 保存前按接收人分组发送通知（每个接收人只发送一次通知）
     * @param dataList 数据列表
     */
    private void sendNoticeBeforeSave(List<Map<String, Object>> dataList) {
        // 按接收人分组，每个接收人保存他的工单列表
        Map<Long, List<DelayNoticeOrder>> userGroupMap = new HashMap<>(16);
        
        // Rows without a receiver id get no notice here, but they are still saved later.
        for (Map<String, Object> data : dataList) {
            Long receiveId = getLong(data, INPUT_KEY_RECEIVE_ID);
            if (receiveId == null) {
                continue;
            }
            
            // 如果该接收人还没有列表，创建新列表
            List<DelayNoticeOrder> userOrders = userGroupMap.computeIfAbsent(receiveId, k -> new ArrayList<>(16));
            
            // 将当前工单添加到该接收人的列表中
            DelayNoticeOrder noticeOrder = DelayNoticeOrder.fromMap(data);
            userOrders.add(noticeOrder);
        }
        
        if (userGroupMap.isEmpty()) {
            return;
        }
        
        // 一次性查询消息类型
        // 先从第一条数据获取 agentConfigId，然后查询智能体配置表获取所有配置
        Long agentConfigId = getLong(dataList.get(0), FIELD_AGENT_CONFIG_ID);
        // If any step fails (no id, no config, empty fconfig or no notifyTypes), the type stays
        // empty and notices are still sent.
        String noticeType = "";
        
        if (agentConfigId != null) {
            // 查询智能体配置表获取 fconfig
            Map<String, Object> agentConfig = DelayRiskMonitorHelper.queryAgentConfig(agentConfigId);
            if (agentConfig != null) {
                // 从 fconfig JSON 中解析获取消息类型
                String fconfig = (String) agentConfig.get("fconfig");
                if (StringUtils.isNotEmpty(fconfig)) {
                    Map<String, Object> config = DelayRiskMonitorHelper.parseConfig(fconfig);
                    Object noticeTypeObj = config.get("notifyTypes");
                    if (noticeTypeObj != null) {
                        noticeType = DelayRiskMonitorHelper.formatNotifyTypes(noticeTypeObj);
                    }
                }
            }
        }
        
        // 对每个接收人，一次性发送所有工单的通知
        for (Map.Entry<Long, List<DelayNoticeOrder>> entry : userGroupMap.entrySet()) {
            // One call per receiver carries all of that receiver's orders.
            DelayRiskMonitorHelper.sendNotices(entry.getValue(), Collections.singleton(entry.getKey()), noticeType);
        }
    }

    /**
     * 批量保存数据到 mpdm_ag_notify 表，根据业务唯一性更新或新增
     * 
     * 1. 批量查询所有已存在的记录，一次性获取主键ID
     * 2. 已存在的记录使用 SQL 直接更新 freceiverid 和 fmodifytime 字段
     * 3. 不存在的记录使用 SaveServiceHelper.save() 批量新增
     *
     * @param dataList 待保存的数据列表（已排序）
     * @param createTime 创建时间
     * @param modifyTime 修改时间
     * @return 成功保存的总数
     */
    private int saveBatch(List<Map<String, Object>> dataList, Date createTime, Date modifyTime) {
        if (dataList == null || dataList.isEmpty()) {
            return 0;
        }

        // 步骤1：批量提取所有的业务唯一性字段值（billid + billentryid）
        Set<Long> billIds = new HashSet<>(16);
        Set<Long> entryIds = new HashSet<>(16);
        for (Map<String, Object> data : dataList) {
            Long billId = getLong(data, "orderid"); // orderid 对应 billId
            if (billId != null) {
                billIds.add(billId);
            }
            Long entryId = getLong(data, "entryid"); // entryid 对应 entryId
            if (entryId != null) {
                entryIds.add(entryId);
            }
        }

        // 步骤2：批量查询所有已存在的记录（一次性查询所有业务唯一性字段组合），获取主键ID和业务唯一性字段值
        Map<String, Long> existingFidMap = new HashMap<>(16); // key: billId_entryId, value: fid
        // If either set is empty the lookup is skipped, and every row becomes an insert.
        if (!billIds.isEmpty() && !entryIds.isEmpty()) {
            // Stored rows are matched on billid and on uniqueid against the entry ids, limited to
            // monitor messages. The map key below is built from billentryid.
            QFilter queryF = new QFilter(FIELD_BILL_ID, "in", billIds)
                .and(new QFilter(FIELD_MSG_TYPE, "=", MSG_TYPE_MONITOR))
                .and(new QFilter(FIELD_UNIQUE_ID, "in", entryIds));
            try (DataSet existingDs = QueryServiceHelper.queryDataSet("saveBatch-queryExisting",
                ENTITY_NUMBER, "id," + FIELD_BILL_ID + "," + FIELD_BILL_ENTRY_ID, new QFilter[] {queryF}, null)) {
                for (Row row : existingDs) {
                    Long fid = row.getLong("id");
                    Long billId = row.getLong(FIELD_BILL_ID);
                    Long entryId = row.getLong(FIELD_BILL_ENTRY_ID);
                    // 使用 billId_entryId 作为唯一键
                    String key = billId + "_" + entryId;
                    // When several stored rows share a pair, the first fid read is kept, so only
                    // that row is updated.
                    if (!existingFidMap.containsKey(key)) {
                        existingFidMap.put(key, fid);
                    }
                }
            }
        }

        // 步骤3：根据查询结果，分类更新和新增
        List<Map<String, Object>> updateList = new ArrayList<>(16); // 需要更新的记录
        List<DynamicObject> insertList = new ArrayList<>(16); // 需要新增的记录
        Map<String, DynamicObject> insertMap = new HashMap<>(16); // key: billId_entryId, value: 本批新增记录

        for (Map<String, Object> data : dataList) {
            Long billId = getLong(data, "orderid"); // orderid 对应 billId
            Long entryId = getLong(data, "entryid"); // entryid 对应 entryId
            // receiveid 对应 receiverid
            Long receiverId = getLong(data, INPUT_KEY_RECEIVE_ID);
            String billNo = getString(data, "billno");

            // The key must be built exactly as in step 2, or existing rows would be inserted
            // again.
            String key = billId + "_" + entryId;
            Long existingFid = existingFidMap.get(key);

            // existingFidMap is filled only from the database. A second input row with the same new
            // pair only sets the receiver of the record this batch inserts, as an update would.
            DynamicObject pendingInsert = insertMap.get(key);
            if (existingFid != null) {
                // 已存在，记录需要更新的信息（接收人字段 + 修改时间）
                Map<String, Object> updateData = new HashMap<>(4);
                // Only receiver and modify time change on an existing row. Its bill number and
                // create time stay as stored.
                updateData.put("fid", existingFid);
                updateData.put(FIELD_RECEIVER_ID, receiverId); // 接收人字段
                updateList.add(updateData);
            } else if (pendingInsert != null) {
                if (receiverId != null) {
                    pendingInsert.set(FIELD_RECEIVER_ID, receiverId);
                }
            } else {
                // 不存在，创建新记录
                DynamicObject dyc = BusinessDataServiceHelper.newDynamicObject(ENTITY_NUMBER);
                dyc.set(FIELD_BILL_NO, billNo);
                if (billId != null) {
                    dyc.set(FIELD_BILL_ID, billId);
                }
                if (entryId != null) {
                    dyc.set(FIELD_BILL_ENTRY_ID, entryId);
                }
                dyc.set(FIELD_CREATE_TIME, createTime);
                dyc.set(FIELD_MODIFY_TIME, modifyTime);
                // Null ids are left unset on new rows instead of being written as null.
                if (receiverId != null) {
                    dyc.set(FIELD_RECEIVER_ID, receiverId); // 数据库字段名：freceiverid
                }
                dyc.set(FIELD_MSG_TYPE, MSG_TYPE_MONITOR);
                // Every new row points at the manufacturing order entity and the monitor message
                // type.
                dyc.set(FIELD_ENTITY_NUMBER, "pom_mftorder");
                dyc.set(FIELD_UNIQUE_TYPE, UNIQUE_TYPE_PA_DELAY_MONITOR);
                if (entryId != null) {
                    dyc.set(FIELD_UNIQUE_ID, entryId);
                }
                insertList.add(dyc);
                insertMap.put(key, dyc);
            }
        }

        // 步骤4：先执行 SQL 更新
        int updateCount = 0;
        if (!updateList.isEmpty()) {
            // 使用DBRoute.of("scm")来指定正确的数据库
            DBRoute dbRoute = DBRoute.of("scm");
            // SQL 更新：直接更新 freceiverid 字段和 fmodifytime 字段
            String updateSql = "UPDATE t_mpdm_ag_notify SET freceiverid = ?, fmodifytime = ? WHERE fid = ?";
            for (Map<String, Object> updateData : updateList) {
                Long fid = (Long) updateData.get("fid");
                Long receiverId = (Long) updateData.get(FIELD_RECEIVER_ID);
                Object[] sqlParams = {receiverId, modifyTime, fid}; // 更新接收人、修改时间和 fid
                // updateCount counts only statements for which DB.execute returned true.
                boolean executed = DB.execute(dbRoute, updateSql, sqlParams);
                if (executed) {
                    updateCount++;
                }
            }
        }
        logger.info("saveBatch==>SQL更新: {} 条, 待新增: {} 条", updateCount, insertList.size());

        // 步骤5：保存新增记录
        if (!insertList.isEmpty()) {
            DynamicObject[] arr = insertList.toArray(new DynamicObject[0]);
            // All new rows are saved in one call, after all updates have run.
            SaveServiceHelper.save(arr);
        }

        // The returned count adds executed updates to the number of rows submitted for insert. The
        // save result itself is not inspected.
        return updateCount + insertList.size();
    }

    private String getString(Map<String, Object> data, String key) {
        Object val = data.get(key);
        if (val == null) {
            return null;
        }
        String str = val.toString();
        // Empty strings become null, so a blank billno is stored as null.
        return StringUtils.isEmpty(str) ? null : str;
    }

    private Long getLong(Map<String, Object> data, String key) {
        // Conversion of numbers and text to Long is delegated to the shared helper, so both
        // classes parse ids the same way.
        return DelayRiskMonitorHelper.toLong(data.get(key));
    }

    private Date getDate(Map<String, Object> data, String key) {
        Object val = data.get(key);
        if (val == null) {
            return null;
        }
        if (val instanceof Date) {
            return (Date) val;
        }
        String str = val.toString();
        if (StringUtils.isEmpty(str)) {
            return null;
        }
        // 尝试解析日期字符串
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_TIME_PATTERN);
        try {
            return sdf.parse(str);
        } catch (ParseException e) {
            logger.info("getDate==>日期解析失败: key={}, value={}", key, str);
            return null;
        }
    }

    /**
     * 获取权限项ID
     * 
     * @param permNumber 权限项编码
     * @return 权限项ID
     */
    private String getPermItemId(String permNumber) {
        // Looks up the permission item by its number and returns its id as text, or null when no
        // item has that number.
        DynamicObject permItem = BusinessDataServiceHelper.loadSingle("perm_permitem", "id", 
            new QFilter[] {new QFilter("number", "=", permNumber)});
        if (permItem == null) {
            return null;
        }
        return permItem.getString("id");
    }

    /**
     * 判断用户是否有操作权限
     * 
     * @param userId 用户ID
     * @param entityNumber 实体编码
     * @param permItemId 权限项ID
     * @return 是否有操作权限
     */
    private boolean hasOperationPermission(long userId, String entityNumber, String permItemId) {
        // A null item id denies access instead of being passed on to the permission service.
        if (permItemId == null) {
            return false;
        }
        return PermissionServiceHelper.hasSpecificPerm(userId, entityNumber, permItemId);
    }
}
