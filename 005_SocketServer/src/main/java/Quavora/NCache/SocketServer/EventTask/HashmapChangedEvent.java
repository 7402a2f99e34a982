/*
 * Pushes a HASHMAP_CHANGED_EVENT response whose table field holds the serialized new hashmap.
 */
package Quavora.NCache.SocketServer.EventTask;

import Quavora.NCache.Common.DataStructures.NewHashmap;
import Quavora.NCache.SocketServer.ConnectionManager;

import com.quavora.ncache.common.protobuf.HashmapChangedEventResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;
import com.google.protobuf.ByteString;

import java.io.IOException;

public final class HashmapChangedEvent implements IEventTask {

    private final String _cacheId;
    private final String _clientId;
    private final NewHashmap _newHashmap;
    private final boolean _isDotNetClient;

    public HashmapChangedEvent(String cacheId, String clientId, NewHashmap newHashmap, boolean isDotNetClient) {
        _cacheId = cacheId;
        _clientId = clientId;
        _newHashmap = newHashmap;
        _isDotNetClient = isDotNetClient;
    }

    @Override
    public void Process() {
        try {
            // The map is serialized with CompactBinaryFormatter under the cache id at send time,
            // and the resulting bytes are copied into the protobuf message.
            ConnectionManager.SendToClient(_clientId, ResponseProtocol.Response.newBuilder()
                    .setHashmapChangedEvent(HashmapChangedEventResponseProtocol.HashmapChangedEventResponse.newBuilder()
                            .setTable(ByteString.copyFrom(CompactBinaryFormatter.toByteBuffer(_newHashmap, _cacheId))))
                    .setResponseType(ResponseProtocol.Response.Type.HASHMAP_CHANGED_EVENT).build());
        } catch (IOException e) {
            // Serialization's IOException becomes an IllegalStateException, which the callback
            // consumer catches and logs. The client then receives no event.
            throw new IllegalStateException(e);
        }
    }
}
