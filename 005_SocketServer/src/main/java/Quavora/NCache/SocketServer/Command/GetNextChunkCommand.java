/*
 * Serves one page of a cache enumeration. ParseCommand turns the protobuf pointer into an
 * EnumerationPointer and builds an OperationContext carrying the intended recipient and the
 * client's last view id. ExecuteCommand passes both to the NCache executer to fetch the next
 * chunk, then stores the request pointer in the ClientManager's enumeration-pointer map keyed by
 * pointer id. The reply returns the chunk's keys and the chunk's own pointer, and echoes back the
 * intended recipient from the context.
 */
package Quavora.NCache.SocketServer.Command;

import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Common.DataStructures.EnumerationDataChunk;
import Quavora.NCache.Common.DataStructures.EnumerationPointer;
import Quavora.NCache.Common.Util.EnumerationPointerConversionUtil;
import Quavora.NCache.SocketServer.ClientManager;
import Quavora.NCache.SocketServer.ICommandExecuter;
import Quavora.NCache.SocketServer.NCache;

import SocketServer.Command.CommandBase;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.GetNextChunkCommandProtocol;
import com.quavora.ncache.common.protobuf.GetNextChunkResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

public class GetNextChunkCommand extends CommandBase {

    /**
     * Request state; clone is shallow, so Pointer and OperationContext are shared with the parsed
     * instance.
     */
    private static final class CommandInfo {

        public String RequestId;
        public EnumerationPointer Pointer;
        public OperationContext OperationContext;

        @Override
        public GetNextChunkCommand.CommandInfo clone() {
            GetNextChunkCommand.CommandInfo varCopy = new GetNextChunkCommand.CommandInfo();

            varCopy.RequestId = this.RequestId;
            varCopy.Pointer = this.Pointer;
            varCopy.OperationContext = this.OperationContext;

            return varCopy;
        }
    }

    @Override
    public void ExecuteCommand(ClientManager clientManager, CommandProtocol.Command command) {
        GetNextChunkCommand.CommandInfo cmdInfo = new GetNextChunkCommand.CommandInfo();
        try {
            cmdInfo = ParseCommand(command, clientManager).clone();

        } catch (Exception exc) {
            if (!this.immatureId.equals("-2")) {
                this._serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
            }
            return;
        }

        try {
            ICommandExecuter cmdExecuter = clientManager.getCmdExecuter();
            NCache nCache = (NCache) ((cmdExecuter instanceof NCache) ? cmdExecuter : null);
            // The chunk is fetched before the pointer is recorded, so a failing fetch leaves the
            // client's pointer map unchanged.
            EnumerationDataChunk nextChunk = nCache.getCache().GetNextChunk(cmdInfo.Pointer, cmdInfo.OperationContext);

            // Both branches store the pointer under its id, replacing any earlier pointer with the
            // same id.
            if (!clientManager.getEnumerationPointers().containsKey(cmdInfo.Pointer.getId())) {
                clientManager.getEnumerationPointers().put(cmdInfo.Pointer.getId(), cmdInfo.Pointer);
            } else {
                clientManager.getEnumerationPointers().put(cmdInfo.Pointer.getId(), cmdInfo.Pointer);
            }

            GetNextChunkResponseProtocol.GetNextChunkResponse.Builder getNextChunkResponse = GetNextChunkResponseProtocol.GetNextChunkResponse.newBuilder();

            // A null data list adds no keys, giving a response that carries only the pointer.
            if (nextChunk.getData() != null) {
                getNextChunkResponse.addAllKeys(nextChunk.getData());
            }
            // The pointer sent back is the one from the chunk, not the request's, so the client
            // continues from the position the cache reports.
            getNextChunkResponse.setEnumerationPointer(EnumerationPointerConversionUtil.ConvertToProtobufEnumerationPointer(nextChunk.getPointer()));

            ResponseProtocol.Response response = ResponseProtocol.Response.newBuilder().setGetNextChunkResponse(getNextChunkResponse.build())
                    .setRequestId(Long.parseLong(cmdInfo.RequestId))
                    .setIntendedRecipient(cmdInfo.OperationContext
                            .GetValueByField(OperationContextFieldName.IntendedRecipient)
                            .toString())
                    .setResponseType(ResponseProtocol.Response.Type.GET_NEXT_CHUNK).build();

            this._serializedResponsePackets.add(Util.ResponseHelper.SerializeResponse(response));
        } catch (Exception exc) {
            this._serializedResponsePackets.add(ResponseHelper.SerializeExceptionResponse(exc, command.getRequestID()));
        }
    }

    private GetNextChunkCommand.CommandInfo ParseCommand(CommandProtocol.Command command, ClientManager clientManager) {
        GetNextChunkCommand.CommandInfo cmdInfo = new GetNextChunkCommand.CommandInfo();

        GetNextChunkCommandProtocol.GetNextChunkCommand getNextChunkCommand = command.getGetNextChunkCommand();

        // The request id is kept as a decimal string and parsed back to a long when the response
        // is built.
        cmdInfo.RequestId = new Long(command.getRequestID()).toString();

        cmdInfo.Pointer = EnumerationPointerConversionUtil.GetFromProtobufEnumerationPointer(getNextChunkCommand.getEnumerationPointer());

        String intendedRecepient = command.getIntendedRecipient();
        long lastViewId = command.getClientLastViewId();

        cmdInfo.OperationContext = new OperationContext();

        // These two fields are the only values the context carries into GetNextChunk.
        cmdInfo.OperationContext.Add(OperationContextFieldName.IntendedRecipient, intendedRecepient);
        cmdInfo.OperationContext.Add(OperationContextFieldName.ClientLastViewId, lastViewId);

        return cmdInfo;
    }
}
