/*
 * Switches the cache behind the client between active and passive according to a flag in the
 * request, then acknowledges with an empty BRIDGE_MAKE_TARGET_CACHE_ACTIVE_PASSIVE response.
 * ParseCommand copies the flag and the request id from the nested protobuf command into a
 * CommandInfo, which ExecuteCommand clones and uses. Any exception during parsing or execution
 * sets the result to Failure and queues an exception response built with the outer command's
 * request id.
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.ICommandExecuter;
import Quavora.NCache.SocketServer.NCache;
import Quavora.NCache.SocketServer.SocketServer;

import SocketServer.Command.CommandBase;

import com.quavora.ncache.common.protobuf.BridgeMakeTargetCacheActivePassiveCommandProtocol;
import com.quavora.ncache.common.protobuf.BridgeMakeTargetCacheActivePassiveResponseProtocol;
import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

public class BridgeMakeTargetCacheActivePassiveCommand extends CommandBase
{
	/**
	 * Stays Success unless one of the catch blocks replaces it with Failure.
	 */
	private OperationResult _getResult = OperationResult.Success;
	
	public BridgeMakeTargetCacheActivePassiveCommand()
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
		/**
		 * Passed unchanged to MakeCacheActivePassive.
		 */
		public boolean makeCacheActive;
		
		@Override
		public CommandInfo clone()
		{
			CommandInfo varCopy = new CommandInfo();
			
			varCopy.RequestId = this.RequestId;
			varCopy.makeCacheActive = this.makeCacheActive;
			
			return varCopy;
		}
	}
	
	private BridgeMakeTargetCacheActivePassiveCommandProtocol.BridgeMakeTargetCacheActivePassiveCommand bridgeMakeTargetCacheActivePassiveCommand;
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
			// The clone gives ExecuteCommand its own copy of the parsed request id and flag.
			cmdInfo = ParseCommand(command).clone();
		}
		catch (IllegalArgumentException arEx)
		{
			if (SocketServer.getLogger().getIsErrorLogsEnabled())
			{
				SocketServer.getLogger().getNCacheLog().Error("HybridBulk", "command: " + command + " Error" + arEx);
			}
			
			_getResult = OperationResult.Failure;
			// When immatureId equals "-2", the failure is recorded but no exception response
			// packet is added.
			if (!immatureId.equals("-2"))
			{
				_serializedResponsePackets.add(Util.ResponseHelper.SerializeExceptionResponse(arEx, command.getRequestID()));
			}
			return;
		}
		catch (Exception exc)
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
			// The executer is treated as NCache to reach the cache whose mode is switched.
			NCache nCache = executer instanceof NCache ? (NCache) executer : null;
			
			nCache.getCache().MakeCacheActivePassive(cmdInfo.makeCacheActive);
			//serialize cmd execuion response.
			ResponseProtocol.Response.Builder rspBuilder = ResponseProtocol.Response.newBuilder();
			
			BridgeMakeTargetCacheActivePassiveResponseProtocol.BridgeMakeTargetCacheActivePassiveResponse.Builder commandResponse = BridgeMakeTargetCacheActivePassiveResponseProtocol.BridgeMakeTargetCacheActivePassiveResponse.newBuilder();
			rspBuilder.setBridgeMakeTargetCacheActivePassiveResponse(commandResponse);
			// The success response uses the request id carried inside the nested command, parsed
			// back from its string form. For example, request id 42 goes from 42 to "42" to 42L.
			rspBuilder.setRequestId(Long.parseLong(cmdInfo.RequestId));
			rspBuilder.setResponseType(ResponseProtocol.Response.Type.BRIDGE_MAKE_TARGET_CACHE_ACTIVE_PASSIVE);
			
			ResponseProtocol.Response response = rspBuilder.build();
			
			_serializedResponsePackets.add(Util.ResponseHelper.SerializeResponse(response));
			
		}
		catch (Exception exc)
		{
			// Exception responses use the outer command's request id, not the nested one stored in
			// CommandInfo.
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
		
		BridgeMakeTargetCacheActivePassiveCommandProtocol.BridgeMakeTargetCacheActivePassiveCommand bridgeMakeTargetCacheActivePassiveCommand = command.getBridgeMakeTargetCacheActivePassiveCommand();
		
		// The long request id is kept as a decimal string in CommandInfo and turned back into a
		// long only when the response is built.
		cmdInfo.RequestId = new Long(bridgeMakeTargetCacheActivePassiveCommand.getRequestId()).toString();
		
		cmdInfo.makeCacheActive = bridgeMakeTargetCacheActivePassiveCommand.getMakeCacheActive();
		
		return cmdInfo;
	}
}
