/*
 * Fetches the current user's data-permission filters for production orders by handing the fixed
 * entity key pom_mftorder to AgentDataPermHelper.
 */
package kd.mmc.pom.common.utils;

import java.util.List;

import kd.bd.mpdm.common.helper.AgentDataPermHelper;
import kd.bos.orm.query.QFilter;

/**
 * 生产工单数据权限
 */
public final class PomMftOrderPermHelper {

    private static final String ENTITY_MFT_ORDER = "pom_mftorder";

    private PomMftOrderPermHelper() {
        // 工具类不允许实例化
    }

    /**
     * 当前用户在生产工单上的数据权限过滤条件
     * @return 过滤条件，无限制时为空列表
     */
    public static List<QFilter> buildMftOrderPermFilters() {
        return AgentDataPermHelper.getPermFilters(ENTITY_MFT_ORDER);
    }
}
