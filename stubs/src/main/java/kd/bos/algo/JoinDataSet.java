/*
 * Stand-in for the platform's join builder: leftJoin(...).on(left, right).select(left[],
 * right[]).finish() gives one row per matching pair, and a row with null right fields where
 * nothing matches. Keys match by equal values (numbers by value); a null key matches
 * nothing.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right) {
        this.left = left;
        this.right = right;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    public DataSet finish() {
        RowMeta lm = left.getRowMeta();
        RowMeta rm = right.getRowMeta();
        Field[] fields = new Field[leftFields.length + rightFields.length];
        int[] lIdx = new int[leftFields.length];
        int[] rIdx = new int[rightFields.length];
        for (int i = 0; i < leftFields.length; i++) {
            lIdx[i] = lm.getFieldIndex(leftFields[i]);
            fields[i] = new Field(leftFields[i], lm.getFields()[lIdx[i]].getDataType());
        }
        for (int i = 0; i < rightFields.length; i++) {
            rIdx[i] = rm.getFieldIndex(rightFields[i]);
            fields[leftFields.length + i] = new Field(rightFields[i], rm.getFields()[rIdx[i]].getDataType());
        }
        Map<List<Object>, List<Object[]>> index = new HashMap<>();
        for (Object[] r : right.rows()) {
            List<Object> k = key(r, rm, 1);
            if (!k.contains(null)) {
                index.computeIfAbsent(k, x -> new ArrayList<>()).add(r);
            }
        }
        List<Object[]> out = new ArrayList<>();
        for (Object[] l : left.rows()) {
            List<Object[]> matches = index.getOrDefault(key(l, lm, 0), List.of());
            if (matches.isEmpty()) {
                matches = new ArrayList<>();
                matches.add(null);
            }
            for (Object[] r : matches) {
                Object[] row = new Object[fields.length];
                for (int i = 0; i < lIdx.length; i++) {
                    row[i] = l[lIdx[i]];
                }
                for (int i = 0; i < rIdx.length; i++) {
                    row[lIdx.length + i] = r == null ? null : r[rIdx[i]];
                }
                out.add(row);
            }
        }
        return new DataSet(new RowMeta(fields), out);
    }

    private List<Object> key(Object[] row, RowMeta meta, int side) {
        List<Object> key = new ArrayList<>();
        for (String[] k : keys) {
            Object v = row[meta.getFieldIndex(k[side])];
            if (v instanceof Number && !(v instanceof BigDecimal)) {
                v = ((Number) v).longValue();
            } else if (v instanceof BigDecimal) {
                v = ((BigDecimal) v).stripTrailingZeros();
            }
            key.add(v);
        }
        return key;
    }
}
