/*
 * Stand-in for the platform's DataSet context: the DataSets here live in memory, so closing the
 * context has nothing to release.
 */
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
        // nothing to release
    }
}
