/*
 * Stand-in for the platform's business-data service: loads entity rows as DynamicObjects.
 */
package kd.bos.servicehelper;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.QueryBuilder;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    /**
     * The row with the given id, with every field; a reference field holds the referenced row
     * as a DynamicObject. Null when there is no such row.
     */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return QueryBuilder.loadById(entityName, pk);
    }

    /** A new, empty data object of the entity (SaveServiceHelper.save stores it). */
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(entityName);
    }

    /** The first row that matches the filters, with the selected properties; null when none. */
    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        try (DataSet ds = new QueryBuilder(entityName).query(selectProperties, filters, "id")) {
            Iterator<Row> it = ds.iterator();
            if (!it.hasNext()) {
                return null;
            }
            Row row = it.next();
            DynamicObject obj = new DynamicObject(entityName);
            String[] names = ds.getRowMeta().getFieldNames();
            for (int i = 0; i < names.length; i++) {
                obj.set(names[i], row.get(i));
            }
            return obj;
        }
    }
}
