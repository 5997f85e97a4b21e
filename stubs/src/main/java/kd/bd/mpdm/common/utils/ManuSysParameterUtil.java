/*
 * Stand-in for the sibling module's system parameters: a value from t_sys_parameter by form and
 * key, else the default given.
 */
package kd.bd.mpdm.common.utils;

import java.util.Iterator;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.db.Database;

public final class ManuSysParameterUtil {

    private ManuSysParameterUtil() {
    }

    public static String getParamCacheVal(String formId, String paramKey, String defaultVal) {
        Iterator<Row> it = Database.query("SELECT fvalue FROM t_sys_parameter WHERE fformid = ? AND fkey = ?",
                List.of(formId, paramKey), null).iterator();
        String value = it.hasNext() ? it.next().getString("fvalue") : null;
        return value == null ? defaultVal : value;
    }
}
