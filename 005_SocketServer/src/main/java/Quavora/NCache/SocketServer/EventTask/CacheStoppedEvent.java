/*
 * Pushes one client a CACHE_STOPPED_EVENT response whose body names the cache id given at
 * construction.
 */
package Quavora.NCache.SocketServer.EventTask;

import Quavora.NCache.SocketServer.ConnectionManager;

import com.quavora.ncache.common.protobuf.CacheStoppedEventResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

public final class CacheStoppedEvent implements IEventTask {

    private final String _cacheId;
    private final String _clientId;

    public CacheStoppedEvent(String cacheId, String clientId) {
        _cacheId = cacheId;
        _clientId = clientId;
    }

    @Override
    public void Process() {
        // Unlike the empty-bodied events, this body carries the cache id, so the receiver can tell
        // which cache it concerns.
        ConnectionManager.SendToClient(_clientId, ResponseProtocol.Response.newBuilder()
                .setCacheStoppedEvent(CacheStoppedEventResponseProtocol.CacheStoppedEventResponse.newBuilder().setCacheId(_cacheId))
                .setResponseType(ResponseProtocol.Response.Type.CACHE_STOPPED_EVENT).build());
    }
}
