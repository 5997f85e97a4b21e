/*
 * Stand-in for the platform's ORM metadata: how entities, their entries and their reference
 * fields map onto the H2 tables. Entity x_y is table t_x_y with key fid; field p is column fp.
 * The entry tables, the extension tables and the reference targets are read from orm.properties.
 */
package kd.bos.orm;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.db.Database;

public final class EntityMapping {

    private static final Properties PROPS = new Properties();

    static {
        try (InputStream in = EntityMapping.class.getClassLoader().getResourceAsStream("orm.properties")) {
            PROPS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private EntityMapping() {
    }

    /** The header table of an entity. */
    public static String table(String entity) {
        return PROPS.getProperty("table." + entity, "t_" + entity);
    }

    /** The table of an entry of an entity, or null when the entity has no such entry. */
    public static String entryTable(String entity, String entry) {
        return PROPS.getProperty("entry." + entity + "." + entry);
    }

    /** The extension table joined to a table by its key, or null. */
    public static String extensionTable(String table) {
        return PROPS.getProperty("ext." + table);
    }

    /**
     * What a reference field points at: "entity" or "entity.entry"; null when the field is not a
     * reference. The owner is "entity" or "entity.entry".
     */
    public static String referenceTarget(String owner, String field) {
        return PROPS.getProperty("ref." + owner + "." + field);
    }

    /** The column of a field. */
    public static String column(String field) {
        return "f" + field;
    }

    /** Whether a table has a column. */
    public static boolean hasColumn(String table, String column) {
        return Database.columns(table).containsKey(column);
    }
}
