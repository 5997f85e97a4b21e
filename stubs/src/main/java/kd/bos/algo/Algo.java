/*
 * Stand-in for the platform's DataSet engine entry: builders, contexts and the cache of
 * DataSets that services hand to each other by id.
 */
package kd.bos.algo;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Algo {

    private static final Map<String, CachedDataSet> CACHE = new ConcurrentHashMap<>();

    private Algo() {
    }

    /** The engine for a named computation; the name is not used here. */
    public static Algo create(String algoKey) {
        return new Algo();
    }

    public static AlgoContext newContext() {
        return new AlgoContext();
    }

    /** The cached DataSet with this id; null when there is none. */
    public static CachedDataSet getCacheDataSet(String cacheId) {
        return CACHE.get(cacheId);
    }

    /** Keeps a DataSet in the cache under a new id. */
    static CachedDataSet putCache(DataSet dataSet) {
        CachedDataSet cached = new CachedDataSet(UUID.randomUUID().toString(), dataSet);
        CACHE.put(cached.getCacheId(), cached);
        return cached;
    }

    public DataSetBuilder createDataSetBuilder(RowMeta rowMeta) {
        return new DataSetBuilder(rowMeta);
    }
}
