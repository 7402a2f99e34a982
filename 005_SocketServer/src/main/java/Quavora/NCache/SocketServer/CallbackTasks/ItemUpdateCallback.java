/*
 * Sends one item-updated notification, holding a key and a short callback id, to the single client
 * found by id in the shared connection table. Nothing is sent when the id is not present.
 */
package Quavora.NCache.SocketServer.CallbackTasks;

import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.ConnectionManager;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.ItemUpdatedCallbackResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

public final class ItemUpdateCallback implements ICallbackTask
{

	/**
	 * Copied unchanged into the response's callback id field.
	 */
	private short _id;
	private String _key, _clientID;

	public ItemUpdateCallback(short id, String key, String clientId)
	{
		_id = id;
		_key = key;
		_clientID = clientId;
	}

	@Override
	public void Process()
	{
		ClientManager clientManager = null;
		// Only the lookup runs under the table lock. The response is built and sent after the lock
		// is released.
		synchronized (ConnectionManager.ConnectionTable)
		{
			clientManager = (ClientManager) ConnectionManager.ConnectionTable.get(_clientID);
 
		}
		// If the client id is missing from the table, the notification is dropped without any
		// error or log.
		if (clientManager != null)
		{

			ResponseProtocol.Response.Builder response = ResponseProtocol.Response.newBuilder();
			ItemUpdatedCallbackResponseProtocol.ItemUpdatedCallbackResponse.Builder itemUpdatedCallback = ItemUpdatedCallbackResponseProtocol.ItemUpdatedCallbackResponse.newBuilder();

			itemUpdatedCallback.setKey(_key);
			itemUpdatedCallback.setCallbackId(_id);

			response.setItemUpdatedCallback(itemUpdatedCallback);
			response.setResponseType(ResponseProtocol.Response.Type.ITEM_UPDATED_CALLBACK);

			byte[] responseBytes = ResponseHelper.SerializeResponse(response.build());
			ConnectionManager.AssureSend(clientManager, responseBytes);
		}
	}

}
