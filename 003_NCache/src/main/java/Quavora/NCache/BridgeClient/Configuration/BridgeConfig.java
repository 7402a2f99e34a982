/*
 * Holds a bridge id and its array of remote servers. The getter returns the stored array itself,
 * and ClientConfiguration replaces the whole array when it adds a server.
 */
package Quavora.NCache.BridgeClient.Configuration;

public class BridgeConfig {

    protected String _id;
    protected RemoteServer[] _remoteServers;

    public final String getID() {
        return _id;
    }

    public final void setID(String value) {
        _id = value;
    }

    public final RemoteServer[] getRemoteServers() {
        return _remoteServers;
    }

    public final void setRemoteServers(RemoteServer[] value) {
        _remoteServers = value;
    }
}
