/*
 * Holds one bridge server address. Two servers are equal when their ports and host names match,
 * and a null name is compared as the text "null".
 */
package Quavora.NCache.BridgeClient.Configuration;

/**
 * A bridge server: host name and port.
 */
public class RemoteServer {

    private final String _name;
    private final int _port;

    public RemoteServer(String name, int port) {
        _name = name;
        _port = port;
    }

    public String getName() {
        return _name;
    }

    public int getPort() {
        return _port;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof RemoteServer && _port == ((RemoteServer) obj)._port && String.valueOf(_name).equals(String.valueOf(((RemoteServer) obj)._name));
    }

    @Override
    public int hashCode() {
        // Hashes the same String.valueOf form that equals compares, so equal servers share a hash;
        // name "a" with port 1 gives 97*31+1 = 3008.
        return String.valueOf(_name).hashCode() * 31 + _port;
    }
}
