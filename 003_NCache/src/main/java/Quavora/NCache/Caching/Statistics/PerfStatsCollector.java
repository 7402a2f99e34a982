package Quavora.NCache.Caching.Statistics;

/**
 * The performance counters of a cache. The bridge replicator keeps a field of this type and
 * counts nothing in it.
 */
public class PerfStatsCollector {
}
