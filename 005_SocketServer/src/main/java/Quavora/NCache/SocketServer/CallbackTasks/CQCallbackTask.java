/*
 * Sends one query change notification, made of a query id, a key and a change type, to a single
 * client. Process finds the client by id in the shared connection table and wraps the three values
 * in a CQ_CALLBACK response. It then serializes the response and passes the bytes to
 * ConnectionManager.AssureSend.
 */
package Quavora.NCache.SocketServer.CallbackTasks;

import Quavora.NCache.Caching.Queries.QueryChangeType;
import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.ConnectionManager;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.CQCallbackResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

public final class CQCallbackTask implements ICallbackTask
{

	private String _queryId, _key, _clientID;
	/**
	 * The Add default never survives, because the constructor always assigns the value it is
	 * given.
	 */
	private QueryChangeType _changeType = QueryChangeType.Add;

	public CQCallbackTask(String queryId, String key, QueryChangeType changeType, String clientId)
	{
		_queryId = queryId;
		_key = key;
		_changeType = changeType;
		_clientID = clientId;
	}

	@Override
	public void Process()
	{
		ClientManager clientManager = null;
		// The lock is held only for the table lookup. Building and sending the response happen
		// after it is released.
		synchronized (ConnectionManager.ConnectionTable)
		{
			clientManager = (ClientManager) ConnectionManager.ConnectionTable.get(_clientID);

		}
		// When the client id is not in the table, the notification is dropped with no error or
		// log.
		if (clientManager != null)
		{
			ResponseProtocol.Response.Builder response = ResponseProtocol.Response.newBuilder();
			CQCallbackResponseProtocol.CQCallbackResponse.Builder cqCallbackResponse = CQCallbackResponseProtocol.CQCallbackResponse.newBuilder();

			cqCallbackResponse.setKey(_key);
			cqCallbackResponse.setQueryId(_queryId);
			// The change type goes on the wire as its numeric getValue, not as its name.
			cqCallbackResponse.setChangeType(_changeType.getValue());

			response.setCQCallbackResponse(cqCallbackResponse);
			response.setResponseType(ResponseProtocol.Response.Type.CQ_CALLBACK);

			byte[] responseBytes = ResponseHelper.SerializeResponse(response.build());
			ConnectionManager.AssureSend(clientManager, responseBytes);

		}
	}

}
