/*
 * Stand-in for the platform's cached DataSet: a DataSet kept under an id.
 */
package kd.bos.algo;

public class CachedDataSet {

    private final String cacheId;
    private final DataSet dataSet;

    CachedDataSet(String cacheId, DataSet dataSet) {
        this.cacheId = cacheId;
        this.dataSet = dataSet;
    }

    public String getCacheId() {
        return cacheId;
    }

    /** The cached rows as a DataSet of its own. */
    public DataSet toDataSet(Algo algo, boolean autoClose) {
        return dataSet.copy();
    }
}
