/*
 * Pushes an empty CACHE_CLEARED_EVENT response to one client.
 */
package Quavora.NCache.SocketServer.EventTask;

import Quavora.NCache.SocketServer.ConnectionManager;

import com.quavora.ncache.common.protobuf.CacheClearedEventResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

public final class CacheClearedEvent implements IEventTask {

    private final String _cacheId;
    private final String _clientId;

    public CacheClearedEvent(String cacheId, String clientId) {
        _cacheId = cacheId;
        _clientId = clientId;
    }

    @Override
    public void Process() {
        // Delivery goes through SendToClient, which writes under the client's lock, so this event
        // cannot split a reply being sent on the same socket.
        ConnectionManager.SendToClient(_clientId, ResponseProtocol.Response.newBuilder()
                .setCacheClearedEvent(CacheClearedEventResponseProtocol.CacheClearedEventResponse.newBuilder())
                .setResponseType(ResponseProtocol.Response.Type.CACHE_CLEARED_EVENT).build());
    }
}
