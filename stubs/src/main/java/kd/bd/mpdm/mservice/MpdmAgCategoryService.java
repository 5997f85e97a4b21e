/*
 * Stand-in for the sibling module's agent category service: the fields of each category
 * (t_mpdm_ag_category) by id.
 */
package kd.bd.mpdm.mservice;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MpdmAgCategoryService {

    public Map<Long, Map<String, Object>> queryCategoryByIds(Set<Long> ids) {
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>();
        try (DataSet ds = QueryServiceHelper.queryDataSet("MpdmAgCategoryService", "mpdm_ag_category", "id, number, name",
                new QFilter[]{new QFilter("id", "in", ids)}, "id")) {
            for (Row row : ds) {
                Map<String, Object> category = new LinkedHashMap<>();
                category.put("id", row.getLong("id"));
                category.put("number", row.getString("number"));
                category.put("name", row.getString("name"));
                result.put(row.getLong("id"), category);
            }
        }
        return result;
    }
}
