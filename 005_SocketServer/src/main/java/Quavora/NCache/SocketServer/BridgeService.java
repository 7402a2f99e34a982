/*
 * Starts the bridge service. It reads its settings, installs one BridgeServer as the shared
 * instance and bridge provider, and starts every configured bridge. It then opens the client
 * socket listener and the management RPC listener, and registers a shutdown hook that disposes the
 * server. The steps run in a fixed order: bridges exist before any source cache can connect, and
 * the port kept in BridgeServer is the one the listener reports.
 */
package Quavora.NCache.SocketServer;

import Quavora.NCache.Bridging.Configuration.BridgeConfiguration;
import Quavora.NCache.Management.BridgeManagement.BridgeConfigurationManager;
import Quavora.NCache.Management.BridgeManagement.BridgeServer;

import java.net.InetAddress;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

/**
 * The bridge service. It starts the registered bridges, serves source caches on ip:port (9900
 * and all addresses unless set in jvc-bridge.properties) and management on
 * ip:management-port (8260), until stopped.
 */
public class BridgeService {

    /**
     * The latch is never counted down, so the main thread waits forever and the process ends only
     * through JVM shutdown, which runs the hook that Start registers.
     */
    public static void main(String[] args) throws Exception {
        Start();
        new CountDownLatch(1).await();
    }

    public static BridgeServer Start() throws Exception {
        Properties settings = BridgeConfigurationManager.getSettings();
        // A missing "ip" setting gives null, and that null goes to both the socket listener and
        // the RPC listener.
        InetAddress ip = settings.getProperty("ip") == null ? null : InetAddress.getByName(settings.getProperty("ip"));
        BridgeServer.setBridgeCacheFactory(new BridgeCacheFactory());
        BridgeServer server = new BridgeServer();
        BridgeServer.setInstance(server);
        // A non-numeric "port" value throws NumberFormatException here, before any bridge starts.
        BridgeServer.setBridgeServerPort(Integer.parseInt(settings.getProperty("port", "9900")));
        BridgeProvider.setProvider(server);
        for (BridgeConfiguration config : server.GetAllBridgesConfiguration()) {
            server.StartBridge(config.getID(), null, null);
        }
        // The listener starts only after every configured bridge has been started, so a source
        // cache that connects finds its bridge already running.
        ConnectionManager.Start(ip, BridgeServer.getBridgeServerPort());
        // BridgeServer takes the port that ConnectionManager reports after starting, in place of
        // the configured one.
        BridgeServer.setBridgeServerPort(ConnectionManager.getServerPort());
        BridgeProvider.getBridgeRPCService().Start(ip, BridgeConfigurationManager.getS_tcpPort());
        // The hook is registered last, so if an earlier step throws, no hook disposes the server.
        Runtime.getRuntime().addShutdownHook(new Thread(server::Dispose));
        return server;
    }
}
