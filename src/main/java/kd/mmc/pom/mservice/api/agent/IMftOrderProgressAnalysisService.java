package kd.mmc.pom.mservice.api.agent;

import java.util.Map;

/**
 * 生产进度分析服务
 */
public interface IMftOrderProgressAnalysisService {

    /**
     * 按日期范围计算生产进度的 9 项指标
     * @param params 查询参数（dateFrom、dateTo、orgId、workCenterId、deptId、workshopId 及口径）
     * @return 指标结果，出错时含 error
     */
    Map<String, Object> analyze(Map<String, Object> params);
}
