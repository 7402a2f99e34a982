package Quavora.NCache.ServiceControl;

import Quavora.NCache.Common.Exceptions.ManagementException;
import Quavora.NCache.Management.BridgeManagement.BridgeConfigurationManager;
import Quavora.NCache.Management.BridgeManagement.BridgeServer;
import Quavora.NCache.Management.RPC.RemoteBridgeServer;

import com.quavora.jvcache.runtime.util.TimeSpan;

import java.net.UnknownHostException;

public class NBridgeService extends ServiceBase  {


    public NBridgeService() throws UnknownHostException {
    }

    /**
     * Initializes a new instance of the <see cref="NBridgeService"/> class,
     * using the configured tcp or http port.
     *
     * @param server
     *            Server ip
     * @param up
     *            use tcp
     */
    public NBridgeService(String server, boolean up) throws UnknownHostException {
        // When up is true the TCP port is used, otherwise the HTTP port; the chosen value is
        // widened to long for the main constructor.
        this(server, up ? BridgeConfigurationManager.getS_tcpPort() : BridgeConfigurationManager.getS_httpPort(), up);
    }

    /**
     * Initializes a new instance of the <see cref="NBridgeService"/> class.
     *
     * @param server
     *            Server ip
     * @param up
     *            use tcp
     * @param remotePort
     *            remote port
     */
    public NBridgeService(String server, long remotePort, boolean up) throws UnknownHostException {
        super(server, remotePort, up);
    }

    /**
     * Connects to the bridge service, starting it if the first attempt fails
     *
     * @return Bridge server
     */
    public final BridgeServer GetBridgeServer(TimeSpan timeSpan) throws ManagementException {
        // Any exception on the first connect triggers Start and then exactly one retry. A connect
        // that returns normally is used as is and Start is not called.
        BridgeServer bgServer = null;
        try {
            bgServer = ConnectBridgeServer();
        } catch (Exception e) {
            try {
                Start(timeSpan);
                bgServer = ConnectBridgeServer();
            } catch (ManagementException ce) {
                throw ce;
            } catch (Exception ex) {
                throw new ManagementException(ex.getMessage(), ex);
            }
        }
        return bgServer;
    }

    /**
     * Connects to the bridge service
     *
     * @return bridge server object
     */
    public final BridgeServer ConnectBridgeServer() throws ManagementException, UnknownHostException {
        RemoteBridgeServer server = new RemoteBridgeServer(this);
        server.GetBridgeServerPort();
        return server;
    }

    /**
     * Starts the bridge service
     * <p>
     * The service runs in a process of its own; this waits for it to answer until the timeout.
     *
     * @param timeout
     *            time out
     */
    protected final void Start(TimeSpan timeout) throws ManagementException {
        long end = System.currentTimeMillis() + timeout.getTotalMiliSeconds();
        while (true) {
            try {
                new RemoteBridgeServer(this).GetBridgeServerPort();
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw new ManagementException("The bridge service on " + getServerName() + ":" + getPort() + " does not answer", e);
                }
            }
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                throw new ManagementException(e.getMessage(), e);
            }
        }
    }
}
