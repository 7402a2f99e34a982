/*
 * Contract for announcing this node's presence, flagged active or inactive.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

import com.quavora.jvcache.runtime.exceptions.OperationFailedException;

public interface IPresenceAnnouncement {
    boolean AnnouncePresence(boolean inactive) throws OperationFailedException;
}
