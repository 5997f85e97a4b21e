package kd.mmc.pom.mservice.api.agent.delay;

import java.util.List;
import java.util.Map;

/**
 * 延期明细服务
 */
public interface IDelayDetailService {

    /**
     * 分页查询延期原因明细
     * @param params 查询参数（startDate/dateFrom、endDate/dateTo、orgId、workCenterId、deptId、workshopId、entryIds、orderNo、
     *               causeCategory、offset、limit、with_total）
     * @return pagination 与 data（datainfo、otherexceptionreasonlist）
     */
    Map<String, Object> queryPaged(Map<String, Object> params);

    /**
     * 按工单分录查询延期原因
     * @param params 查询参数（orderId、entryId）
     * @return 分录ID -> 原因明细行
     */
    Map<String, List<Map<String, Object>>> queryReasonByEntry(Map<String, Object> params);
}
