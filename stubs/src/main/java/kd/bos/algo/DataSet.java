/*
 * Stand-in for the platform's DataSet: rows held in memory, read once forward by iteration.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterable<Row>, AutoCloseable {

    private final RowMeta meta;
    private final List<Object[]> rows;
    private Iterator<Row> cursor;

    public DataSet(RowMeta meta, List<Object[]> rows) {
        this.meta = meta;
        this.rows = rows;
    }

    public RowMeta getRowMeta() {
        return meta;
    }

    @Override
    public Iterator<Row> iterator() {
        Iterator<Object[]> it = rows.iterator();
        return new Iterator<Row>() {
            @Override
            public boolean hasNext() {
                return it.hasNext();
            }

            @Override
            public Row next() {
                return new Row(meta, it.next());
            }
        };
    }

    /** Whether the cursor has another row (the DataSet read as an iterator). */
    public boolean hasNext() {
        if (cursor == null) {
            cursor = iterator();
        }
        return cursor.hasNext();
    }

    /** The next row of the cursor. */
    public Row next() {
        hasNext();
        return cursor.next();
    }

    /** The rows' values; the engine's own operations work on them. */
    List<Object[]> rows() {
        return rows;
    }

    public GroupbyDataSet groupBy(String[] keys) {
        return new GroupbyDataSet(this, keys);
    }

    /** The rows sorted ascending by the fields in turn (nulls first); equal rows keep their order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public DataSet orderBy(String[] fields) {
        List<Object[]> sorted = new ArrayList<>(rows);
        sorted.sort((a, b) -> {
            for (String f : fields) {
                int i = meta.getFieldIndex(f);
                Comparable x = (Comparable) a[i];
                Comparable y = (Comparable) b[i];
                int c = x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y));
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
        return new DataSet(meta, sorted);
    }

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other);
    }

    /** Keeps the rows in the engine's cache; the id reads them back through Algo.getCacheDataSet. */
    public CachedDataSet cache() {
        return Algo.putCache(copy());
    }

    public DataSet copy() {
        return new DataSet(meta, new ArrayList<>(rows));
    }

    @Override
    public void close() {
        // nothing to release: the rows are in memory
    }
}
