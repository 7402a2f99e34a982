/*
 * Handles a bridge-init request. The protobuf command is parsed into a CommandInfo, and the
 * ClientManager is then set up as a bridge source client whose command executer is a new
 * BridgeWrapper. The manager is registered in the shared ConnectionManager.ConnectionTable under
 * its client id, and any older entry with that id is replaced and disposed while the table is
 * locked. The reply is a BRIDGE_INIT response whose start-replication flag comes from the new
 * executer's IsCoordinator check. Every reply, whether success or error, is queued in
 * _serializedResponsePackets rather than written to the socket here.
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.SocketServer.BridgeWrapper;
import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.ConnectionManager;
import Quavora.NCache.SocketServer.SocketServer;

import SocketServer.Command.CommandBase;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.BridgeInitCommandProtocol;
import com.quavora.ncache.common.protobuf.BridgeInitResponseProtocol;
import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

public class ConnectToBridgeCommand extends CommandBase {

    /**
     * Holds the values ExecuteCommand uses; ParseCommand fills BridgeId, ClientID, RequestId,
     * CacheID and srcUniqueID from the bridge-init sub-message.
     */
    private static final class CommandInfo {

        public String RequestId;
        public String BridgeId;
        public String UserName;
        public String Password;
        public boolean IsDotNetClient;
        public String ClientID;
        public String LicenceCode;

        public byte[] UserNameBinary;
        public byte[] PassworNameBinary;
        public String CacheID;
        public String srcUniqueID;

        /**
         * Shallow copy: the two byte arrays are shared with the original instance, not duplicated.
         */
        @Override
        public ConnectToBridgeCommand.CommandInfo clone() {
            ConnectToBridgeCommand.CommandInfo varCopy = new ConnectToBridgeCommand.CommandInfo();

            varCopy.RequestId = this.RequestId;
            varCopy.BridgeId = this.BridgeId;
            varCopy.UserName = this.UserName;
            varCopy.Password = this.Password;
            varCopy.IsDotNetClient = this.IsDotNetClient;
            varCopy.ClientID = this.ClientID;
            varCopy.LicenceCode = this.LicenceCode;
            varCopy.UserNameBinary = this.UserNameBinary;
            varCopy.PassworNameBinary = this.PassworNameBinary;
            varCopy.CacheID = this.CacheID;
            varCopy.srcUniqueID = this.srcUniqueID;

            return varCopy;
        }
    }

    @Override
    public void ExecuteCommand(ClientManager clientManager, CommandProtocol.Command command) {
        ConnectToBridgeCommand.CommandInfo cmdInfo = new ConnectToBridgeCommand.CommandInfo();
        try {
            cmdInfo = ParseCommand(command, clientManager).clone();

        } catch (Exception exc) {
            // When immatureId equals "-2" no exception response is queued; either way the method
            // returns before the client manager is changed.
            if (!this.immatureId.equals("-2")) {
                this._serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
            }
            return;
        }

        try {
            clientManager.setClientID(cmdInfo.ClientID);
            clientManager.setUniqueCacheID(cmdInfo.srcUniqueID);
            clientManager.setIsBridgeSourceClient(true);
            // The executer is set before registration and before the response is built, because
            // the IsCoordinator call below reads it back through getCmdExecuter.
            clientManager.setCmdExecuter(new BridgeWrapper(cmdInfo.BridgeId, clientManager, cmdInfo.LicenceCode,
                        cmdInfo.UserName, cmdInfo.Password, cmdInfo.UserNameBinary,
                        cmdInfo.PassworNameBinary, cmdInfo.CacheID, cmdInfo.srcUniqueID));

            ClientManager cmgr = null;
            // Lookup, removal, insertion and disposal all happen under the table's monitor, so
            // code that synchronizes on the same table sees either the old or the new manager for
            // this id, never neither.
            synchronized (ConnectionManager.ConnectionTable) {
                if (ConnectionManager.ConnectionTable.containsKey(clientManager.getClientID())) {
                    // An existing entry that is not a ClientManager yields null here, so it is
                    // still removed and replaced but nothing is disposed.
                    cmgr = (ClientManager) ((ConnectionManager.ConnectionTable.get(clientManager.getClientID()) instanceof ClientManager) ? ConnectionManager.ConnectionTable.get(clientManager.getClientID()) : null);
                    ConnectionManager.ConnectionTable.remove(clientManager.getClientID());
                }
                ConnectionManager.ConnectionTable.put(clientManager.getClientID(), clientManager);
                try {
                    if (cmgr != null) {
                        // The old manager is disposed only after the new one is in the table, and
                        // any exception from dispose is ignored so the new registration stands.
                        cmgr.dispose();
                    }
                } catch (Exception ignored) {
                }
            }

            if (SocketServer.getLogger().getIsErrorLogsEnabled()) {
                SocketServer.getLogger().getNCacheLog().Error("InitializeCommand.Execute", clientManager.getClientID() + " is connected to " + cmdInfo.BridgeId);
            }

            ResponseProtocol.Response.Builder rspBuilder = ResponseProtocol.Response.newBuilder();
            BridgeInitResponseProtocol.BridgeInitResponse.Builder bridgeInitResponse = BridgeInitResponseProtocol.BridgeInitResponse.newBuilder();
            bridgeInitResponse.setStartReplication(clientManager.getCmdExecuter().IsCoordinator(cmdInfo.srcUniqueID));
            // The request id round-trips through a string: a bridge-init request id of 42 becomes
            // "42" in ParseCommand and is parsed back to 42L here. This id comes from the
            // bridge-init message, while the error paths use the outer command's request id.
            rspBuilder.setRequestId(Long.parseLong(cmdInfo.RequestId));
            rspBuilder.setResponseType(ResponseProtocol.Response.Type.BRIDGE_INIT);
            rspBuilder.setBridgeInitResponse(bridgeInitResponse);

            ResponseProtocol.Response response = rspBuilder.build();
            this._serializedResponsePackets.add(ResponseHelper.SerializeResponse(response));

            if (SocketServer.getLogger().getIsDetailedLogsEnabled()) {
                SocketServer.getLogger().getNCacheLog().Info("InitializeCommand.Execute", clientManager.getClientSocket().getInetAddress().toString() + " : " + clientManager.getClientID() + " connected to " + cmdInfo.BridgeId);
            }
        } catch (SecurityException sec) {
            if (SocketServer.getLogger().getIsErrorLogsEnabled()) {
                SocketServer.getLogger().getNCacheLog().Error("InitializeCommand.Execute", clientManager.getClientSocket().getInetAddress().toString() + " : " + clientManager.getClientID() + " failed to connect to " + cmdInfo.BridgeId + " Error: " + sec.toString());
            }
            this._serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(sec, command.getRequestID()));

        } catch (Exception exc) {
            if (SocketServer.getLogger().getIsErrorLogsEnabled()) {
                SocketServer.getLogger().getNCacheLog().Error("InitializeCommand.Execute", clientManager.getClientSocket().getInetAddress().toString() + " : " + clientManager.getClientID() + " failed to connect to " + cmdInfo.BridgeId + " Error: " + exc.toString());
            }
            this._serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));

        }
    }

    /**
     * Reads only the bridge-init sub-message; clientManager is not used.
     */
    private ConnectToBridgeCommand.CommandInfo ParseCommand(CommandProtocol.Command command, ClientManager clientManager) {
        ConnectToBridgeCommand.CommandInfo cmdInfo = new ConnectToBridgeCommand.CommandInfo();

        BridgeInitCommandProtocol.BridgeInitCommand bridgeInitCommand = command.getBridgeInitCommand();

        cmdInfo.BridgeId = bridgeInitCommand.getBridgeId();
        cmdInfo.ClientID = bridgeInitCommand.getClientId();
        cmdInfo.RequestId = new Long(bridgeInitCommand.getRequestId()).toString();
        cmdInfo.CacheID = bridgeInitCommand.getCacheId();
        cmdInfo.srcUniqueID = bridgeInitCommand.getSrcUniqueId();
        return cmdInfo;
    }
}
