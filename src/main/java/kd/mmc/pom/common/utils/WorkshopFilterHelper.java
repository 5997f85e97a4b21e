/*
 * Turns workshop IDs into the IDs of the work centres under them, by querying mpdm_workcentre on
 * its workshop field. It then intersects the result with any work centres the caller asked for
 * explicitly.
 */
package kd.mmc.pom.common.utils;

import java.util.HashSet;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 车间过滤：把车间转换为其下的工作中心
 */
public final class WorkshopFilterHelper {

    private WorkshopFilterHelper() {
        // 工具类不允许实例化
    }

    /**
     * 合并工作中心与车间条件
     * @param workCenterIds 工作中心ID
     * @param workshopIds 车间ID
     * @return null 表示不限工作中心；否则为车间下的工作中心（同时给出工作中心时取交集），可能为空集
     */
    public static Set<Long> mergeWorkCenterIds(Set<Long> workCenterIds, Set<Long> workshopIds) {
        if (workshopIds == null || workshopIds.isEmpty()) {
            // With no workshops, an empty work-centre set is normalised to null, which callers
            // treat as no restriction.
            return workCenterIds == null || workCenterIds.isEmpty() ? null : workCenterIds;
        }
        Set<Long> result = new HashSet<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("WorkshopFilterHelper-workCentres", "mpdm_workcentre", "id",
                new QFilter[]{new QFilter("workshop", "in", workshopIds)}, null)) {
            for (Row row : ds) {
                result.add(row.getLong("id"));
            }
        }
        if (workCenterIds != null && !workCenterIds.isEmpty()) {
            // If the workshops give {7, 8} and the caller asked for {8, 9}, the result is {8}. An
            // empty result means nothing matches, not no filter.
            result.retainAll(workCenterIds);
        }
        return result;
    }
}
