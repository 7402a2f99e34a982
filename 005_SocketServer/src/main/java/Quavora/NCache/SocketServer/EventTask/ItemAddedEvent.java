/*
 * Pushes an ITEM_ADDED_EVENT response that carries only the item's key.
 */
package Quavora.NCache.SocketServer.EventTask;

import Quavora.NCache.SocketServer.ConnectionManager;

import com.quavora.ncache.common.protobuf.ItemAddedEventResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

public final class ItemAddedEvent implements IEventTask {

    private final String _key;
    private final String _cacheId;
    private final String _clientId;

    public ItemAddedEvent(String key, String cacheId, String clientId) {
        _key = key;
        _cacheId = cacheId;
        _clientId = clientId;
    }

    @Override
    public void Process() {
        // The key is the only field set. The client id picks the recipient, and an unknown id
        // means nothing is sent.
        ConnectionManager.SendToClient(_clientId, ResponseProtocol.Response.newBuilder()
                .setItemAddedEvent(ItemAddedEventResponseProtocol.ItemAddedEventResponse.newBuilder().setKey(_key))
                .setResponseType(ResponseProtocol.Response.Type.ITEM_ADDED_EVENT).build());
    }
}
