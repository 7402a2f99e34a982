/*
 * Pushes an ITEM_REMOVED_EVENT response with the key, the removal reason and a flag value. When a
 * value is present, the item's bytes are added too.
 */
package Quavora.NCache.SocketServer.EventTask;

import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Caching.UserBinaryObject;
import Quavora.NCache.Common.BitSet;
import Quavora.NCache.SocketServer.ConnectionManager;

import com.quavora.ncache.common.protobuf.ItemRemovedEventResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.google.protobuf.ByteString;

public final class ItemRemovedEvent implements IEventTask {

    private final String _key;
    private final String _cacheId;
    private final ItemRemoveReason _reason;
    private final UserBinaryObject _value;
    private final String _clientId;
    private final BitSet _flag;

    public ItemRemovedEvent(String key, String cacheId, ItemRemoveReason reason, UserBinaryObject value, String clientId, BitSet flag) {
        _key = key;
        _cacheId = cacheId;
        _reason = reason;
        _value = value;
        _clientId = clientId;
        _flag = flag;
    }

    @Override
    public void Process() {
        // The reason is sent as its enum ordinal, so reordering ItemRemoveReason changes the
        // numbers clients receive. A null flag is sent as 0.
        ItemRemovedEventResponseProtocol.ItemRemovedEventResponse.Builder event = ItemRemovedEventResponseProtocol.ItemRemovedEventResponse.newBuilder()
                .setKey(_key).setItemRemoveReason(_reason.ordinal()).setFlag(_flag == null ? 0 : _flag.getData());
        // The value is a repeated field. It gets one entry holding the full object bytes, or none
        // when no value was given.
        if (_value != null) {
            event.addValue(ByteString.copyFrom(_value.GetFullObject()));
        }
        ConnectionManager.SendToClient(_clientId, ResponseProtocol.Response.newBuilder().setItemRemovedEvent(event)
                .setResponseType(ResponseProtocol.Response.Type.ITEM_REMOVED_EVENT).build());
    }
}
