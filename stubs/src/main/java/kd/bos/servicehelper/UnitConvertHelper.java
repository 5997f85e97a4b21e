/*
 * Stand-in for the platform's unit conversion: converts a quantity between two units by their
 * conversion rates to the base unit (t_bd_measureunits.fconvrate); the same unit, or a unit
 * without a rate, leaves the quantity as it is.
 */
package kd.bos.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.db.Database;

public final class UnitConvertHelper {

    private UnitConvertHelper() {
    }

    public static BigDecimal calculateNewQty(BigDecimal qty, Long srcUnitId, Long destUnitId, Long materialId,
                                             StringBuilder errInfo) {
        if (qty == null || srcUnitId == null || destUnitId == null || srcUnitId.equals(destUnitId)) {
            return qty;
        }
        BigDecimal src = rate(srcUnitId);
        BigDecimal dest = rate(destUnitId);
        if (src == null || dest == null || dest.signum() == 0) {
            errInfo.append("no conversion rate between units ").append(srcUnitId).append(" and ").append(destUnitId);
            return qty;
        }
        return qty.multiply(src).divide(dest, 10, RoundingMode.HALF_UP);
    }

    private static BigDecimal rate(Long unitId) {
        Iterator<Row> it = Database.query("SELECT fconvrate FROM t_bd_measureunits WHERE fid = ?", List.of(unitId), null)
                .iterator();
        return it.hasNext() ? it.next().getBigDecimal("fconvrate") : null;
    }
}
