/*
 * Pushes an ITEM_UPDATED_EVENT response that carries only the updated item's key.
 */
package Quavora.NCache.SocketServer.EventTask;

import Quavora.NCache.SocketServer.ConnectionManager;

import com.quavora.ncache.common.protobuf.ItemUpdatedEventResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

public final class ItemUpdatedEvent implements IEventTask {

    private final String _key;
    private final String _cacheId;
    private final String _clientId;

    public ItemUpdatedEvent(String key, String cacheId, String clientId) {
        _key = key;
        _cacheId = cacheId;
        _clientId = clientId;
    }

    @Override
    public void Process() {
        // Only the key goes in the body. The recipient is resolved by client id at send time, and
        // a missing client is skipped.
        ConnectionManager.SendToClient(_clientId, ResponseProtocol.Response.newBuilder()
                .setItemUpdatedEvent(ItemUpdatedEventResponseProtocol.ItemUpdatedEventResponse.newBuilder().setKey(_key))
                .setResponseType(ResponseProtocol.Response.Type.ITEM_UPDATED_EVENT).build());
    }
}
