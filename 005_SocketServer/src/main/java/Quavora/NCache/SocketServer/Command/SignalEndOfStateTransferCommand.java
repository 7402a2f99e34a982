/*
 * Handles a request that tells the bridge state transfer has finished; the only value it takes
 * from the request is the request ID. ExecuteCommand first builds a CommandInfo through
 * ParseCommand. It then calls SignalEndOfStateTransfer on the bridge behind the client's command
 * executer and appends a BRIDGE_SIGNAL_END_OF_STATE_TRANSFER response carrying the same request
 * ID. Any exception instead sets _getResult to Failure and queues an exception response. The
 * exception is an error during parsing while immatureId equals "-2", which queues nothing.
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.SocketServer.BridgeWrapper;
import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.ICommandExecuter;
import Quavora.NCache.SocketServer.SocketServer;

import SocketServer.Command.CommandBase;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.BridgeSignalEndOfStateTransferResponseProtocol;
import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

public class SignalEndOfStateTransferCommand extends CommandBase {

    /**
     * Carries only the request ID, since this command has no other parameters; clone copies that
     * one string.
     */
    private static final class CommandInfo {

        public String RequestId;

        @Override
        public CommandInfo clone() {
            CommandInfo varCopy = new CommandInfo();

            varCopy.RequestId = this.RequestId;

            return varCopy;
        }
    }

    /**
     * Starts as Success and is changed to Failure only in ExecuteCommand's catch blocks;
     * getOperationResult exposes it.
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
            // Both handlers below set Failure and queue the same exception response; they differ
            // only in that argument errors are also logged.
            cmdInfo = ParseCommand(command, clientManager).clone();
        } catch (IllegalArgumentException arEx) {
            if (SocketServer.getLogger().getIsErrorLogsEnabled()) {
                SocketServer.getLogger().getNCacheLog().Error("SignalEndOfStateTransferCommand", "command: " + command + " Error" + arEx.toString());
            }

            _getResult = OperationResult.Failure;
            // With immatureId equal to "-2" the failure is recorded but no response packet is
            // added.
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

            // Signalled before the response is built, so an exception here yields an exception
            // response, not a success one.
            bridgeWrapper.getBridge().SignalEndOfStateTransfer();

            /**
             * *** Creating response for sending back ****
             */
            ResponseProtocol.Response.Builder rspBuilder = ResponseProtocol.Response.newBuilder();
            BridgeSignalEndOfStateTransferResponseProtocol.BridgeSignalEndOfStateTransferResponse.Builder commandResponse = BridgeSignalEndOfStateTransferResponseProtocol.BridgeSignalEndOfStateTransferResponse.newBuilder();

            rspBuilder.setBridgeSignalEndOfStateTransferResponse(commandResponse);

            // Round-trips the string ParseCommand made from the numeric request ID back to the
            // same long.
            rspBuilder.setRequestId(Long.parseLong(cmdInfo.RequestId));

            rspBuilder.setResponseType(ResponseProtocol.Response.Type.BRIDGE_SIGNAL_END_OF_STATE_TRANSFER);

            ResponseProtocol.Response response = rspBuilder.build();

            _serializedResponsePackets.add(ResponseHelper.SerializeResponse(response));

        } catch (RuntimeException exc) {
            _getResult = OperationResult.Failure;
            // This handler adds the exception response even when immatureId is "-2".
            _serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
        }

    }

    private CommandInfo ParseCommand(CommandProtocol.Command command, ClientManager clientManager) {
        CommandInfo cmdInfo = new CommandInfo();
        // The returned sub-command is not kept; none of its fields are needed.
        command.getBridgeSignlEndOfStateTransferCommand();

        cmdInfo.RequestId = (new Long(command.getRequestID())).toString();

        return cmdInfo;

    }
}
