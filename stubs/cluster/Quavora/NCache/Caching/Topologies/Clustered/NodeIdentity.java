// Part of the stand-in cluster layer (see ClusterCacheBase): who a joining node says it is.
package Quavora.NCache.Caching.Topologies.Clustered;

public class NodeIdentity {
}
