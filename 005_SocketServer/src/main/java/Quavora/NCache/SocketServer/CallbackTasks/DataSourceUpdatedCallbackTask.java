/*
 * A callback task that sends a client a DS_UPDATE_CALLBACK response. The response carries the
 * callback id, the operation code's ordinal and the result serialized with CompactBinaryFormatter.
 */
package Quavora.NCache.SocketServer.CallbackTasks;

import Quavora.NCache.Caching.OpCode;
import Quavora.NCache.SocketServer.ConnectionManager;

import com.quavora.ncache.common.protobuf.DSUpdatedCallbackResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;
import com.google.protobuf.ByteString;

import java.io.IOException;

/**
 * Tells a client that the data source was updated for its write-behind operation.
 */
public final class DataSourceUpdatedCallbackTask implements ICallbackTask {

    private final short _id;
    private final Object _result;
    private final OpCode _opCode;
    private final String _clientId;

    public DataSourceUpdatedCallbackTask(short id, Object result, OpCode opCode, String clientId) {
        _id = id;
        _result = result;
        _opCode = opCode;
        _clientId = clientId;
    }

    @Override
    public void Process() {
        try {
            // The op code goes out as its enum ordinal, so the order of OpCode's constants fixes
            // the numbers that clients receive. Reordering them changes what every client reads.
            ConnectionManager.SendToClient(_clientId, ResponseProtocol.Response.newBuilder()
                    .setDsUpdatedCallback(DSUpdatedCallbackResponseProtocol.DSUpdatedCallbackResponse.newBuilder().setCallbackId(_id)
                            .setOpCode(_opCode.ordinal()).setResult(ByteString.copyFrom(CompactBinaryFormatter.toByteBuffer(_result, ""))))
                    .setResponseType(ResponseProtocol.Response.Type.DS_UPDATE_CALLBACK).build());
        } catch (IOException e) {
            // Process declares no checked exceptions, so a serialization failure is rethrown
            // unchecked to whoever runs the task.
            throw new IllegalStateException(e);
        }
    }
}
