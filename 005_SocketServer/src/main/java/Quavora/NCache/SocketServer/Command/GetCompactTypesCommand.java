/*
 * Answers a GET_COMPACT_TYPES request with the cache's compact-serialization type registrations,
 * encoded as a protocol string by SerializationUtil. ParseCommand extracts whether the caller is a
 * .NET client. ExecuteCommand uses that flag to pick either the .NET or the Java type map from the
 * NCache executer held by the ClientManager. Failures in parsing or in the lookup are turned into
 * queued exception responses.
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.ICommandExecuter;
import Quavora.NCache.SocketServer.NCache;

import SocketServer.Command.CommandBase;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.GetCompactTypeResponseProtocol;
import com.quavora.ncache.common.protobuf.GetCompactTypesCommandProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.serialization.util.SerializationUtil;

public class GetCompactTypesCommand extends CommandBase {

    /**
     * Carries the parsed request id and client-platform flag; clone copies both fields.
     */
    protected static final class CommandInfo {

        public String RequestId;
        public boolean isDotNetClient;

        @Override
        public GetCompactTypesCommand.CommandInfo clone() {
            GetCompactTypesCommand.CommandInfo varCopy = new GetCompactTypesCommand.CommandInfo();

            varCopy.RequestId = this.RequestId;
            varCopy.isDotNetClient = this.isDotNetClient;
            return varCopy;
        }
    }

    @Override
    public void ExecuteCommand(ClientManager clientManager, CommandProtocol.Command command) {
        GetCompactTypesCommand.CommandInfo cmdInfo = new GetCompactTypesCommand.CommandInfo();
        try {
            cmdInfo = ParseCommand(command, clientManager).clone();

        } catch (Exception exc) {
            // Skipped when immatureId equals "-2"; the method returns in both cases.
            if (!this.immatureId.equals("-2")) {
                this._serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
            }
            return;
        }

        ICommandExecuter cmdExecuter = clientManager.getCmdExecuter();
        // The executer is used only as an NCache; any other executer type leaves nCache null.
        NCache nCache = (NCache) ((cmdExecuter instanceof NCache) ? cmdExecuter : null);
        try {
            // Starts empty so that a missing map for the caller's platform still yields a
            // response: a .NET client whose .NET map is null gets this initial string, even if a
            // Java map is registered.
            String compactTypesString = "";
            if (nCache.getCache().getCompactRegisteredTypesForDotNet() != null && cmdInfo.isDotNetClient) {
                compactTypesString = SerializationUtil.GetProtocolStringFromTypeMap(nCache.getCache().getCompactRegisteredTypesForDotNet());
            } else if (nCache.getCache().getCompactRegisteredTypesForJava() != null && !cmdInfo.isDotNetClient) {
                compactTypesString = SerializationUtil.GetProtocolStringFromTypeMap(nCache.getCache().getCompactRegisteredTypesForJava());
            }

            // The response uses the outer command's request id directly, not the string copy kept
            // in CommandInfo.
            ResponseProtocol.Response response = ResponseProtocol.Response.newBuilder().setGetCompactTypes(GetCompactTypeResponseProtocol.GetCompactTypeResponse.newBuilder().setCompactTypeString(compactTypesString)).setRequestId(command.getRequestID()).setResponseType(ResponseProtocol.Response.Type.GET_COMPACT_TYPES).build();
            this._serializedResponsePackets.add(ResponseHelper.SerializeResponse(response));

        } catch (Exception exc) {
            this._serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
        }
    }

    /**
     * The request id is stored as a decimal string, so 7 becomes "7"; clientManager is unused.
     */
    private GetCompactTypesCommand.CommandInfo ParseCommand(CommandProtocol.Command command, ClientManager clientManager) {
        GetCompactTypesCommand.CommandInfo cmdInfo = new GetCompactTypesCommand.CommandInfo();
        GetCompactTypesCommandProtocol.GetCompactTypesCommand getCompactTypesCommand = command.getGetCompactTypesCommand();

        cmdInfo.RequestId = new Long(command.getRequestID()).toString();
        cmdInfo.isDotNetClient = getCompactTypesCommand.getIsDotnetClient();
        return cmdInfo;
    }
}
