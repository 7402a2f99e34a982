/*
 * Answers a bridge time query with the bridge's current base time. ParseCommand reads the request
 * id from the nested BridgeSyncTimeCommand into a CommandInfo. ExecuteCommand then asks the
 * client's BridgeWrapper for the current bridge time, serializes its base time as one object into
 * the response's serialized info bytes and queues a BRIDGE_SYNC_TIME response. Errors at either
 * stage set the result to Failure and queue an exception response keyed by the outer command's
 * request id.
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.SocketServer.BridgeWrapper;
import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.ICommandExecuter;
import Quavora.NCache.SocketServer.SocketServer;

import SocketServer.Command.CommandBase;

import com.quavora.ncache.common.protobuf.BridgeSyncTimeProtocol;
import com.quavora.ncache.common.protobuf.BridgeSyncTimeResponseProtocol;
import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.serialization.standard.io.ObjectOutputStream;
import com.google.protobuf.ByteString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;

public class BridgeSyncTimeCommand extends CommandBase
{
	/**
	 * Reported by getOperationResult. Only the catch blocks change it to Failure.
	 */
	private OperationResult _getResult = OperationResult.Success;

	public BridgeSyncTimeCommand()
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

	/**
	 * Executes the command.
	 */
	@Override
	public void ExecuteCommand(ClientManager clientManager, CommandProtocol.Command command)
	{
		CommandInfo cmdInfo = new CommandInfo();
		try
		{
			cmdInfo = ParseCommand(command).clone();
		} catch (IllegalArgumentException arEx)
		{
			if (SocketServer.getLogger().getIsErrorLogsEnabled())
			{
				SocketServer.getLogger().getNCacheLog().Error("BRIDGESYNCTIME", "command: " + command + " Error" + arEx);
			}

			_getResult = OperationResult.Failure;
			// An exception packet is added only when immatureId differs from "-2". With "-2", the
			// failure leaves no packet.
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
			BridgeWrapper bridgeWrapper = executer instanceof BridgeWrapper ? (BridgeWrapper) executer : null;
			// The base time is read as a double and autoboxed to Double when written below, so the
			// payload is a single Double object.
			double currentBridgeTime = bridgeWrapper.getBridge().GetCurrentBridgeTime().getCurrentTime().getBaseTime();

			//serialize cmd execuion response.
			ResponseProtocol.Response.Builder rspBuilder = ResponseProtocol.Response.newBuilder();

			BridgeSyncTimeResponseProtocol.BridgeSyncTimeResponse.Builder commandResponse = BridgeSyncTimeResponseProtocol.BridgeSyncTimeResponse.newBuilder();
			try
			{
				ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
				ObjectOutput objectOutput = new ObjectOutputStream(byteStream, "");
				objectOutput.writeObject(currentBridgeTime);
				// Flushing before toByteArray makes any bytes the object stream still holds reach
				// byteStream before they are copied.
				objectOutput.flush();
				commandResponse.setSerializedInfo(ByteString.copyFrom(byteStream.toByteArray()));
			} catch (IOException e)
			{
				// Rethrowing hands the IOException to the outer catch, which turns it into an
				// exception response.
				throw e;
			}
			rspBuilder.setBridgeSyncTimeResponse(commandResponse);
			// The id comes from the nested command and is parsed back from the string stored by
			// ParseCommand. For example, 7 becomes "7" and then 7L.
			rspBuilder.setRequestId(Long.parseLong(cmdInfo.RequestId));
			rspBuilder.setResponseType(ResponseProtocol.Response.Type.BRIDGE_SYNC_TIME);

			ResponseProtocol.Response response = rspBuilder.build();

			_serializedResponsePackets.add(Util.ResponseHelper.SerializeResponse(response));

		} catch (Exception exc)
		{
			// Failures here, including a failed parse of the request id, set Failure and queue an
			// exception response whatever immatureId holds.
			_getResult = OperationResult.Failure;

			//serialize cmd execution exception 
			_serializedResponsePackets.add(Util.ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
		}
	}

	/**
	 * Parse command.
	 *
	 * @param command The command.
	 * @return Parsed command.
	 */
	private CommandInfo ParseCommand(CommandProtocol.Command command)
	{
		CommandInfo cmdInfo = new CommandInfo();

		BridgeSyncTimeProtocol.BridgeSyncTimeCommand bridgeSyncTimeCommand = command.getBridgeSyncTimeCommand();

		// Stores the nested command's long request id as its decimal string.
		cmdInfo.RequestId = new Long(bridgeSyncTimeCommand.getRequestId()).toString();

		return cmdInfo;
	}

}
