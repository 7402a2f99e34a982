/*
 * Answers a GET_ENCRYPTION request with the cache's encryption info, serialized by
 * CompactBinaryFormatter and wrapped as protobuf bytes in a queued response. Parsing records only
 * the request id, and the NCache executer on the ClientManager supplies the data.
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.ICommandExecuter;
import Quavora.NCache.SocketServer.NCache;

import SocketServer.Command.CommandBase;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.GetEncryptionResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;
import com.google.protobuf.ByteString;

import java.util.HashMap;

public class GetEncryptionCommand extends CommandBase {

    protected static final class CommandInfo {

        public String RequestId;

        @Override
        public GetEncryptionCommand.CommandInfo clone() {
            GetEncryptionCommand.CommandInfo varCopy = new GetEncryptionCommand.CommandInfo();

            varCopy.RequestId = this.RequestId;

            return varCopy;
        }
    }

    @Override
    public void ExecuteCommand(ClientManager clientManager, CommandProtocol.Command command) throws Exception {
        GetEncryptionCommand.CommandInfo cmdInfo = new GetEncryptionCommand.CommandInfo();
        // Assigned on both branches below before it is copied into the response.
        byte[] encryption;

        try {
            cmdInfo = ParseCommand(command, clientManager).clone();

        } catch (Exception exc) {
            if (!this.immatureId.equals("-2")) {
                this._serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
            }
            return;
        }

        ICommandExecuter cmdExecuter = clientManager.getCmdExecuter();
        NCache nCache = (NCache) ((cmdExecuter instanceof NCache) ? cmdExecuter : null);

        // Only RuntimeException is caught here. Checked exceptions from serialization propagate
        // out of ExecuteCommand, which declares throws Exception, so no exception response is
        // queued for them.
        try {
            if (nCache.getCache().getEncryptionInfo() != null) {
                encryption = CompactBinaryFormatter.toByteBuffer(nCache.getCache().getEncryptionInfo(), "");
            } else {
                encryption = CompactBinaryFormatter.toByteBuffer(new HashMap(), "");
            }
            GetEncryptionResponseProtocol.GetEncryptionResponse.Builder encryptionRes = GetEncryptionResponseProtocol.GetEncryptionResponse.newBuilder();
            // copyFrom copies the array into an immutable ByteString, so later changes to
            // encryption do not affect the response.
            encryptionRes.setEncryptionString(ByteString.copyFrom(encryption));
            ResponseProtocol.Response response = ResponseProtocol.Response.newBuilder().setGetEncryptionResponse(encryptionRes.build()).setRequestId(command.getRequestID()).setResponseType(ResponseProtocol.Response.Type.GET_ENCRYPTION).build();
            this._serializedResponsePackets.add(ResponseHelper.SerializeResponse(response));
        } catch (RuntimeException exc) {
            this._serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
        }
    }

    private GetEncryptionCommand.CommandInfo ParseCommand(CommandProtocol.Command command, ClientManager clientManager) {
        GetEncryptionCommand.CommandInfo cmdInfo = new GetEncryptionCommand.CommandInfo();

        // The sub-message is fetched but none of its fields are read; only the outer request id is
        // kept.
        command.getGetEncryptionCommand();

        cmdInfo.RequestId = new Long(command.getRequestID()).toString();
        return cmdInfo;
    }
}
