package kd.mmc.pom.mservice.api.agent;

import java.util.List;
import java.util.Map;

/**
 * 生产返工率分析服务
 */
public interface IManufReworkRateService {

    /**
     * 分页查询分组汇总
     * @param params 查询参数
     * @return data、total、pageNo、pageSize
     */
    Map<String, Object> queryPaged(Map<String, Object> params);

    /**
     * 图表汇总（全部分组，不分页）
     * @param params 查询参数
     * @return 分组列表
     */
    List<Map<String, Object>> queryChartAggregation(Map<String, Object> params);

    /**
     * 工单分录明细（按工序展开）
     * @param params 查询参数
     * @return 明细行列表
     */
    List<Map<String, Object>> queryEntryDetail(Map<String, Object> params);
}
