/*
 * Implementers learn of a node joining or leaving, each named by its cluster address and its
 * server address, and of a changed bucket distribution.
 */
package Quavora.NCache.Caching.Topologies;

import Quavora.NCache.Common.DataStructures.NewHashmap;
import Quavora.NCache.Common.Net.Address;

/**
 * Receives the membership events of a clustered cache.
 */
public interface IClusterEventsListener {

    void OnMemberJoined(Address clusterAddress, Address serverAddress, boolean reconnect);

    void OnMemberLeft(Address clusterAddress, Address serverAddress);

    void OnHashmapChanged(NewHashmap newHashmap);
}
