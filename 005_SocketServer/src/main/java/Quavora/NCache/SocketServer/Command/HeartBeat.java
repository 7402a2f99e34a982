/*
 * Event task that sends a HEART_BEAT response to one client. Process looks the client id up in the
 * shared ConnectionTable under the table's lock and, when a manager is found, sends a serialized
 * heartbeat through ConnectionManager.AssureSend.
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.ConnectionManager;
import Quavora.NCache.SocketServer.EventTask.IEventTask;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.HeartBeatResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

public class HeartBeat implements IEventTask {

    /**
     * Used as the ConnectionTable key when Process runs, not at construction time.
     */
    private String _clientId;

    public HeartBeat(String clientId) {
        this._clientId = clientId;
    }

    @Override
    public final void Process() {
        ClientManager clientManager = null;

        synchronized (ConnectionManager.ConnectionTable) {

            clientManager = (ClientManager) ConnectionManager.ConnectionTable.get(_clientId);
        }
        // Sending happens outside the lock; a client removed from the table before Process runs is
        // sent nothing.
        if (clientManager != null) {
            HeartBeatResponseProtocol.HeartBeatResponse.Builder heartBeatResponse = HeartBeatResponseProtocol.HeartBeatResponse.newBuilder();
            // No request id is set on this response, unlike the replies built by the command
            // classes.
            ResponseProtocol.Response response = ResponseProtocol.Response.newBuilder().setHeartBeatResponse(heartBeatResponse).setResponseType(ResponseProtocol.Response.Type.HEART_BEAT).build();
            byte[] serializedResponse = Util.ResponseHelper.SerializeResponse(response);
            ConnectionManager.AssureSend(clientManager, serializedResponse);
        }
    }
}
