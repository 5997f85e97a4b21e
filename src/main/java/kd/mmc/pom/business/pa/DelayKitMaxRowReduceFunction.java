/*
 * Group reducer for the kd.bos algo engine that keeps one row per group. It scans the group once,
 * holds the best row seen so far, and emits a copy of it using the unchanged input row layout. A
 * row replaces the current best only when it is strictly later by startdate or, on equal dates,
 * strictly higher in priority. This means the first of several equal rows wins, and null values
 * rank lowest.
 */
package kd.mmc.pom.business.pa;

import java.util.Date;

import kd.bos.algo.Collector;
import kd.bos.algo.GroupReduceFunction;
import kd.bos.algo.RowMeta;
import kd.bos.algo.RowX;

/**
 * 齐套分析按分录取一行：最近一次齐套运算（startdate 最大），相同时取优先级高者，再相同取先出现者
 */
public class DelayKitMaxRowReduceFunction extends GroupReduceFunction {

    private static final long serialVersionUID = 1L;

    private final RowMeta srcMeta;
    private final int startDateIndex;
    private final int priorityIndex;

    public DelayKitMaxRowReduceFunction(RowMeta srcMeta) {
        this.srcMeta = srcMeta;
        this.startDateIndex = srcMeta.getFieldIndex("startdate");
        this.priorityIndex = srcMeta.getFieldIndex("priority");
    }

    @Override
    public RowMeta getResultRowMeta() {
        return srcMeta;
    }

    @Override
    public void reduce(Iterable<RowX> values, Collector collector) {
        RowX best = null;
        for (RowX row : values) {
            if (best == null || isLater(row, best)) {
                best = row;
            }
        }
        if (best != null) {
            collector.collect(best.copy());
        }
    }

    private boolean isLater(RowX row, RowX best) {
        int c = compare((Date) row.get(startDateIndex), (Date) best.get(startDateIndex));
        if (c == 0) {
            Object p = row.get(priorityIndex);
            Object q = best.get(priorityIndex);
            // Priority may arrive as any Number subtype, so both sides are widened to long before
            // comparing. For example, Integer 2 against Long 5 gives -1, and the current best is
            // kept.
            c = compare(p == null ? null : ((Number) p).longValue(), q == null ? null : ((Number) q).longValue());
        }
        return c > 0;
    }

    /** 空值最小 */
    private static <T extends Comparable<T>> int compare(T a, T b) {
        if (a == null || b == null) {
            // Null ranks below any value: (null, x) gives -1, (x, null) gives 1, and two nulls tie
            // at 0.
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a.compareTo(b);
    }
}
