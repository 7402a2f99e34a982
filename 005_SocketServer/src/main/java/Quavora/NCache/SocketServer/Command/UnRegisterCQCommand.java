/*
 * Unregisters a CQ for the requesting connection. ParseCommand copies the request ID and the
 * server and client unique IDs from the protobuf command. ExecuteCommand passes those IDs,
 * together with clientManager.getClientID(), to UnRegisterCQ on the cache behind an NCache command
 * executer. On success it appends an UNREGISTER_CQ response carrying the request ID. This class
 * keeps no operation-result field of its own; failures appear only as queued exception responses.
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.ICommandExecuter;
import Quavora.NCache.SocketServer.NCache;

import SocketServer.Command.CommandBase;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.common.protobuf.UnRegisterCQCommandProtocol;
import com.quavora.ncache.common.protobuf.UnRegisterCQResponseProtocol;

public class UnRegisterCQCommand extends CommandBase {

    /**
     * Protected so that subclasses can work with the values that the protected final ParseCommand
     * returns; clone copies the three strings.
     */
    protected static final class CommandInfo {

        public String RequestId;
        public String serverUniqueId;
        public String clientUniqueId;

        @Override
        public CommandInfo clone() {
            UnRegisterCQCommand.CommandInfo varCopy = new UnRegisterCQCommand.CommandInfo();
            varCopy.RequestId = this.RequestId;
            varCopy.serverUniqueId = serverUniqueId;
            varCopy.clientUniqueId = clientUniqueId;
            return varCopy;
        }
    }

    @Override
    public void ExecuteCommand(ClientManager clientManager, CommandProtocol.Command command)
    {
        CommandInfo cmdInfo = new CommandInfo();
        try {
            // Parse errors are not logged here; an exception response is queued unless immatureId
            // is "-2".
            cmdInfo = ParseCommand(command, clientManager).clone();
        } catch (RuntimeException exc) {
            if (!this.immatureId.equals("-2")) {
                _serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
            }
            return;
        }
        try {
            ICommandExecuter cmdExecuter = clientManager.getCmdExecuter();
            NCache nCache = (NCache) ((cmdExecuter instanceof NCache) ? cmdExecuter : null);

            // The connection's own client ID is passed alongside the two IDs taken from the
            // request.
            nCache.getCache().UnRegisterCQ(cmdInfo.serverUniqueId, cmdInfo.clientUniqueId, clientManager.getClientID());

            /**
             * *** Creating response for sending back ****
             */
            ResponseProtocol.Response response = ResponseProtocol.Response.newBuilder().
                    setUnRegisterCQResponse(UnRegisterCQResponseProtocol.UnRegisterCQResponse.newBuilder()).
                    setRequestId(Long.parseLong(cmdInfo.RequestId)).
                    setResponseType(ResponseProtocol.Response.Type.UNREGISTER_CQ).build();
            _serializedResponsePackets.add(ResponseHelper.SerializeResponse(response));

        } catch (Exception exc) {
            // Catching Exception rather than RuntimeException means checked exceptions raised
            // after parsing also become exception responses.
            _serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
        }

    }

    /**
     * Parses the command to get all the information.
     *
     * @param command the command received from the client
     * @param clientManager client connected to the server
     *
     */
    protected final CommandInfo ParseCommand(CommandProtocol.Command command, ClientManager clientManager) {
        CommandInfo cmdInfo = new CommandInfo();
        UnRegisterCQCommandProtocol.UnRegisterCQCommand unRegCQCommand = command.getUnRegisterCQCommand();

        // Stored as text and parsed back with Long.parseLong when the response is built, giving
        // the original number.
        cmdInfo.RequestId = (new Long(command.getRequestID())).toString();
        // Protobuf string getters return an empty string rather than null for unset fields, so
        // these IDs are never null.
        cmdInfo.serverUniqueId = unRegCQCommand.getServerUniqueId();
        cmdInfo.clientUniqueId = unRegCQCommand.getClientUniqueId();
        return cmdInfo;

    }

}
