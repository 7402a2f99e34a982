package Quavora.NCache.Caching.Statistics;

/**
 * Statistics of one cluster node.
 */
public class NodeInfo {
}
