/*
 * Stand-in for the platform's ORM query engine: turns an entity, a select list ("a, b.c AS x"),
 * filters and an order-by into one SQL select with left joins, values bound as parameters.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Database;
import kd.bos.orm.query.QFilter;

/**
 * Builds one SQL select per instance: joins and params fill up while the columns are resolved, so
 * they carry over into any later call on the same builder. column() walks a dotted path, and each
 * new prefix gets one LEFT JOIN with the next alias (t1, t2, …). A first segment that names an
 * entry joins that entry on fid; any other segment must be a reference from orm.properties and
 * joins its target on fentryid or fid. For example, a.b with a as a reference gives "LEFT JOIN
 * target t1 ON t1.fid = t0.fa" and the column t1.fb. A field missing from a table is read from its
 * extension table, aliased with the suffix "_e". The non-null filters are joined by AND. An empty
 * "in" becomes 1 = 0, "=" null becomes IS NULL, and a string compared with a numeric column
 * becomes a Long or BigDecimal. loadById turns fid into id, drops the leading f of every other
 * column and loads references to whole entities recursively.
 */
public class QueryBuilder {

    /** A place fields are read from: a table alias, its table, and the owner name for references. */
    private static final class Scope {
        final String alias;
        final String table;
        final String owner;
        final String key;

        Scope(String alias, String table, String owner, String key) {
            this.alias = alias;
            this.table = table;
            this.owner = owner;
            this.key = key;
        }
    }

    private final String entity;
    private final Scope root;
    private final Map<String, Scope> joined = new LinkedHashMap<>();
    private final List<String> joins = new ArrayList<>();
    private final List<Object> params = new ArrayList<>();

    public QueryBuilder(String entity) {
        this.entity = entity;
        this.root = new Scope("t0", EntityMapping.table(entity), entity, "fid");
    }

    /** Runs the query; the field names are the aliases, else the paths as written. */
    public DataSet query(String selectFields, QFilter[] filters, String orderBys) {
        List<String> names = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        for (String item : splitTopLevel(selectFields)) {
            String[] parts = item.trim().split("(?i)\\s+as\\s+");
            columns.add(column(parts[0].trim()));
            names.add(parts.length > 1 ? parts[1].trim() : parts[0].trim());
        }
        String where = where(filters);
        String order = orderBy(orderBys);
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", columns));
        sql.append(" FROM ").append(root.table).append(' ').append(root.alias);
        joins.forEach(j -> sql.append(' ').append(j));
        sql.append(where).append(order);
        return Database.query(sql.toString(), params, names);
    }

    /** The header row of an entity by id, references loaded as DynamicObjects; null when none. */
    public static DynamicObject loadById(String entity, Object pk) {
        String table = EntityMapping.table(entity);
        Iterator<Row> it = Database.query("SELECT * FROM " + table + " WHERE fid = ?", List.of(pk), null).iterator();
        if (!it.hasNext()) {
            return null;
        }
        Row row = it.next();
        DynamicObject obj = new DynamicObject(entity);
        for (String col : row.getRowMeta().getFieldNames()) {
            String field = "fid".equalsIgnoreCase(col) ? "id" : col.toLowerCase(Locale.ROOT).substring(1);
            Object value = row.get(col);
            String target = EntityMapping.referenceTarget(entity, field);
            if (target != null && !target.contains(".") && value != null) {
                value = loadById(target, value);
            }
            obj.set(field, value);
        }
        return obj;
    }

    private String where(QFilter[] filters) {
        List<String> conds = new ArrayList<>();
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null) {
                    conds.add(condition(f));
                }
            }
        }
        return conds.isEmpty() ? "" : " WHERE " + String.join(" AND ", conds);
    }

    private String condition(QFilter f) {
        String col = column(f.getProperty());
        String cp = f.getCP().trim().toLowerCase(Locale.ROOT);
        String sql;
        if ("in".equals(cp)) {
            List<Object> values = new ArrayList<>();
            Object v = f.getValue();
            if (v instanceof Collection) {
                values.addAll((Collection<?>) v);
            } else if (v instanceof Object[]) {
                values.addAll(List.of((Object[]) v));
            } else if (v != null) {
                values.add(v);
            }
            if (values.isEmpty()) {
                sql = "1 = 0";
            } else {
                StringBuilder in = new StringBuilder(col).append(" IN (");
                for (int i = 0; i < values.size(); i++) {
                    in.append(i == 0 ? "?" : ", ?");
                    params.add(convert(col, values.get(i)));
                }
                sql = in.append(')').toString();
            }
        } else if (f.getValue() == null && "=".equals(cp)) {
            sql = col + " IS NULL";
        } else if ("=".equals(cp) || ">=".equals(cp) || "<=".equals(cp) || ">".equals(cp) || "<".equals(cp)
                || "!=".equals(cp) || "<>".equals(cp)) {
            params.add(convert(col, f.getValue()));
            sql = col + " " + cp + " ?";
        } else {
            throw new IllegalArgumentException("unsupported compare operator " + f.getCP());
        }
        if (f.getAnds().isEmpty()) {
            return sql;
        }
        StringBuilder all = new StringBuilder("(").append(sql);
        for (QFilter and : f.getAnds()) {
            all.append(" AND ").append(condition(and));
        }
        return all.append(')').toString();
    }

    /** A string value compared with a numeric column is converted to a number. */
    private Object convert(String qualifiedColumn, Object value) {
        if (value instanceof String) {
            String[] parts = qualifiedColumn.split("\\.");
            String table = tableOfAlias(parts[0]);
            if (table != null && Database.isNumeric(table, parts[1])) {
                String s = ((String) value).trim();
                try {
                    return s.contains(".") ? new java.math.BigDecimal(s) : Long.valueOf(s);
                } catch (NumberFormatException e) {
                    return value;
                }
            }
        }
        return value;
    }

    private String tableOfAlias(String alias) {
        if (root.alias.equals(alias)) {
            return root.table;
        }
        for (Scope s : joined.values()) {
            if (s.alias.equals(alias)) {
                return s.table;
            }
        }
        return null;
    }

    private String orderBy(String orderBys) {
        if (orderBys == null || orderBys.trim().isEmpty()) {
            return "";
        }
        List<String> items = new ArrayList<>();
        for (String item : orderBys.split(",")) {
            String[] parts = item.trim().split("\\s+");
            String dir = parts.length > 1 ? " " + parts[1].toUpperCase(Locale.ROOT) : "";
            items.add(column(parts[0]) + dir);
        }
        return " ORDER BY " + String.join(", ", items);
    }

    /** The qualified column of a property path, joining what the path passes through. */
    private String column(String path) {
        String[] segs = path.trim().split("\\.");
        Scope scope = root;
        StringBuilder prefix = new StringBuilder();
        for (int i = 0; i < segs.length - 1; i++) {
            String seg = segs[i];
            prefix.append(seg).append('.');
            String key = prefix.toString();
            Scope next = joined.get(key);
            if (next == null) {
                next = join(scope, seg, key);
                joined.put(key, next);
            }
            scope = next;
        }
        return fieldColumn(scope, segs[segs.length - 1]);
    }

    private Scope join(Scope from, String seg, String key) {
        String alias = "t" + (joined.size() + 1);
        String entryTable = from == root ? EntityMapping.entryTable(entity, seg) : null;
        if (entryTable != null) {
            joins.add("LEFT JOIN " + entryTable + " " + alias + " ON " + alias + ".fid = " + from.alias + ".fid");
            return new Scope(alias, entryTable, entity + "." + seg, "fentryid");
        }
        String target = EntityMapping.referenceTarget(from.owner, seg);
        if (target == null) {
            throw new IllegalArgumentException("unknown property " + key + " on " + from.owner);
        }
        String[] t = target.split("\\.");
        String table = t.length > 1 ? EntityMapping.entryTable(t[0], t[1]) : EntityMapping.table(t[0]);
        String targetKey = t.length > 1 ? "fentryid" : "fid";
        joins.add("LEFT JOIN " + table + " " + alias + " ON " + alias + "." + targetKey + " = "
                + fieldColumn(from, seg));
        return new Scope(alias, table, target, targetKey);
    }

    private String fieldColumn(Scope scope, String field) {
        if ("id".equals(field)) {
            return scope.alias + "." + scope.key;
        }
        String col = EntityMapping.column(field).toLowerCase(Locale.ROOT);
        if (!EntityMapping.hasColumn(scope.table, col)) {
            String ext = EntityMapping.extensionTable(scope.table);
            if (ext != null && EntityMapping.hasColumn(ext, col)) {
                String key = scope.alias + "_e";
                if (!joined.containsKey(key)) {
                    joins.add("LEFT JOIN " + ext + " " + key + " ON " + key + "." + scope.key + " = " + scope.alias + "." + scope.key);
                    joined.put(key, new Scope(key, ext, scope.owner, scope.key));
                }
                return key + "." + col;
            }
            throw new IllegalArgumentException("unknown field " + field + " of " + scope.owner + " (" + scope.table + ")");
        }
        return scope.alias + "." + col;
    }

    private static List<String> splitTopLevel(String s) {
        List<String> items = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char c : s.toCharArray()) {
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            }
            if (c == ',' && depth == 0) {
                items.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.toString().trim().length() > 0) {
            items.add(cur.toString());
        }
        return items;
    }
}
