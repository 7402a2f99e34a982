/*
 * Pushes a response typed BRIDGE_FUNCTIONAL_EVENT, with an empty event body, to one client chosen
 * by id.
 */
package Quavora.NCache.SocketServer.EventTask;

import Quavora.NCache.SocketServer.ConnectionManager;

import com.quavora.ncache.common.protobuf.BridgeFunctionalEventResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

/**
 * A bridge event for a source cache connected to the bridge.
 */
public final class BridgeFunctionalEvent implements IEventTask {

    private final String _clientId;

    public BridgeFunctionalEvent(String clientId) {
        _clientId = clientId;
    }

    @Override
    public void Process() {
        // Runs on the callback consumer. Nothing is sent if the id is missing from the connection
        // table, and no request id is set.
        ConnectionManager.SendToClient(_clientId, ResponseProtocol.Response.newBuilder()
                .setBridgeFunctionalEvent(BridgeFunctionalEventResponseProtocol.BridgeFunctionalEventResponse.newBuilder())
                .setResponseType(ResponseProtocol.Response.Type.BRIDGE_FUNCTIONAL_EVENT).build());
    }
}
