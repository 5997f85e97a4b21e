package kd.mmc.pom.mservice.api.agent;

import java.util.Map;

/**
 * 单工单进度分析服务
 */
public interface IMftOrderDetailService {

    /**
     * 按工单编号查询工单及其各分录的进度
     * @param params 查询参数（orderNo）
     * @return orderInfo、entryCount、entries 等，出错时含 error
     */
    Map<String, Object> query(Map<String, Object> params);
}
