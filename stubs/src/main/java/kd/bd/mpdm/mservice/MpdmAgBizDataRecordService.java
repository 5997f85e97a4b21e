/*
 * Stand-in for the sibling module's agent business-data service: the business data recorded per
 * unique id (t_mpdm_ag_bizdata), several records of one id joined by "###".
 */
package kd.bd.mpdm.mservice;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class MpdmAgBizDataRecordService {

    /** params: msgtype and uniqueid (a collection of ids); the result maps each id to its data. */
    public Map<Long, String> queryBizDataByUniqueIds(Map<String, Object> params) {
        Map<Long, String> result = new LinkedHashMap<>();
        QFilter[] filters = {new QFilter("msgtype", "=", params.get("msgtype")),
            new QFilter("uniqueid", "in", (Collection<?>) params.get("uniqueid"))};
        try (DataSet ds = QueryServiceHelper.queryDataSet("MpdmAgBizDataRecordService", "mpdm_ag_bizdata",
                "uniqueid, bizdata_tag", filters, "id")) {
            for (Row row : ds) {
                String tag = row.getString("bizdata_tag");
                if (tag != null) {
                    result.merge(row.getLong("uniqueid"), tag, (a, b) -> a + "###" + b);
                }
            }
        }
        return result;
    }
}
