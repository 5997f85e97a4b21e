/*
 * Stand-in for the platform's grouped DataSet: groups by key fields in first-seen order, then
 * either aggregates (sum, max, maxP, finish) or hands each group to a reduce function.
 * Aggregates ignore nulls; maxP(orderField, valueField) takes valueField from the row with the
 * largest orderField (the first such row on ties).
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GroupbyDataSet {

    /** One aggregate: kind (sum, max, maxP), source field, output name. */
    private static final class Agg {
        final String kind;
        final String field;
        final String name;

        Agg(String kind, String field, String name) {
            this.kind = kind;
            this.field = field;
            this.name = name;
        }
    }

    private final DataSet source;
    private final String[] keys;
    private final List<Agg> aggs = new ArrayList<>();

    GroupbyDataSet(DataSet source, String[] keys) {
        this.source = source;
        this.keys = keys;
    }

    public GroupbyDataSet sum(String field) {
        return sum(field, field);
    }

    public GroupbyDataSet sum(String field, String alias) {
        aggs.add(new Agg("sum", field, alias));
        return this;
    }

    public GroupbyDataSet max(String field, String alias) {
        aggs.add(new Agg("max", field, alias));
        return this;
    }

    public GroupbyDataSet maxP(String orderField, String valueField) {
        aggs.add(new Agg("maxP", orderField, valueField));
        return this;
    }

    public DataSet finish() {
        RowMeta meta = source.getRowMeta();
        Field[] fields = new Field[keys.length + aggs.size()];
        for (int i = 0; i < keys.length; i++) {
            fields[i] = meta.getFields()[meta.getFieldIndex(keys[i])];
        }
        for (int i = 0; i < aggs.size(); i++) {
            Agg a = aggs.get(i);
            String typed = "maxP".equals(a.kind) ? a.name : a.field;
            fields[keys.length + i] = new Field(a.name, meta.getFields()[meta.getFieldIndex(typed)].getDataType());
        }
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            Object[] row = new Object[fields.length];
            for (int i = 0; i < keys.length; i++) {
                row[i] = group.get(0)[meta.getFieldIndex(keys[i])];
            }
            for (int i = 0; i < aggs.size(); i++) {
                row[keys.length + i] = aggregate(aggs.get(i), group, meta);
            }
            out.add(row);
        }
        return new DataSet(new RowMeta(fields), out);
    }

    public DataSet reduceGroup(GroupReduceFunction function) {
        List<Object[]> out = new ArrayList<>();
        for (List<Object[]> group : groups().values()) {
            List<RowX> rows = new ArrayList<>();
            for (Object[] r : group) {
                rows.add(new RowX(r.clone()));
            }
            function.reduce(rows, row -> out.add(row.values().clone()));
        }
        return new DataSet(function.getResultRowMeta(), out);
    }

    private Map<List<Object>, List<Object[]>> groups() {
        RowMeta meta = source.getRowMeta();
        Map<List<Object>, List<Object[]>> groups = new LinkedHashMap<>();
        for (Object[] r : source.rows()) {
            List<Object> key = new ArrayList<>();
            for (String k : keys) {
                key.add(r[meta.getFieldIndex(k)]);
            }
            groups.computeIfAbsent(key, x -> new ArrayList<>()).add(r);
        }
        return groups;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object aggregate(Agg a, List<Object[]> group, RowMeta meta) {
        int src = meta.getFieldIndex(a.field);
        if ("sum".equals(a.kind)) {
            BigDecimal sum = null;
            for (Object[] r : group) {
                if (r[src] != null) {
                    BigDecimal v = r[src] instanceof BigDecimal ? (BigDecimal) r[src] : new BigDecimal(r[src].toString());
                    sum = sum == null ? v : sum.add(v);
                }
            }
            return sum;
        }
        Object[] best = null;
        for (Object[] r : group) {
            if (r[src] != null && (best == null || ((Comparable) r[src]).compareTo(best[src]) > 0)) {
                best = r;
            }
        }
        if (best == null) {
            return null;
        }
        return "max".equals(a.kind) ? best[src] : best[meta.getFieldIndex(a.name)];
    }
}
