/*
 * Stand-in for the platform's group-reduce function: given all rows of one group, it emits rows
 * of the layout getResultRowMeta() declares.
 */
package kd.bos.algo;

import java.io.Serializable;

public abstract class GroupReduceFunction implements Serializable {

    private static final long serialVersionUID = 1L;

    public abstract RowMeta getResultRowMeta();

    public abstract void reduce(Iterable<RowX> values, Collector collector);
}
