/*
 * Stand-in for the platform's query service: runs an ORM query on the embedded database.
 */
package kd.bos.servicehelper;

import kd.bos.algo.DataSet;
import kd.bos.orm.QueryBuilder;
import kd.bos.orm.query.QFilter;

public final class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
                                       String orderBys) {
        return new QueryBuilder(entityName).query(selectFields, filters, orderBys);
    }
}
