/*
 * Answers a source cache's BRIDGE_HEART_BEAT_RECEIVED command with an empty HeartBeatResponse that
 * echoes the request id. There is no failure path.
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.SocketServer.ClientManager;

import SocketServer.Command.CommandBase;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.HeartBeatResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

/**
 * A source cache acknowledges the bridge's heartbeat; the answer tells it the bridge heard.
 */
public class BridgeHeartBeatReceivedCommand extends CommandBase {

    @Override
    public void ExecuteCommand(ClientManager clientManager, CommandProtocol.Command command) {
        // The response carries no data. The echoed request id and the response type are what the
        // sender matches on.
        ResponseProtocol.Response response = ResponseProtocol.Response.newBuilder()
                .setHeartBeatResponse(HeartBeatResponseProtocol.HeartBeatResponse.newBuilder())
                .setRequestId(command.getRequestID())
                .setResponseType(ResponseProtocol.Response.Type.BRIDGE_HEART_BEAT_RECEIVED).build();

        _serializedResponsePackets.add(ResponseHelper.SerializeResponse(response));
    }
}
