/*
 * Broadcasts a map of compact types to every client present in the connection table when Process
 * runs. It copies the shared table under its lock and walks the copy. For each entry it looks the
 * client up again under the lock, serializes the type map with CompactBinaryFormatter into a
 * COMPACT_TYPE_REGISTER_EVENT response and sends it with ConnectionManager.AssureSend.
 */
package Quavora.NCache.SocketServer.CallbackTasks;

import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.ConnectionManager;
import Quavora.NCache.SocketServer.SocketServer;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.CompactTypeRegisterEventProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;
import com.google.protobuf.ByteString;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class CompactTypeRegisterCallback implements ICallbackTask
{
	/**
	 * Kept as the same map reference passed to the constructor, and serialized again for each
	 * client inside the loop.
	 */
	private HashMap _types = null;

	public CompactTypeRegisterCallback(HashMap types)
	{
		_types = types;
	}

	@Override
	public void Process()
	{
		ClientManager clientManager = null;
		Iterator iterator;
		synchronized (ConnectionManager.ConnectionTable)
		{
			// Iterating over a copy gives a fixed set of ids and keeps the lock released while
			// responses are built and sent.
			iterator = new HashMap(ConnectionManager.ConnectionTable).entrySet().iterator();
		}
		while (iterator.hasNext())
		{
			Map.Entry entry = (Map.Entry) iterator.next();
			synchronized (ConnectionManager.ConnectionTable)
			{
				// Each id is looked up again because its client may have left the table after the
				// copy was taken. Ids that now give null are skipped.
				clientManager = (ClientManager) ConnectionManager.ConnectionTable.get(entry.getKey().toString());
			}
			if (clientManager != null)
			{
				ResponseProtocol.Response.Builder response = ResponseProtocol.Response.newBuilder();
				CompactTypeRegisterEventProtocol.CompactTypeRegisterEvent.Builder compactTypeRegisterCallback = CompactTypeRegisterEventProtocol.CompactTypeRegisterEvent.newBuilder();

				try
				{
					compactTypeRegisterCallback.setCompactTypes(ByteString.copyFrom(CompactBinaryFormatter.toByteBuffer(_types, null)));
				} catch (IOException e)
				{
					SocketServer.getLogger().getNCacheLog().Error("CompactTypeRegisterCallback.Process", e.toString());
					// This return leaves the whole method, so clients after the one whose
					// serialization failed receive no event.
					return;
				}

				response.setCompactTypeRegisterEvent(compactTypeRegisterCallback);
				response.setResponseType(ResponseProtocol.Response.Type.COMPACT_TYPE_REGISTER_EVENT);

				byte[] responseBytes = ResponseHelper.SerializeResponse(response.build());
				ConnectionManager.AssureSend(clientManager, responseBytes);
			 
			}
		}
	}

}
