/*
 * Handles a bulk request from a bridge connection. It deserializes an array of bridge operations
 * from the command, queues them on the bridge under the client's unique cache id and answers with
 * an empty BRIDGE_HYBRID_BULK response. ExecuteCommand first calls ParseCommand, which stores the
 * protobuf sub-command in a field that the second step reads, so the two must run in that order. A
 * failure in either step sets the operation result to Failure and adds a serialized exception
 * response to the packets inherited from CommandBase.
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.Common.DataStructures.BridgeOperation;
import Quavora.NCache.SocketServer.BridgeWrapper;
import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.ICommandExecuter;
import Quavora.NCache.SocketServer.SocketServer;

import SocketServer.Command.CommandBase;

import com.quavora.ncache.common.protobuf.BridgeHybridBulkCommandProtocol;
import com.quavora.ncache.common.protobuf.BridgeHybridBulkResponseProtocol;
import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.serialization.standard.io.ObjectInputStream;

import java.io.ByteArrayInputStream;

public class BridgeHybridBulkCommand extends CommandBase
{
	/**
	 * Starts as Success and is changed to Failure by any caught exception. getOperationResult
	 * reports this value.
	 */
	private OperationResult _getResult = OperationResult.Success;

	public BridgeHybridBulkCommand()
	{
	}

	@Override
	public OperationResult getOperationResult()
	{
		return _getResult;
	}

	@Override
	public boolean getCanHaveLargedata()
	{
		return false;
	}

	private static final class CommandInfo
	{
		public String RequestId;

		@Override
		public CommandInfo clone()
		{
			CommandInfo varCopy = new CommandInfo();
			varCopy.RequestId = this.RequestId;
			return varCopy;
		}
	}

	private BridgeHybridBulkCommandProtocol.BridgeHybridBulkCommand bridgeHybridBulkCommand;
	private byte[] operationsBuffer;

	/**
	 * Executes the command.
	 */
	@Override
	public void ExecuteCommand(ClientManager clientManager, CommandProtocol.Command command)
	{
		CommandInfo cmdInfo = new CommandInfo();
		try
		{
			// Parse failures are split into two cases. An IllegalArgumentException is also logged
			// when error logs are enabled, and any other exception is not logged.
			cmdInfo = ParseCommand(command, clientManager).clone();
		} catch (IllegalArgumentException arEx)
		{
			if (SocketServer.getLogger().getIsErrorLogsEnabled())
			{
				SocketServer.getLogger().getNCacheLog().Error("HybridBulk", "command: " + command + " Error" + arEx);
			}

			_getResult = OperationResult.Failure;
			// An exception response is queued only when immatureId is not "-2". Otherwise the
			// command fails with no packet added.
			if (!immatureId.equals("-2"))
			{
				_serializedResponsePackets.add(Util.ResponseHelper.SerializeExceptionResponse(arEx, command.getRequestID()));
			}
			return;
		} catch (Exception exc)
		{
			_getResult = OperationResult.Failure;
			if (!immatureId.equals("-2"))
			{
				_serializedResponsePackets.add(Util.ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
			}
			return;
		}

		try
		{

			ICommandExecuter executer = clientManager.getCmdExecuter();
			BridgeWrapper bridge = executer instanceof BridgeWrapper ? (BridgeWrapper) executer : null;

			ObjectInputStream objectInputStream = null;
			// Only the first operation entry of the command is read. Its bytes hold one serialized
			// object, which is used only if it is a BridgeOperation array.
			ByteArrayInputStream inputBytes = new ByteArrayInputStream(bridgeHybridBulkCommand.getOperation(0).toByteArray());
			objectInputStream = new ObjectInputStream(inputBytes, "");
			Object deserialized = objectInputStream.readObject();
			BridgeOperation[] operations = deserialized instanceof BridgeOperation[] ? (BridgeOperation[]) deserialized : null;

			// If the object is some other type, nothing is queued, but the success response below
			// is still built and added.
			if (operations != null)
			{
				bridge.getBridge().QueueOperation(operations, clientManager.getUniqueCacheID());
			}
			//serialize cmd execuion response.
			ResponseProtocol.Response.Builder rspBuilder = ResponseProtocol.Response.newBuilder();

			BridgeHybridBulkResponseProtocol.BridgeHybridBulkResponse.Builder commandResponse = BridgeHybridBulkResponseProtocol.BridgeHybridBulkResponse.newBuilder();
			rspBuilder.setBridgeHybridBulkResponse(commandResponse);
			// The response echoes the outer command's request id, which is the same id the
			// exception responses use.
			rspBuilder.setRequestId(command.getRequestID());
			rspBuilder.setResponseType(ResponseProtocol.Response.Type.BRIDGE_HYBRID_BULK);

			ResponseProtocol.Response response = rspBuilder.build();

			_serializedResponsePackets.add(Util.ResponseHelper.SerializeResponse(response));

		} catch (Exception exc)
		{
			_getResult = OperationResult.Failure;

			//serialize cmd execution exception 
			_serializedResponsePackets.add(Util.ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
		}
	}

	/**
	 * Parse command.
	 *
	 * @param command The command.
	 * @param client The client manager.
	 * @return Parsed command.
	 */
	private CommandInfo ParseCommand(CommandProtocol.Command command, ClientManager client)
	{
		CommandInfo cmdInfo = new CommandInfo();

		bridgeHybridBulkCommand = command.getBridgeHybridBulkCommand();

		return cmdInfo;
	}

}
