/*
 * Declares the calls the socket server makes on the object that a client's commands run against.
 * Only signatures are given, so all behaviour lies in the implementations.
 */
package Quavora.NCache.SocketServer;

import Quavora.NCache.Caching.SocketServerStats;
import Quavora.NCache.Common.DataStructures.EnumerationPointer;

import com.quavora.jvcache.runtime.exceptions.OperationFailedException;

/**
 * What a client connection is bound to: a cache (NCache) or a bridge (BridgeWrapper).
 */
public interface ICommandExecuter {

    String getID();

    boolean IsCoordinator(String srcCacheID);

    /**
     * Connect and disconnect both take the client id and the cache id, and either may fail with
     * OperationFailedException.
     */
    void OnClientConnected(String clientID, String cacheId) throws OperationFailedException;

    void OnClientDisconnected(String clientID, String cacheId) throws OperationFailedException;

    void UpdateSocketServerStats(SocketServerStats stats);

    void RegisterNotification(NotificationsType type);

    void DisposeEnumerator(EnumerationPointer pointer) throws OperationFailedException;

    void dispose();
}
