/*
 * Pushes a CUSTOM_EVENT response that carries a notification id and a value, both as raw bytes.
 */
package Quavora.NCache.SocketServer.EventTask;

import Quavora.NCache.SocketServer.ConnectionManager;

import com.quavora.ncache.common.protobuf.CustomEventResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.google.protobuf.ByteString;

public final class CustomEvent implements IEventTask {

    private final String _cacheId;
    private final byte[] _notifId;
    private final byte[] _value;
    private final String _clientId;

    public CustomEvent(String cacheId, byte[] notifId, byte[] value, String clientId) {
        _cacheId = cacheId;
        _notifId = notifId;
        _value = value;
        _clientId = clientId;
    }

    @Override
    public void Process() {
        // The arrays are copied into ByteStrings only here. Any change made to them after
        // construction, but before this runs, is what gets sent.
        ConnectionManager.SendToClient(_clientId, ResponseProtocol.Response.newBuilder()
                .setCustomEvent(CustomEventResponseProtocol.CustomEventResponse.newBuilder().setNotifId(ByteString.copyFrom(_notifId)).setValue(ByteString.copyFrom(_value)))
                .setResponseType(ResponseProtocol.Response.Type.CUSTOM_EVENT).build());
    }
}
