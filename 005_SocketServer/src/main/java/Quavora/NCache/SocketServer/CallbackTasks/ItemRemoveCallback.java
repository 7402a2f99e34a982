/*
 * A callback task that sends a client an ITEM_REMOVED_CALLBACK response. The response carries the
 * key, the callback id, the removal reason's ordinal, the flag bits and, when there is one, the
 * removed item's bytes.
 */
package Quavora.NCache.SocketServer.CallbackTasks;

import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Caching.UserBinaryObject;
import Quavora.NCache.Common.BitSet;
import Quavora.NCache.SocketServer.ConnectionManager;

import com.quavora.ncache.common.protobuf.ItemRemoveCallbackResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.google.protobuf.ByteString;

/**
 * Tells a client that an item it registered a removal callback on was removed.
 */
public final class ItemRemoveCallback implements ICallbackTask {

    private final short _id;
    private final String _key;
    private final Object _value;
    private final ItemRemoveReason _reason;
    private final String _clientId;
    private final BitSet _flag;

    public ItemRemoveCallback(short id, String key, Object value, ItemRemoveReason reason, String clientId, BitSet flag) {
        _id = id;
        _key = key;
        _value = value;
        _reason = reason;
        _clientId = clientId;
        _flag = flag;
    }

    @Override
    public void Process() {
        // A null flag is sent as 0, and the reason goes out as its enum ordinal, so reordering
        // ItemRemoveReason changes the values clients see.
        ItemRemoveCallbackResponseProtocol.ItemRemoveCallbackResponse.Builder callback = ItemRemoveCallbackResponseProtocol.ItemRemoveCallbackResponse.newBuilder()
                .setKey(_key).setCallbackId(_id).setItemRemoveReason(_reason.ordinal()).setFlag(_flag == null ? 0 : _flag.getData());
        // Only a UserBinaryObject value is attached; for any other value, null included, the
        // response has no value entry.
        if (_value instanceof UserBinaryObject) {
            callback.addValue(ByteString.copyFrom(((UserBinaryObject) _value).GetFullObject()));
        }
        ConnectionManager.SendToClient(_clientId, ResponseProtocol.Response.newBuilder().setItemRemovedCallback(callback)
                .setResponseType(ResponseProtocol.Response.Type.ITEM_REMOVED_CALLBACK).build());
    }
}
