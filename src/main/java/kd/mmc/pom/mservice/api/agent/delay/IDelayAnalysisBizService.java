package kd.mmc.pom.mservice.api.agent.delay;

import java.util.Map;

/**
 * 延期分析仪表盘服务
 */
public interface IDelayAnalysisBizService {

    /**
     * 仪表盘明细：延期概览、延期分布与根因
     * @param params 查询参数（startDate/dateFrom、endDate/dateTo、orgId、workCenterId、deptId、workshopId、completionCalcMode）
     * @return overview、distribution、rootCause
     */
    Map<String, Object> queryDashboardDetail(Map<String, Object> params);
}
