/*
 * Stand-in for the MRP app's kitting (CPS) report service: the shortage result of one
 * calculation log, computed from its requirement and supply rows (t_mrp_cps_result) and handed
 * back as a cached DataSet.
 */
package kd.mmc.mrp.mservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.Database;

public class CPSRptService {

    /**
     * Rows e_billentryid, e_material, e_supplyqty, e_requireqty and e_shortageqty (supply less
     * requirement; negative is a shortage), cached; the result is {shortageCacheId: id}.
     */
    public Map<String, String> queryCPSShortageResult(Long logId, Map<String, Object> params) {
        RowMeta meta = new RowMeta(new Field[]{new Field("e_billentryid", DataType.LongType),
            new Field("e_material", DataType.LongType), new Field("e_supplyqty", DataType.BigDecimalType),
            new Field("e_requireqty", DataType.BigDecimalType), new Field("e_shortageqty", DataType.BigDecimalType)});
        List<Object[]> rows = new ArrayList<>();
        for (Row r : Database.query("SELECT fbillentryid, fmaterial, fsupplyqty, frequireqty FROM t_mrp_cps_result"
                + " WHERE flogid = ? ORDER BY fid", List.of(logId), null)) {
            BigDecimal supply = r.getBigDecimal("fsupplyqty");
            BigDecimal require = r.getBigDecimal("frequireqty");
            rows.add(new Object[]{r.getLong("fbillentryid"), r.getLong("fmaterial"), supply, require, supply.subtract(require)});
        }
        Map<String, String> result = new HashMap<>();
        result.put("shortageCacheId", new DataSet(meta, rows).cache().getCacheId());
        return result;
    }
}
