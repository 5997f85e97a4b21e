package kd.mmc.pom.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 延期完工风险工单查询服务
 */
public interface IDelayMftOrderQueryService {

    /**
     * 查询延期风险工单分录
     * @param params 查询参数（dateFrom、dateTo、orgId、workCenterId、deptId、workshopId、riskRange 及风险阈值）
     * @return 每个分录一行，含风险字段与缺料组件
     */
    List<Map<String, Object>> query(Map<String, Object> params);

    /**
     * 按风险等级统计分录数
     * @param params 查询参数，同 query
     * @return urgentCount、highCount、mediumCount、totalCount
     */
    Map<String, Object> queryRiskSummary(Map<String, Object> params);
}
