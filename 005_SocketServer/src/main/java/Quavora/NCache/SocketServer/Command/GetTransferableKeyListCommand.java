/*
 * Answers BRIDGE_GET_TRANSFERABLE_KEY_LIST. It takes the transferable keys from the bridge's
 * state-transfer status for the client's cache id and returns them serialized with
 * CompactBinaryFormatter. Any exception yields a Failure result and an exception response with the
 * request id.
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.SocketServer.BridgeWrapper;
import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.ICommandExecuter;

import SocketServer.Command.CommandBase;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.BridgeTransferableKeyListResponseProtocol;
import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;
import com.google.protobuf.ByteString;

/**
 * Tells a source cache the keys the bridge still waits for in its state transfer: the
 * compact-serialized ArrayList of the state-transfer status.
 */
public class GetTransferableKeyListCommand extends CommandBase {

    /**
     * Success until the catch records Failure, and read by callers after ExecuteCommand returns.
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
            // A client whose executer is not a BridgeWrapper gets null here. The call below then
            // throws into the catch, so only bridge-bound clients get a key list.
            BridgeWrapper bridgeWrapper = (BridgeWrapper) ((cmdExecuter instanceof BridgeWrapper) ? cmdExecuter : null);

            // Only the key list is sent, not the rest of the status object that
            // GetStateTransferInfoCommand returns.
            Object keyList = bridgeWrapper.getBridge().GetStateTransferStatus(clientManager.getUniqueCacheID()).getTransferableKeys();

            BridgeTransferableKeyListResponseProtocol.BridgeTransferableKeyListResponse.Builder commandResponse = BridgeTransferableKeyListResponseProtocol.BridgeTransferableKeyListResponse.newBuilder();
            // The key list is serialized as whatever object getTransferableKeys returns, so the
            // client must decode it with the same formatter.
            commandResponse.setKeyList(ByteString.copyFrom(CompactBinaryFormatter.toByteBuffer(keyList, "")));

            ResponseProtocol.Response response = ResponseProtocol.Response.newBuilder()
                    .setBridgeTransferableKeyListResponse(commandResponse)
                    .setRequestId(command.getRequestID())
                    .setResponseType(ResponseProtocol.Response.Type.BRIDGE_GET_TRANSFERABLE_KEY_LIST).build();

            // A successful run adds exactly one packet.
            _serializedResponsePackets.add(ResponseHelper.SerializeResponse(response));
        } catch (Exception exc) {
            _getResult = OperationResult.Failure;
            _serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
        }
    }
}
