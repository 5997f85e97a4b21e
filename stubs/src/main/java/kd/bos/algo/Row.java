/*
 * Stand-in for the platform's DataSet row. Getters convert between number types and look names
 * up without regard to case.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;

public class Row {

    private final RowMeta meta;
    private final Object[] values;

    public Row(RowMeta meta, Object[] values) {
        this.meta = meta;
        this.values = values;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String name) {
        return values[meta.getFieldIndex(name)];
    }

    public Long getLong(int index) {
        return toLong(values[index]);
    }

    public Long getLong(String name) {
        return toLong(get(name));
    }

    public Integer getInteger(String name) {
        Long v = toLong(get(name));
        return v == null ? null : v.intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object v = get(name);
        if (v == null || v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        return new BigDecimal(v.toString().trim());
    }

    public String getString(String name) {
        Object v = get(name);
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v == null ? null : v.toString();
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public Boolean getBoolean(String name) {
        Object v = get(name);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    /** The values of this row, in field order. */
    public Object[] values() {
        return values.clone();
    }

    private static Long toLong(Object v) {
        if (v == null || v instanceof Long) {
            return (Long) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : Long.valueOf(s);
    }
}
