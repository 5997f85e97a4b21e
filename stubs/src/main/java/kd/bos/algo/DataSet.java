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

    public JoinDataSet leftJoin(DataSet other) {
        return new JoinDataSet(this, other, true);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(this, other, false);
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
