/*
 * Pushes an empty BRIDGE_STOPPED_EVENT response to the client with the stored id.
 */
package Quavora.NCache.SocketServer.EventTask;

import Quavora.NCache.SocketServer.ConnectionManager;

import com.quavora.ncache.common.protobuf.BridgeStoppedEventResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

/**
 * A bridge event for a source cache connected to the bridge.
 */
public final class BridgeStoppedEvent implements IEventTask {

    private final String _clientId;

    public BridgeStoppedEvent(String clientId) {
        _clientId = clientId;
    }

    @Override
    public void Process() {
        // The client is looked up only when this runs, so a client that disconnected after the
        // task was queued is skipped.
        ConnectionManager.SendToClient(_clientId, ResponseProtocol.Response.newBuilder()
                .setBridgeStoppedEvent(BridgeStoppedEventResponseProtocol.BridgeStoppedEventResponse.newBuilder())
                .setResponseType(ResponseProtocol.Response.Type.BRIDGE_STOPPED_EVENT).build());
    }
}
