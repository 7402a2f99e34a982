/*
 * Answers BRIDGE_GET_STATE_TRANSFER_INFO for a source cache connected through a bridge. It asks
 * the bridge behind the client's BridgeWrapper for the state-transfer status of the client's cache
 * id and returns it serialized with CompactBinaryFormatter. Any exception turns into a Failure
 * result and an exception response carrying the same request id.
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.Common.DataStructures.StateTransferInfo;
import Quavora.NCache.SocketServer.BridgeWrapper;
import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.ICommandExecuter;

import SocketServer.Command.CommandBase;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.BridgeStateTransferInfoResponseProtocol;
import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;
import com.google.protobuf.ByteString;

/**
 * Tells a source cache where the bridge stands in its state transfer: the compact-serialized
 * StateTransferInfo, empty unless the cache is the bridge's coordinator.
 */
public class GetStateTransferInfoCommand extends CommandBase {

    /**
     * Starts as Success and is set to Failure only by the catch below, so callers read it after
     * ExecuteCommand.
     */
    private OperationResult _getResult = OperationResult.Success;

    @Override
    public OperationResult getOperationResult() {
        return _getResult;
    }

    @Override
    public void ExecuteCommand(ClientManager clientManager, CommandProtocol.Command command) {
        try {
            ICommandExecuter cmdExecuter = clientManager.getCmdExecuter();
            // If the client's executer is not a BridgeWrapper, this yields null and the next line
            // throws. The catch then turns that into a Failure and an exception response, so the
            // command needs a client bound through BRIDGE_INIT.
            BridgeWrapper bridgeWrapper = (BridgeWrapper) ((cmdExecuter instanceof BridgeWrapper) ? cmdExecuter : null);

            // The status is looked up by the cache id stored on the connection, not by anything in
            // the command.
            StateTransferInfo info = bridgeWrapper.getBridge().GetStateTransferStatus(clientManager.getUniqueCacheID());

            BridgeStateTransferInfoResponseProtocol.BridgeStateTransferInfoResponse.Builder commandResponse = BridgeStateTransferInfoResponseProtocol.BridgeStateTransferInfoResponse.newBuilder();
            // The whole StateTransferInfo object is serialized into one byte string.
            commandResponse.setSerializedInfo(ByteString.copyFrom(CompactBinaryFormatter.toByteBuffer(info, "")));

            ResponseProtocol.Response response = ResponseProtocol.Response.newBuilder()
                    .setBridgeStateTransferInfoResponse(commandResponse)
                    .setRequestId(command.getRequestID())
                    .setResponseType(ResponseProtocol.Response.Type.BRIDGE_GET_STATE_TRANSFER_INFO).build();

            _serializedResponsePackets.add(ResponseHelper.SerializeResponse(response));
        } catch (Exception exc) {
            // Recording Failure lets the caller tell this outcome apart even though an exception
            // response packet is still produced.
            _getResult = OperationResult.Failure;
            _serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
        }
    }
}
