/*
 * Handles INITIALIZE. It creates an NCache executer for the named cache with the client's optional
 * user id and password, then binds it to this connection. The connection is registered in
 * ConnectionManager.ConnectionTable under its client id, and an older connection with that id is
 * disposed. The reply carries the cache's type, and any failure becomes an exception response with
 * the request id.
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.ConnectionManager;
import Quavora.NCache.SocketServer.NCache;

import SocketServer.Command.CommandBase;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.InitializeCommandProtocol;
import com.quavora.ncache.common.protobuf.InitializeResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

/**
 * Binds the client to the cache it names; an older connection with the same client id goes.
 */
public class InitializeCommand extends CommandBase {

    @Override
    public void ExecuteCommand(ClientManager clientManager, CommandProtocol.Command command) {
        InitializeCommandProtocol.InitializeCommand initCommand = command.getInitCommand();
        try {
            // The client id is set before NCache is built, because the connection manager is
            // passed into its constructor. If that constructor throws, the id stays set but the
            // connection is never put in the table.
            clientManager.setClientID(initCommand.getClientId());
            clientManager.IsDotNetClient = initCommand.getIsDotnetClient();
            // A missing user id or password is passed as null rather than as empty bytes.
            NCache nCache = new NCache(initCommand.getCacheId(), initCommand.getIsDotnetClient(), clientManager, initCommand.getLicenceCode(),
                    null, null, initCommand.hasUserId() ? initCommand.getUserId().toByteArray() : null,
                    initCommand.hasPassword() ? initCommand.getPassword().toByteArray() : null, false);
            clientManager.setCmdExecuter(nCache);
            clientManager.setUniqueCacheID(initCommand.getCacheId());
            ClientManager older;
            synchronized (ConnectionManager.ConnectionTable) {
                // put returns the previous connection for this id, and the swap happens under the
                // table's lock.
                older = (ClientManager) ConnectionManager.ConnectionTable.put(clientManager.getClientID(), clientManager);
            }
            // The older connection is disposed outside the lock. Its dispose sees that the table
            // now maps the id to this connection, so the new entry stays. Initializing the same
            // connection twice returns itself here and is not disposed.
            if (older != null && older != clientManager) {
                older.dispose();
            }
            // The reply reads the cache type from the new executer's cache, so a failure there
            // also ends in the exception response.
            ResponseProtocol.Response response = ResponseProtocol.Response.newBuilder()
                    .setInitializeResponse(InitializeResponseProtocol.InitializeResponse.newBuilder().setCacheType(nCache.getCache().getCacheType()))
                    .setRequestId(command.getRequestID())
                    .setResponseType(ResponseProtocol.Response.Type.INITIALIZE).build();
            _serializedResponsePackets.add(ResponseHelper.SerializeResponse(response));
        } catch (Exception exc) {
            _serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
        }
    }
}
