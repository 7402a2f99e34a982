/*
 * Keeps the list of remote servers a bridge client can connect to, together with the socket timing
 * settings. The constructor builds one RemoteServer per host, all on the same port. AddServer
 * grows the array by copying it, and getNextServer walks it round-robin. The timing getters read
 * SocketServerConfig values in seconds and return milliseconds, using its defaults when no config
 * object is present.
 */
package Quavora.NCache.BridgeClient.Configuration;

public class ClientConfiguration {


    private static String FILENAME = "bridgeclient.jvcconf";
    private static String DIRNAME = "Config";
    private int _currentServer = 0;
    private String _bridgeId;
    private int _serverPort = -1;
    private boolean _balanceNodes = true;
    private SocketServerConfig _socketServerConfig = new SocketServerConfig();
    private BridgeConfig _brigeConfig = new BridgeConfig();

    /**
     * A null or empty server list leaves the array null, so getServerCount gives 0 and
     * getNextServer gives null until AddServer is called. For example, two hosts with port 9900
     * become two RemoteServer entries, both on 9900.
     */
    public ClientConfiguration(String bridgeId, String[] servers, int port) {
        _bridgeId = bridgeId;
        if (servers != null && servers.length > 0) {
            RemoteServer[] remoteServers = new RemoteServer[servers.length];

            for (int i = 0; i < remoteServers.length; i++) {
                remoteServers[i] = new RemoteServer(servers[i], port);
            }

            _brigeConfig.setRemoteServers(remoteServers);
        }
    }

    /**
     * Get Number of servers in configuration
     *
     */
    public final int getServerCount() {
        return (_brigeConfig != null && _brigeConfig.getRemoteServers() != null) ? _brigeConfig.getRemoteServers().length : 0;
    }

    public final boolean getBalanceNodes() {
        return _balanceNodes;
    }

    public final void setBalanceNodes(boolean value) {
        _balanceNodes = value;
    }

    /**
     * Adds a server to the config
     *
     */
    public final void AddServer(RemoteServer server) {
        // A server already present by equals is ignored. Otherwise the array is copied into one a
        // slot larger with the new server last, and any null slots stay null in the copy.
        if (_brigeConfig != null && server != null) {
            boolean contains = false;

            RemoteServer[] servers = _brigeConfig.getRemoteServers();
            RemoteServer[] newServers = servers;
            if (servers != null) {
                for (int i = 0; i < servers.length; i++) {
                    RemoteServer current = servers[i];

                    if (current != null && current.equals(server)) {
                        contains = true;
                    }
                }

                if (!contains) {
                    newServers = new RemoteServer[servers.length + 1];
                    for (int i = 0; i < servers.length; i++) {
                        RemoteServer current = servers[i];

                        if (current != null) {
                            newServers[i] = current;
                        }
                    }

                    newServers[newServers.length - 1] = server;
                }
            } else {
                newServers = new RemoteServer[]{server};
            }

            _brigeConfig.setRemoteServers(newServers);
        }
    }

    /**
     * Removes the server from the config
     *
     */
    public final void RemoveServer(RemoteServer server) {
    }

    /**
     * Gets the next ip address from the config server list
     *
     */
    public final RemoteServer getNextServer() {
        // Returns the servers in order and wraps back to the first. With three servers, successive
        // calls return indexes 0, 1, 2, 0, and the position is kept between calls.
        RemoteServer nextServer = null;

        if (_brigeConfig != null) {
            RemoteServer[] remoteServers = _brigeConfig.getRemoteServers();
            if (remoteServers != null && remoteServers.length > 0) {
                nextServer = remoteServers[_currentServer];

                _currentServer++;
                if (_currentServer > remoteServers.length - 1) {
                    _currentServer = 0;
                }
            }
        }

        return nextServer;
    }

    /**
     * Gets time out in milliseconds against a client operation
     *
     */
    public final int getTimeout() {
        // Converts seconds to milliseconds, so the default of 90 becomes 90000.
        int timeout = 1000 * ((_socketServerConfig != null) ? _socketServerConfig.getTimeout() : SocketServerConfig.DEFAULT_OP_TIMEOUT);
        return timeout;
    }

    public final int getConnectionTimeout() {
        int contimeout = 1000 * ((_socketServerConfig != null) ? _socketServerConfig.getConnectionTimeout() : SocketServerConfig.DEFAULT_CON_TIMEOUT);

        return contimeout;
    }

    /**
     * Retries is a count, not a time, so no conversion is applied.
     */
    public final int getConnectionRetries() {
        int retries = (_socketServerConfig != null) ? _socketServerConfig.getNumOfRetries() : SocketServerConfig.DEFAULT_RETRIES;

        return retries;
    }

    public final int getRetryInterval() {
        // The default of 1 second becomes 1000 ms.
        int retryInterval = 1000 * ((_socketServerConfig != null) ? _socketServerConfig.getRetryInterval() : SocketServerConfig.DEFAULT_RETRY_INTERVAL);
        return retryInterval;
    }
}
