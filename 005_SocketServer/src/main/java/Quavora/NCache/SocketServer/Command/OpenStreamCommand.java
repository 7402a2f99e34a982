/*
 * Opens a stream on a cache key for a client. The command's expiration, priority, group and
 * subgroup become cache hints and are passed to the cache's OpenStream. The lock handle it returns
 * is sent back in an OPEN_STREAM response, and any exception instead queues an exception response.
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;
import Quavora.NCache.Caching.EvictionPolicies.EvictionHint;
import Quavora.NCache.Caching.EvictionPolicies.PriorityEvictionHint;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Caching.OperationContextOperationType;
import Quavora.NCache.Caching.Util.ProtobufHelper;
import Quavora.NCache.Common.Enum.StreamModes;
import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.NCache;

import SocketServer.Command.CommandBase;

import Util.ResponseHelper;

import com.quavora.jvcache.runtime.CacheItemPriority;
import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.OpenStreamCommandProtocol;
import com.quavora.ncache.common.protobuf.OpenStreamResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

public class OpenStreamCommand extends CommandBase
{

	@Override
	public void ExecuteCommand(ClientManager clientManager, CommandProtocol.Command command)
	{
		OpenStreamCommandProtocol.OpenStreamCommand.Builder openStreamCommandBuilder = OpenStreamCommandProtocol.OpenStreamCommand.newBuilder();
		OpenStreamCommandProtocol.OpenStreamCommand openStreamCommand = command.getOpenStreamCommand();

		String lockHandle = null;
		try
		{
			if (clientManager != null)
			{
				ExpirationHint expHint = null;
                // The expiration hint combines the key dependency with the absolute and sliding
                // expiration values and is resolved against the client's cache id.
                expHint = ProtobufHelper.GetExpirationHintObj(openStreamCommand.getDependency(), openStreamCommand.getAbsoluteExpiration(), openStreamCommand.getSlidingExpiration(), false,((NCache)clientManager.getCmdExecuter()).getCacheId());

				int priority = openStreamCommand.getPriority();
                                // The numeric priority from the command is mapped to a
                                // CacheItemPriority and wrapped as the eviction hint.
                                EvictionHint evictionHint = new PriorityEvictionHint(CacheItemPriority.forValue(priority));
				if (openStreamCommand.getGroup() != null) {
					openStreamCommandBuilder.setGroup(openStreamCommand.getGroup().length() == 0 ? "" : openStreamCommand.getGroup());
				}
				if (openStreamCommand.getSubGroup() != null) {
					openStreamCommandBuilder.setSubGroup(openStreamCommand.getSubGroup().length() == 0 ? "" : openStreamCommand.getSubGroup());
				}
				// The stream mode arrives as an int and is converted with StreamModes.forValue.
				// The context marks this as an ordinary cache operation, not a bridge operation.
				lockHandle = ((NCache)clientManager.getCmdExecuter()).getCache().OpenStream(openStreamCommand.getKey(), StreamModes.forValue(openStreamCommand.getStreamMode()), openStreamCommand.getGroup(), openStreamCommand.getSubGroup(), expHint, evictionHint, new OperationContext(OperationContextFieldName.OperationType,OperationContextOperationType.CacheOperation));
			}
		}
		catch (Exception e)
		{
			// Returning right after the exception response keeps a success response from also
			// being queued for the same request.
			_serializedResponsePackets.add(Util.ResponseHelper.SerializeExceptionResponse(e, command.getRequestID()));
			return;
		}

		// The lock handle from the cache is the only payload of the success response.
		ResponseProtocol.Response response = ResponseProtocol.Response.newBuilder().setOpenStreamResponse(OpenStreamResponseProtocol.OpenStreamResponse.newBuilder().setLockHandle(lockHandle)).setRequestId(command.getRequestID()).setResponseType(ResponseProtocol.Response.Type.OPEN_STREAM).build();
		_serializedResponsePackets.add(ResponseHelper.SerializeResponse(response));
	}

}
