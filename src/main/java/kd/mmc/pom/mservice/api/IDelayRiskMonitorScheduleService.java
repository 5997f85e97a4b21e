package kd.mmc.pom.mservice.api;

import java.util.Map;

/**
 * 延期风险自动监控调度服务
 */
public interface IDelayRiskMonitorScheduleService {

    /**
     * 创建或更新监控的调度作业与计划
     * @param params agentConfigId、frequency（day/week/month）、period、weekdays、monthDays、executeTime、enabled、userId
     * @return success、planId、jobId，失败时含 error
     */
    Map<String, Object> createSchedulePlan(Map<String, Object> params);
}
