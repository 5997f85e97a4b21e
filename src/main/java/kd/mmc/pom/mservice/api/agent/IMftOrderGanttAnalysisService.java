package kd.mmc.pom.mservice.api.agent;

import java.util.Map;

/**
 * 生产工单甘特图分析服务
 */
public interface IMftOrderGanttAnalysisService {

    /**
     * 按日期范围分析工单进度（单据口径或工序口径）
     * @param params 查询参数（dateFrom、dateTo、orgId、workCenterId、deptId、workshopId、pageNo、pageSize、calcMode）
     * @return cards、ganttData、detailList、ganttTotal、ganttDateMin、ganttDateMax，出错时含 error
     */
    Map<String, Object> analyze(Map<String, Object> params);
}
