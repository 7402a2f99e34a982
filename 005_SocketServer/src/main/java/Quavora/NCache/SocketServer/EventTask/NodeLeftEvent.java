/*
 * Pushes a NODE_LEFT_EVENT response that carries a node's cluster address and server address.
 */
package Quavora.NCache.SocketServer.EventTask;

import Quavora.NCache.Common.Net.Address;
import Quavora.NCache.SocketServer.ConnectionManager;

import com.quavora.ncache.common.protobuf.NodeLeftEventResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

public final class NodeLeftEvent implements IEventTask {

    private final String _cacheId;
    private final Address _clusterAddress;
    private final Address _serverAddress;
    private final String _clientId;

    public NodeLeftEvent(String cacheId, Address clusterAddress, Address serverAddress, String clientId) {
        _cacheId = cacheId;
        _clusterAddress = clusterAddress;
        _serverAddress = serverAddress;
        _clientId = clientId;
    }

    @Override
    public void Process() {
        // Each address is split into host-address text and a decimal port string, as in the joined
        // event. The body is built completely before the response.
        NodeLeftEventResponseProtocol.NodeLeftEventResponse event = NodeLeftEventResponseProtocol.NodeLeftEventResponse.newBuilder()
                .setClusterIp(_clusterAddress.getIpAddress().getHostAddress()).setClusterPort(String.valueOf(_clusterAddress.getPort()))
                .setServerIp(_serverAddress.getIpAddress().getHostAddress()).setServerPort(String.valueOf(_serverAddress.getPort())).build();
        // The body goes into the response as its serialized bytes rather than as a nested builder.
        ConnectionManager.SendToClient(_clientId, ResponseProtocol.Response.newBuilder().setNodeLeftEvent(event.toByteString())
                .setResponseType(ResponseProtocol.Response.Type.NODE_LEFT_EVENT).build());
    }
}
