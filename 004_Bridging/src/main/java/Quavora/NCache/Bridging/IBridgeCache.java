/*
 * Contract for a remote cache endpoint: setup through initialize, batched replication of
 * operations returning a result map, clearing, a heartbeat call, a unique ID, switching active or
 * passive, and an event for stopping.
 */
package Quavora.NCache.Bridging;

import Quavora.NCache.Common.DataStructures.BridgeOperation;
import Quavora.NCache.Common.Event.NEvent;
import Quavora.NCache.Common.IDisposable;

import com.quavora.jvcache.runtime.exceptions.ConnectionException;
import com.quavora.jvcache.runtime.exceptions.OperationFailedException;

import java.util.HashMap;

public interface IBridgeCache extends IDisposable {

    void initialize() throws Exception;

    HashMap Replicate(BridgeOperation[] op, boolean isStateTransfer) throws ConnectionException, OperationFailedException, Exception;

    void Clear() throws Exception;

    Object HeartBeat() throws Exception;

    String getUniqueID();
    void MakeTargetCacheActivePassive(boolean isActive) throws Exception;
    NEvent getTargetCacheStoppedEvent();

}
