/*
 * Stand-in for the platform's raw SQL access: runs the given SQL on the embedded database.
 */
package kd.bos.db;

import java.util.Arrays;
import java.util.List;

import kd.bos.algo.DataSet;

public final class DB {

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return Database.query(sql, List.of(), null);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Database.query(sql, Arrays.asList(params), null);
    }

    /** Runs a statement with bound parameters; true when it ran. */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Database.update(sql, Arrays.asList(params));
        return true;
    }
}
