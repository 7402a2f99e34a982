package Quavora.NCache.Caching.Statistics;

/**
 * Statistics of a clustered cache.
 */
public class ClusterCacheStatistics {
}
