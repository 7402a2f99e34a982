package Quavora.NCache.Bridging;

public interface RemoveOperations {
    /**
     * Receives the cache key, replicator ID, item version and whether it is a clear operation.
     */
    void invoke(Object cacheKey, int replicatorId, long itemVersion,boolean isClearOperation);
}
