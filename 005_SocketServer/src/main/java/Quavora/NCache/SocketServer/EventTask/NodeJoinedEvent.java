/*
 * Pushes a NODE_JOINED_EVENT response that describes a cluster address and a server address, plus
 * a reconnect flag.
 */
package Quavora.NCache.SocketServer.EventTask;

import Quavora.NCache.Common.Net.Address;
import Quavora.NCache.SocketServer.ConnectionManager;

import com.quavora.ncache.common.protobuf.NodeJoinedEventResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

public final class NodeJoinedEvent implements IEventTask {

    private final String _cacheId;
    private final Address _clusterAddress;
    private final Address _serverAddress;
    private final String _clientId;
    private final boolean _reconnect;

    public NodeJoinedEvent(String cacheId, Address clusterAddress, Address serverAddress, String clientId, boolean reconnect) {
        _cacheId = cacheId;
        _clusterAddress = clusterAddress;
        _serverAddress = serverAddress;
        _clientId = clientId;
        _reconnect = reconnect;
    }

    @Override
    public void Process() {
        // Each address becomes textual IP from getHostAddress and a port as a decimal string, e.g.
        // port 8250 is sent as "8250". The reconnect flag is copied as given.
        ConnectionManager.SendToClient(_clientId, ResponseProtocol.Response.newBuilder()
                .setNodeJoinedEvent(NodeJoinedEventResponseProtocol.NodeJoinedEventResponse.newBuilder()
                        .setClusterIp(_clusterAddress.getIpAddress().getHostAddress()).setClusterPort(String.valueOf(_clusterAddress.getPort()))
                        .setServerIp(_serverAddress.getIpAddress().getHostAddress()).setServerPort(String.valueOf(_serverAddress.getPort()))
                        .setReconnect(_reconnect))
                .setResponseType(ResponseProtocol.Response.Type.NODE_JOINED_EVENT).build());
    }
}
