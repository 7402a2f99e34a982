/*
 * Connects to a socket server as a client and drives it with length-framed protobuf commands.
 * initialize must run first: it opens the socket and registers with an INITIALIZE command under a
 * random client id. The other operations go through Call, which is synchronized. One request and
 * its answer therefore own the stream at a time, and each request gets the next request id. A lost
 * connection, or a CACHE_STOPPED_EVENT seen while waiting, fires the stopped event with the cache
 * id.
 */
package com.quavora.jvcache.web.caching;

import Quavora.NCache.Bridging.IBridgeCache;
import Quavora.NCache.Common.DataStructures.BridgeOpCodes;
import Quavora.NCache.Common.DataStructures.BridgeOperation;
import Quavora.NCache.Common.Event.NEvent;
import Quavora.NCache.Common.Stats.HPTime;

import Util.ResponseHelper;

import com.quavora.jvcache.runtime.exceptions.ConnectionException;
import com.quavora.jvcache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.common.protobuf.BridgeMakeTargetCacheActivePassiveCommandProtocol;
import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.HybridBulkCommandProtocol;
import com.quavora.ncache.common.protobuf.InitializeCommandProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;
import com.google.protobuf.ByteString;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

/**
 * A bridge's connection to a target cache: a client of the socket server of the cache's service.
 */
public class BridgeCache implements IBridgeCache {

    private final String _cacheId;
    private final String _server;
    private final int _port;
    /**
     * Fired from Call, possibly more than once, whenever the target is seen as stopped or
     * unreachable.
     */
    private final NEvent _targetCacheStopped = new NEvent("BridgeCache.TargetCacheStopped", null);
    private Socket _socket;
    private DataInputStream _input;
    /**
     * Read and changed only inside the synchronized Call. The first request gets id 1.
     */
    private long _requestId;

    public BridgeCache(String cacheId, String server, int port) {
        _cacheId = cacheId;
        _server = server;
        _port = port;
    }

    @Override
    public synchronized void initialize() throws Exception {
        // If this throws, _input is never set. Every later call needs both fields, so calls fail
        // until initialize succeeds.
        _socket = new Socket(_server, _port);
        _input = new DataInputStream(_socket.getInputStream());
        Call(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.INITIALIZE).setInitCommand(
                InitializeCommandProtocol.InitializeCommand.newBuilder().setCacheId(_cacheId).setClientId("bridge-" + UUID.randomUUID())), null);
    }

    /**
     * Applies the operations on the target; returns the operations that failed there, with why.
     */
    @Override
    public HashMap Replicate(BridgeOperation[] operations, boolean isStateTransfer) throws Exception {
        // The operations are serialized with CompactBinaryFormatter under an empty context and
        // sent as one HYBRID_BULK entry with flag 0. The answer is matched by request id.
        ResponseProtocol.Response response = Call(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.HYBRID_BULK)
                .setHybridBulkCommand(HybridBulkCommandProtocol.HybridBulkCommand.newBuilder().setFlag(0)
                        .addData(ByteString.copyFrom(CompactBinaryFormatter.toByteBuffer(operations, "")))), null);
        // The failed-operations map comes back as serialized bytes in the hybrid-bulk response and
        // is cast to HashMap.
        return (HashMap) CompactBinaryFormatter.fromByteBuffer(response.getHybridBulkResponse().getBinaryResult().toByteArray(), "");
    }

    @Override
    public void Clear() throws Exception {
        // Sends a single Clear operation, with a fixed key and the current time, through
        // Replicate. The returned map is ignored.
        Replicate(new BridgeOperation[]{new BridgeOperation(BridgeOpCodes.Clear, "$!Clear@NCache-1", new HPTime().getCurrentTime())}, false);
    }

    @Override
    public Object HeartBeat() throws Exception {
        // Waits for any HEART_BEAT response rather than for one with this request id.
        return Call(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.HEART_BEAT), ResponseProtocol.Response.Type.HEART_BEAT);
    }

    @Override
    public void MakeTargetCacheActivePassive(boolean isActive) throws Exception {
        Call(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.BRIDGE_MAKE_TARGET_CACHE_ACTIVE_PASSIVE)
                .setBridgeMakeTargetCacheActivePassiveCommand(BridgeMakeTargetCacheActivePassiveCommandProtocol.BridgeMakeTargetCacheActivePassiveCommand.newBuilder()
                        .setMakeCacheActive(isActive)), null);
    }

    @Override
    public String getUniqueID() {
        return _cacheId;
    }

    @Override
    public NEvent getTargetCacheStoppedEvent() {
        return _targetCacheStopped;
    }

    /**
     * Sends the command and reads until its answer: the response with its request id, or the
     * response of the type when one is given. A stopped cache or a lost connection is told.
     */
    private synchronized ResponseProtocol.Response Call(CommandProtocol.Command.Builder command, ResponseProtocol.Response.Type answerType) throws Exception {
        long requestId = ++_requestId;
        // This command also carries the request id inside its own sub-message, set to the same
        // value.
        if (command.hasBridgeMakeTargetCacheActivePassiveCommand()) {
            command.getBridgeMakeTargetCacheActivePassiveCommandBuilder().setRequestId(requestId);
        }
        try {
            // The frame uses the same 10-byte length header that the server reads.
            _socket.getOutputStream().write(ResponseHelper.Frame(command.setRequestID(requestId).build().toByteArray()));
            byte[] header = new byte[ResponseHelper.LENGTH_HEADER];
            while (true) {
                _input.readFully(header);
                byte[] data = new byte[Integer.parseInt(new String(header, StandardCharsets.US_ASCII).trim())];
                _input.readFully(data);
                ResponseProtocol.Response response = ResponseProtocol.Response.parseFrom(data);
                // The stopped notice is handled and the wait continues, because it is not the
                // answer.
                if (response.getResponseType() == ResponseProtocol.Response.Type.CACHE_STOPPED_EVENT) {
                    _targetCacheStopped.fireEvents(true, _cacheId);
                } else if (response.getResponseType() == ResponseProtocol.Response.Type.EXCEPTION && response.getRequestId() == requestId) {
                    throw new OperationFailedException(response.getException().getMessage());
                } else if (answerType == null ? response.getRequestId() == requestId : response.getResponseType() == answerType) {
                    return response;
                }
            }
        } catch (IOException e) {
            // Any I/O failure, including a closed stream, reports the target as stopped before
            // ConnectionException is thrown.
            _targetCacheStopped.fireEvents(true, _cacheId);
            throw new ConnectionException("The target cache " + _cacheId + " on " + _server + ":" + _port + " cannot be reached: " + e.getMessage());
        }
    }

    @Override
    public synchronized void dispose() {
        try {
            if (_socket != null) {
                // Close errors are ignored and the socket field is kept, so a later Call reports a
                // connection failure.
                _socket.close();
            }
        } catch (IOException e) {
        }
    }
}
