/*
 * Stand-in for the platform's raw SQL access: runs the given SQL on the embedded database.
 */
package kd.bos.db;

import java.util.List;

import kd.bos.algo.DataSet;

public final class DB {

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return Database.query(sql, List.of(), null);
    }
}
