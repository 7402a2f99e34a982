/*
 * Pushes an empty START_STATE_TRANSFER_EVENT response to one client.
 */
package Quavora.NCache.SocketServer.EventTask;

import Quavora.NCache.SocketServer.ConnectionManager;

import com.quavora.ncache.common.protobuf.StartStateTransferEventResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

/**
 * A bridge event for a source cache connected to the bridge.
 */
public final class StartStateTransferEvent implements IEventTask {

    private final String _clientId;

    public StartStateTransferEvent(String clientId) {
        _clientId = clientId;
    }

    @Override
    public void Process() {
        // The body has no fields, so the response type is the whole message. The client id is
        // resolved only at send time.
        ConnectionManager.SendToClient(_clientId, ResponseProtocol.Response.newBuilder()
                .setStartStateTransferEvent(StartStateTransferEventResponseProtocol.StartStateTransferEventResponse.newBuilder())
                .setResponseType(ResponseProtocol.Response.Type.START_STATE_TRANSFER_EVENT).build());
    }
}
