/*
 * A callback task that sends a client an ASYNC_OP_COMPLETED_CALLBACK response. The client and
 * callback id come from the AsyncCallbackInfo inside the result array.
 */
package Quavora.NCache.SocketServer.CallbackTasks;

import Quavora.NCache.Caching.AsyncCallbackInfo;
import Quavora.NCache.SocketServer.ConnectionManager;

import com.quavora.ncache.common.protobuf.AsyncOperationCompletedCallbackResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

/**
 * Tells a client that an operation it started asynchronously completed. The result is
 * {key, AsyncCallbackInfo, outcome}; an exception as the outcome means failure.
 */
public final class AsyncOpCompletedCallback implements ICallbackTask {

    private final Object _opCode;
    private final Object[] _result;
    private final String _cacheId;

    public AsyncOpCompletedCallback(Object opCode, Object result, String cacheId) {
        _opCode = opCode;
        // The cast fails with ClassCastException at construction if result is not an Object array.
        // Process then reads indexes 0 to 2.
        _result = (Object[]) result;
        _cacheId = cacheId;
    }

    @Override
    public void Process() {
        // The target client is taken from the callback info, not from a field of this task.
        AsyncCallbackInfo info = (AsyncCallbackInfo) _result[1];
        // The key is sent through String.valueOf, so a null key goes out as "null". The callback
        // id must be a Short. Success is true for any outcome that is not an Exception, null
        // included; for example, an outcome of Boolean.FALSE still counts as success.
        ConnectionManager.SendToClient(info.getClient(), ResponseProtocol.Response.newBuilder()
                .setAsyncOpCompletedCallback(AsyncOperationCompletedCallbackResponseProtocol.AsyncOperationCompletedCallbackResponse.newBuilder()
                        .setKey(String.valueOf(_result[0])).setCallbackId((Short) info.getCallback()).setSuccess(!(_result[2] instanceof Exception)))
                .setResponseType(ResponseProtocol.Response.Type.ASYNC_OP_COMPLETED_CALLBACK).build());
    }
}
