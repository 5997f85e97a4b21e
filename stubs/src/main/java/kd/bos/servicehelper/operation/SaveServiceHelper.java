/*
 * Stand-in for the platform's save service: inserts new data objects into their entity's table
 * (field p into column fp) and gives each a generated id.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Database;
import kd.bos.orm.EntityMapping;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            DynamicObject obj = objects[i];
            if (obj.get("id") == null) {
                obj.set("id", Database.nextId());
            }
            List<String> columns = new ArrayList<>();
            List<Object> values = new ArrayList<>();
            for (Map.Entry<String, Object> e : obj.getValues().entrySet()) {
                columns.add("id".equals(e.getKey()) ? "fid" : EntityMapping.column(e.getKey()));
                values.add(e.getValue());
            }
            Database.update("INSERT INTO " + EntityMapping.table(obj.getEntityName()) + " (" + String.join(", ", columns)
                    + ") VALUES (" + "?, ".repeat(columns.size() - 1) + "?)", values);
            ids[i] = obj.get("id");
        }
        return ids;
    }
}
