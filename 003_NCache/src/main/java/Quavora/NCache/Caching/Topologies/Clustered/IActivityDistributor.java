/*
 * Contract for picking one node from cluster statistics, given caller-supplied data.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

import Quavora.NCache.Caching.Statistics.ClusterCacheStatistics;
import Quavora.NCache.Caching.Statistics.NodeInfo;

public interface IActivityDistributor {
   NodeInfo SelectNode(ClusterCacheStatistics clusterStats, Object data);
}
