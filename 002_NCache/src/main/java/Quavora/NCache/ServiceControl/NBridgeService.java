package Quavora.NCache.ServiceControl;

import Quavora.NCache.Common.Exceptions.ManagementException;
import Quavora.NCache.Management.BridgeManagement.BridgeConfigurationManager;
import Quavora.NCache.Management.BridgeManagement.BridgeServer;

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
        this(server, (long) ((up ? BridgeConfigurationManager.getS_tcpPort() : BridgeConfigurationManager.getS_httpPort())), up);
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
            bgServer = (BridgeServer) (ConnectBridgeServer());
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
        return null;
    }

    /**
     * Starts the bridge service
     *
     * @param timeout
     *            time out
     */
    protected final void Start(TimeSpan timeout) throws ManagementException {
    }
}
