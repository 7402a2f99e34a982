package Quavora.NCache.Caching.Statistics;

/**
 * Statistics of a cache.
 */
public class CacheStatistics {
}
