/*
 * Pushes an empty BRIDGE_ON_CLEAR_OPERATION_ENQUEUED_EVENT response to one client, looked up by
 * its id when Process runs.
 */
package Quavora.NCache.SocketServer.EventTask;

import Quavora.NCache.SocketServer.ConnectionManager;

import com.quavora.ncache.common.protobuf.BridgeOnClearOperationEnqueuedEventResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

/**
 * A bridge event for a source cache connected to the bridge.
 */
public final class BridgeOnClearOperationEnqueuedEvent implements IEventTask {

    private final String _clientId;

    public BridgeOnClearOperationEnqueuedEvent(String clientId) {
        _clientId = clientId;
    }

    @Override
    public void Process() {
        // The event body carries no fields, so the response type alone tells the client what
        // happened. A client that is no longer connected gets nothing.
        ConnectionManager.SendToClient(_clientId, ResponseProtocol.Response.newBuilder()
                .setBridgeOnClearOperationEnqueuedEvent(BridgeOnClearOperationEnqueuedEventResponseProtocol.BridgeOnClearOperationEnqueuedEventResponse.newBuilder())
                .setResponseType(ResponseProtocol.Response.Type.BRIDGE_ON_CLEAR_OPERATION_ENQUEUED_EVENT).build());
    }
}
