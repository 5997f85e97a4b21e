package kd.mmc.pom.mservice.api.agent.delay;

import java.util.Map;

/**
 * 延期根因分析服务
 */
public interface IRootCauseAnalysisService {

    /**
     * 延期分录的根因分类统计
     * @param params 查询参数（startDate/dateFrom、endDate/dateTo、orgId、workCenterId、deptId、workshopId、orderNo）
     * @return totalDelayed、categories、workCenterStats
     */
    Map<String, Object> querySummary(Map<String, Object> params);
}
