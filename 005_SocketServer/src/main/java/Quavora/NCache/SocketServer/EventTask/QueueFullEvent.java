/*
 * Pushes an empty QUEUE_FULL_EVENT response to the client with the stored id.
 */
package Quavora.NCache.SocketServer.EventTask;

import Quavora.NCache.SocketServer.ConnectionManager;

import com.quavora.ncache.common.protobuf.QueueFullEventResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

/**
 * A bridge event for a source cache connected to the bridge.
 */
public final class QueueFullEvent implements IEventTask {

    private final String _clientId;

    public QueueFullEvent(String clientId) {
        _clientId = clientId;
    }

    @Override
    public void Process() {
        // The response is sent only if the client is still in the connection table when the
        // consumer runs this task.
        ConnectionManager.SendToClient(_clientId, ResponseProtocol.Response.newBuilder()
                .setQueueFullEvent(QueueFullEventResponseProtocol.QueueFullEventResponse.newBuilder())
                .setResponseType(ResponseProtocol.Response.Type.QUEUE_FULL_EVENT).build());
    }
}
