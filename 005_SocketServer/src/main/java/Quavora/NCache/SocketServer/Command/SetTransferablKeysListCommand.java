/*
 * Handles a request that hands the bridge a list of keys for state transfer. ParseCommand turns
 * the request ID into a string and deserializes the command's key-list bytes into an ArrayList.
 * ExecuteCommand then passes that list to SetStateTransferKeysList on the bridge behind the
 * client's command executer. Outcomes are recorded in _getResult and in the response packets
 * appended to _serializedResponsePackets. A success response echoes the request ID with type
 * BRIDGE_SET_TRANSFERABLE_KEY_LIST; any failure appends an exception response instead.
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.SocketServer.BridgeWrapper;
import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.ICommandExecuter;
import Quavora.NCache.SocketServer.SocketServer;

import SocketServer.Command.CommandBase;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.BridgeSetTransferableKeyListResponseProtocol;
import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.common.protobuf.SetTransferableKeyListCommandProtocol;
import com.quavora.ncache.serialization.standard.io.ObjectInputStream;
import com.google.protobuf.ByteString;

import java.io.ByteArrayInputStream;
import java.io.ObjectInput;
import java.util.ArrayList;

public class SetTransferablKeysListCommand extends CommandBase {

    /**
     * Holds the values ParseCommand extracts; clone is shallow, so the copy and the original share
     * the same KeyList instance.
     */
    private static final class CommandInfo {

        public String RequestId;
        public ArrayList KeyList;

        @Override
        public CommandInfo clone() {
            CommandInfo varCopy = new CommandInfo();

            varCopy.RequestId = this.RequestId;
            varCopy.KeyList = this.KeyList;

            return varCopy;
        }
    }

    /**
     * Starts as Success and is switched to Failure only by the catch blocks in ExecuteCommand;
     * getOperationResult reports it.
     */
    private OperationResult _getResult = OperationResult.Success;

    @Override
    public OperationResult getOperationResult() {
        return _getResult;
    }

    @Override
    public boolean getCanHaveLargedata() {
        return false;
    }

    @Override
    public void ExecuteCommand(ClientManager clientManager, CommandProtocol.Command command)
    {
        CommandInfo cmdInfo = new CommandInfo();

        try {

            // An IllegalArgumentException here is how ParseCommand reports key-list bytes that
            // could not be deserialized.
            cmdInfo = ParseCommand(command, clientManager).clone();
        } catch (IllegalArgumentException arEx) {
            // Only argument errors are logged; the RuntimeException branch below does the same
            // work without logging.
            if (SocketServer.getLogger().getIsErrorLogsEnabled()) {
                SocketServer.getLogger().getNCacheLog().Error("SetTransferablKeysListCommand", "command: " + command + " Error" + arEx.toString());
            }

            _getResult = OperationResult.Failure;
            // When immatureId equals "-2" the failure is still recorded in _getResult, but no
            // exception response is queued.
            if (!this.immatureId.equals("-2")) {
                _serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(arEx, command.getRequestID()));
            }

            return;
        } catch (RuntimeException exc) {
            _getResult = OperationResult.Failure;
            if (!this.immatureId.equals("-2")) {
                _serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
            }
            return;
        }

        try {

            ICommandExecuter cmdExecuter = clientManager.getCmdExecuter();
            BridgeWrapper bridgeWrapper = (BridgeWrapper) ((cmdExecuter instanceof BridgeWrapper) ? cmdExecuter : null);

            // The bridge call runs before the response is built, so if it throws, the client gets
            // an exception response instead of a success packet.
            bridgeWrapper.getBridge().SetStateTransferKeysList(cmdInfo.KeyList);

            ResponseProtocol.Response.Builder rspBuilder = ResponseProtocol.Response.newBuilder();
            BridgeSetTransferableKeyListResponseProtocol.BridgeSetTransferableKeyListResponse.Builder commandResponse = BridgeSetTransferableKeyListResponseProtocol.BridgeSetTransferableKeyListResponse.newBuilder();

            rspBuilder.setBridgeSetTransferableKeyListResponse(commandResponse);

            // RequestId was produced by Long.toString in ParseCommand, so parsing it back yields
            // the same number as command.getRequestID().
            rspBuilder.setRequestId(Long.parseLong(cmdInfo.RequestId));

            rspBuilder.setResponseType(ResponseProtocol.Response.Type.BRIDGE_SET_TRANSFERABLE_KEY_LIST);

            ResponseProtocol.Response response = rspBuilder.build();

            _serializedResponsePackets.add(ResponseHelper.SerializeResponse(response));

        } catch (RuntimeException exc) {
            _getResult = OperationResult.Failure;
            // Unlike the parse-stage handlers, this one queues the exception response regardless
            // of immatureId.
            _serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
        }

    }

    /**
     * Returns a CommandInfo whose KeyList is null when the payload is empty or deserializes to
     * something other than an ArrayList; deserialization errors surface as
     * IllegalArgumentException.
     */
    private CommandInfo ParseCommand(CommandProtocol.Command command, ClientManager clientManager) {
        CommandInfo cmdInfo = new CommandInfo();
        SetTransferableKeyListCommandProtocol.SetTransferableKeyListCommand setTransferableKeyListCommand = command.getBridgeSetTransferableKeyListCommand();

        cmdInfo.RequestId = (new Long(command.getRequestID())).toString();

        Object keyListObject = null;
        if (setTransferableKeyListCommand.getKeyListList() != null) {
            try {
                // ByteString.copyFrom over the repeated byte chunks concatenates them in order, so
                // chunks of 3 and 5 bytes become one 8-byte buffer.
                byte[] buffer = com.google.protobuf.ByteString.copyFrom(setTransferableKeyListCommand.getKeyListList()).toByteArray();
                // An empty buffer skips deserialization and leaves keyListObject null, which later
                // yields a null KeyList without raising an error.
                if (buffer != null && buffer.length > 0) {

                    ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
                    ObjectInput objectInput = new com.quavora.ncache.serialization.standard.io.ObjectInputStream(byteStream, "");

                    keyListObject = objectInput.readObject();

                }
            } catch (Exception e) {
                // Every failure, checked or unchecked, is wrapped as IllegalArgumentException so
                // that ExecuteCommand's first handler logs it.
                throw new IllegalArgumentException("The key list could not be read: " + e, e);
            }
        }

        // Any deserialized object that is not an ArrayList is discarded as null rather than
        // causing a ClassCastException.
        cmdInfo.KeyList = (ArrayList) ((keyListObject instanceof ArrayList) ? keyListObject : null);
        return cmdInfo;

    }
}
