/*
 * Adds membership handling to cluster message handling: nodes are authenticated by identity, joins
 * and departures are reported with boolean results, and a hook runs after membership changes.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

import Quavora.NCache.Common.Net.Address;

import java.net.UnknownHostException;

public interface IClusterParticipant extends IClusterEventSink {
    boolean AuthenticateNode(Address node, NodeIdentity identity);

    boolean OnMemberJoined(Address address, NodeIdentity id) throws UnknownHostException;

    boolean OnMemberLeft(Address address, NodeIdentity id);

    void OnAfterMembershipChange() throws InterruptedException;

    boolean IsInStateTransfer();
}
