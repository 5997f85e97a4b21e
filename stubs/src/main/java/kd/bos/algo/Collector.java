/*
 * Stand-in for the platform's collector of the rows a group-reduce function emits.
 */
package kd.bos.algo;

public interface Collector {

    void collect(RowX row);
}
