/*
 * Routes one decoded client command to a fresh handler chosen by its type, runs it against the
 * client's connection and returns the serialized response packets. HEART_BEAT never reaches a
 * handler: it is put on the shared callback queue and gets no reply. An unknown type, or an
 * exception escaping a handler, gives exactly one exception response with the command's request
 * id. Handlers are created per call, so no state carries over between commands, and the
 * per-connection state lives in ClientManager.
 */
package Quavora.NCache.SocketServer;

import Quavora.NCache.SocketServer.Command.BridgeHeartBeatReceivedCommand;
import Quavora.NCache.SocketServer.Command.BridgeHybridBulkCommand;
import Quavora.NCache.SocketServer.Command.BridgeMakeTargetCacheActivePassiveCommand;
import Quavora.NCache.SocketServer.Command.BridgeSyncTimeCommand;
import Quavora.NCache.SocketServer.Command.ConnectToBridgeCommand;
import Quavora.NCache.SocketServer.Command.GetCompactTypesCommand;
import Quavora.NCache.SocketServer.Command.GetEncryptionCommand;
import Quavora.NCache.SocketServer.Command.GetLCCommand;
import Quavora.NCache.SocketServer.Command.GetNextChunkCommand;
import Quavora.NCache.SocketServer.Command.GetStateTransferInfoCommand;
import Quavora.NCache.SocketServer.Command.GetTransferableKeyListCommand;
import Quavora.NCache.SocketServer.Command.HeartBeat;
import Quavora.NCache.SocketServer.Command.HybridBulkCommand;
import Quavora.NCache.SocketServer.Command.InitializeCommand;
import Quavora.NCache.SocketServer.Command.OpenStreamCommand;
import Quavora.NCache.SocketServer.Command.ReadFromStreamCommand;
import Quavora.NCache.SocketServer.Command.RegisterCQCommand;
import Quavora.NCache.SocketServer.Command.RegisterNotificationCommand;
import Quavora.NCache.SocketServer.Command.SearchCQCommand;
import Quavora.NCache.SocketServer.Command.SearchEnteriesCQCommand;
import Quavora.NCache.SocketServer.Command.SetTransferablKeysListCommand;
import Quavora.NCache.SocketServer.Command.SignalEndOfStateTransferCommand;
import Quavora.NCache.SocketServer.Command.UnRegisterCQCommand;

import SocketServer.Command.CommandBase;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.CommandProtocol;

import java.util.Collections;
import java.util.List;

/**
 * Hands each command to its handler by the command's type. A client first binds itself to a
 * cache (INITIALIZE), a source cache to a bridge (BRIDGE_INIT).
 */
public class CommandManager {

    /**
     * Returns the packets to send back for this command, in order. The list may be empty, as for a
     * heartbeat, or hold one or more packets from the handler.
     */
    public static List<byte[]> ProcessCommand(ClientManager clientManager, CommandProtocol.Command command) {
        CommandBase handler;
        // Each case builds a new handler object, so a handler's response list and result flag
        // belong to this one command only.
        switch (command.getType()) {
            case INITIALIZE:
                handler = new InitializeCommand();
                break;
            case REGISTER_NOTIF:
                handler = new RegisterNotificationCommand();
                break;
            case GET_COMPACT_TYPES:
                handler = new GetCompactTypesCommand();
                break;
            case GET_ENCRYPTION:
                handler = new GetEncryptionCommand();
                break;
            case GET_LC_DATA:
                handler = new GetLCCommand();
                break;
            case GET_NEXT_CHUNK:
                handler = new GetNextChunkCommand();
                break;
            case OPEN_STREAM:
                handler = new OpenStreamCommand();
                break;
            case READ_FROM_STREAM:
                handler = new ReadFromStreamCommand();
                break;
            case REGISTER_CQ:
                handler = new RegisterCQCommand();
                break;
            case SEARCH_CQ:
                handler = new SearchCQCommand();
                break;
            case SEARCH_ENTRIES_CQ:
                handler = new SearchEnteriesCQCommand();
                break;
            case UNREGISTER_CQ:
                handler = new UnRegisterCQCommand();
                break;
            case HYBRID_BULK:
                handler = new HybridBulkCommand();
                break;
            case BRIDGE_INIT:
                handler = new ConnectToBridgeCommand();
                break;
            case BRIDGE_HYBRID_BULK:
                handler = new BridgeHybridBulkCommand();
                break;
            case BRIDGE_SYNC_TIME:
                handler = new BridgeSyncTimeCommand();
                break;
            case BRIDGE_SET_TRANSFERABLE_KEY_LIST:
                handler = new SetTransferablKeysListCommand();
                break;
            case BRIDGE_SIGNAL_END_OF_STATE_TRANSFER:
                handler = new SignalEndOfStateTransferCommand();
                break;
            case BRIDGE_GET_STATE_TRANSFER_INFO:
                handler = new GetStateTransferInfoCommand();
                break;
            case BRIDGE_GET_TRANSFERABLE_KEY_LIST:
                handler = new GetTransferableKeyListCommand();
                break;
            case BRIDGE_HEART_BEAT_RECEIVED:
                handler = new BridgeHeartBeatReceivedCommand();
                break;
            case BRIDGE_MAKE_TARGET_CACHE_ACTIVE_PASSIVE:
                handler = new BridgeMakeTargetCacheActivePassiveCommand();
                break;
            case HEART_BEAT:
                // The offer and notify happen under the queue's own monitor, which notify
                // requires. Without the synchronized block, notify would throw
                // IllegalMonitorStateException. The notify wakes a consumer waiting on the queue
                // to send the heartbeat.
                synchronized (ConnectionManager.getCallbackQueue()) {
                    ConnectionManager.getCallbackQueue().offer(new HeartBeat(clientManager.getClientID()));
                    ConnectionManager.getCallbackQueue().notify();
                }
                // Heartbeats produce no response packet for the caller to write.
                return Collections.emptyList();
            default:
                // Any type not listed above, including BRIDGE types without a case, is answered
                // with an UnsupportedOperationException response that names the type.
                return Collections.singletonList(ResponseHelper.SerializeExceptionResponse(
                        new UnsupportedOperationException("Unknown command: " + command.getType()), command.getRequestID()));
        }
        // The request id is stored on the handler as a decimal string before it runs. For example,
        // request id 42 becomes "42".
        handler.immatureId = Long.toString(command.getRequestID());
        try {
            handler.ExecuteCommand(clientManager, command);
        } catch (Exception e) {
            // An exception that escapes the handler replaces any packets the handler already added
            // with this single exception response.
            return Collections.singletonList(ResponseHelper.SerializeExceptionResponse(e, command.getRequestID()));
        }
        // When the handler catches its own errors, its exception response comes through here as an
        // ordinary packet.
        return handler.getSerializedResponsePackets();
    }
}
