/*
 * Contract for reading and replacing a map of CacheNode entries, and for adding, removing and
 * looking up a node's group id by address and primary flag.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

import Quavora.NCache.Common.Mirroring.CacheNode;
import Quavora.NCache.Common.Net.Address;

public interface IMirrorManagementMember {

    void UpdateMirrorMap(CacheNode[] map);

    CacheNode[] GetMirrorMap();

    String GetGroupId(Address address, boolean isPrimary);

    String AddNode(Address address, boolean isPrimary);

    String RemoveNode(Address address, boolean isPrimary);
}
