package kd.mmc.pom.mservice.api;

import java.util.List;
import java.util.Map;

/**
 * 延期风险工单确认服务：指定责任人并通知
 */
public interface IDelayOrderConfirmTimeService {

    /**
     * 批量确认
     * @param params dataList：工单分录数据（orderid、entryid、billno、receiveid 等）
     * @return success、totalCount、successCount、errorMsg
     */
    Map<String, Object> batchCreate(Map<String, Object> params);

    /**
     * 批量确认
     * @param dataList 工单分录数据
     * @return success、totalCount、successCount、errorMsg
     */
    Map<String, Object> batchCreateList(List<Map<String, Object>> dataList);
}
