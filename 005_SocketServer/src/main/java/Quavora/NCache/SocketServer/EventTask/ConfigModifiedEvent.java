/*
 * Pushes a CONFIG_MODIFIED_EVENT response that carries the hot configuration serialized to bytes.
 */
package Quavora.NCache.SocketServer.EventTask;

import Quavora.NCache.Caching.Util.HotConfig;
import Quavora.NCache.SocketServer.ConnectionManager;

import com.quavora.ncache.common.protobuf.ConfigModifiedEventResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;
import com.google.protobuf.ByteString;

import java.io.IOException;

public final class ConfigModifiedEvent implements IEventTask {

    private final HotConfig _hotConfig;
    private final String _cacheId;
    private final String _clientId;

    public ConfigModifiedEvent(HotConfig hotConfig, String cacheId, String clientId) {
        _hotConfig = hotConfig;
        _cacheId = cacheId;
        _clientId = clientId;
    }

    @Override
    public void Process() {
        try {
            // The configuration is serialized with CompactBinaryFormatter, using the cache id as
            // context, when Process runs rather than when the task is built.
            ConnectionManager.SendToClient(_clientId, ResponseProtocol.Response.newBuilder()
                    .setConfigModifiedEvent(ConfigModifiedEventResponseProtocol.ConfigModifiedEventResponse.newBuilder()
                            .setHotConfig(ByteString.copyFrom(CompactBinaryFormatter.toByteBuffer(_hotConfig, _cacheId))))
                    .setResponseType(ResponseProtocol.Response.Type.CONFIG_MODIFIED_EVENT).build());
        } catch (IOException e) {
            // The wrapper is a RuntimeException, so the callback consumer logs it and moves on to
            // the next task. Nothing reaches the client.
            throw new IllegalStateException(e);
        }
    }
}
