/*
 * Runs as a scheduled job that reads an agent configuration by id and checks that it is enabled.
 * It then queries delayed manufacturing orders with the configured filters and risk range, and
 * sends one notice batch per receiver. Each order's receiver comes from a bulk lookup keyed by
 * entry id, with the first configured notify user as the fallback. Every validation step logs and
 * returns early, so a bad or disabled configuration ends the run quietly instead of throwing.
 */
package kd.mmc.pom.mservice.pa;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.mmc.pom.business.pa.DelayNoticeOrder;
import kd.mmc.pom.business.pa.DelayRiskMonitorHelper;

/**
 * 延期工单监控任务
 * 
 * 业务逻辑通过 DelayRiskMonitorHelper 统一处理。
 */
public class DelayNoticeTask extends AbstractTask {

    private static final Log logger = LogFactory.getLog(DelayNoticeTask.class);
    private static final String PARAM_AGENT_CONFIG_ID = "agentConfigId";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {
        logger.info("DelayNoticeTask.execute==>开始执行延期工单风险监控任务");

        // 从任务参数中读取智能体配置ID
        if (params == null || !params.containsKey(PARAM_AGENT_CONFIG_ID)) {
            logger.info("DelayNoticeTask.execute==>JobInfo参数中缺少agentConfigId");
            return;
        }

        Long agentConfigId = DelayRiskMonitorHelper.toLong(params.get(PARAM_AGENT_CONFIG_ID));
        if (agentConfigId == null) {
            logger.info("DelayNoticeTask.execute==>agentConfigId解析失败");
            return;
        }

        // 查询智能体配置
        Map<String, Object> agentConfig = DelayRiskMonitorHelper.queryAgentConfig(agentConfigId);
        if (agentConfig == null) {
            logger.info("DelayNoticeTask.execute==>未找到智能体配置: agentConfigId={}", agentConfigId);
            return;
        }

        // 解析配置JSON
        String fconfig = (String) agentConfig.get("fconfig");
        // fconfig is cast straight to String, so the stored value must be text. Null or empty ends
        // the run.
        if (StringUtils.isEmpty(fconfig)) {
            logger.info("DelayNoticeTask.execute==>fconfig为空: agentConfigId={}", agentConfigId);
            return;
        }

        Map<String, Object> config = DelayRiskMonitorHelper.parseConfig(fconfig);

        // 检查是否启用
        Object enableAutoObj = config.get("enabled");
        boolean enableAuto = false;
        // enabled accepts either a Boolean or the string "true" in any case. Anything else,
        // including a missing key, leaves monitoring off.
        if (enableAutoObj instanceof Boolean) {
            enableAuto = (Boolean) enableAutoObj;
        } else if (enableAutoObj instanceof String) {
            enableAuto = Boolean.parseBoolean((String) enableAutoObj);
        }

        if (!enableAuto) {
            logger.info("DelayNoticeTask.execute==>未启用自动监控，跳过执行: agentConfigId={}", agentConfigId);
            return;
        }

        // 构建查询参数
        Map<String, Object> queryParams = DelayRiskMonitorHelper.buildQueryParams(config);
        // riskRange is put after buildQueryParams returns, so it replaces any value that method
        // stored under the same key.
        queryParams.put("riskRange", DelayRiskMonitorHelper.parseRange(config));

        // 查询延期工单
        DelayMftOrderQueryImpl queryService = new DelayMftOrderQueryImpl();
        List<Map<String, Object>> orderMaps = queryService.query(queryParams);

        if (orderMaps == null || orderMaps.isEmpty()) {
            logger.info("DelayNoticeTask.execute==>未查询到延期工单: agentConfigId={}", agentConfigId);
            return;
        }

        // 获取默认接收人
        Set<Long> defaultNotifyUsers = DelayRiskMonitorHelper.parseNotifyUsers(config);
        Long defaultUserId = null;
        if (!defaultNotifyUsers.isEmpty()) {
            // The notify users come as a Set, so which one becomes the default follows its
            // iteration order. Only that one user is used as the fallback.
            defaultUserId = defaultNotifyUsers.iterator().next();
        }

        // 获取消息类型
        Object noticeTypeObj = config.get("notifyTypes");
        String noticeType = DelayRiskMonitorHelper.formatNotifyTypes(noticeTypeObj);

        // 1. 收集所有工单信息和分录ID
        Set<Long> entryIdSet = new HashSet<>(16);
        List<DelayNoticeOrder> orderList = new ArrayList<>(orderMaps.size());

        for (Map<String, Object> map : orderMaps) {
            DelayNoticeOrder order = DelayNoticeOrder.fromMap(map);
            // Maps that fromMap does not turn into an order are dropped and never counted.
            if (order == null) {
                continue;
            }
            orderList.add(order);

            Long entryId = order.getEntryId();
            if (entryId != null) {
                entryIdSet.add(entryId);
            }
        }

        // 2. 批量查询分录对应的接收人
        Map<Long, Long> entryReceiverMap = DelayRiskMonitorHelper.queryNotifyReceiverMapByEntryIds(entryIdSet);

        // 3. 按接收人分组
        Map<Long, List<DelayNoticeOrder>> receiverGroup = new HashMap<>(16);
        int totalCount = 0;

        for (DelayNoticeOrder order : orderList) {
            // totalCount counts converted orders, not raw query rows.
            totalCount++;
            Long entryId = order.getEntryId();
            Long receiverId = null;

            // 1. 优先按分录获取接收人
            if (entryId != null) {
                receiverId = entryReceiverMap.get(entryId);
            }

            // 2. 兜底使用默认接收人
            if (receiverId == null) {
                // With no entry receiver and no default user, receiverId stays null, and HashMap
                // groups all such orders under the null key.
                receiverId = defaultUserId;
            }

            // 按接收人分组
            List<DelayNoticeOrder> list = receiverGroup.computeIfAbsent(receiverId, k -> new ArrayList<>(16));
            list.add(order);
        }

        // 4. 按接收人分组发送通知
        for (Map.Entry<Long, List<DelayNoticeOrder>> entry : receiverGroup.entrySet()) {
            // Each receiver gets a single call carrying all of its orders, so a receiver with five
            // orders gets one batch rather than five.
            DelayRiskMonitorHelper.sendNotices(entry.getValue(), Collections.singleton(entry.getKey()), noticeType);
        }

        logger.info("DelayNoticeTask.execute==>延期工单风险监控任务执行完成: agentConfigId={}, 工单数={}, 接收人数={}",
                agentConfigId, totalCount, receiverGroup.size());
    }
}
