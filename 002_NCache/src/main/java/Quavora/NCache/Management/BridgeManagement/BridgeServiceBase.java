/*
 * Gives client code a wrapper around a BridgeServer obtained from an NBridgeService at a given
 * address and port. The constructor runs Initialize, which fetches the server and disposes the
 * service afterwards, and every later method uses the server fetched then. Most methods forward to
 * that server. GetBridges rekeys all configurations by lower-cased id, and GetBridgeStatus turns
 * any failure into a fixed status code. The nested StatusInfo turns a CacheStatus into display
 * text.
 */
package Quavora.NCache.Management.BridgeManagement;

import Quavora.NCache.Bridging.Configuration.BridgeConfiguration;
import Quavora.NCache.Common.Exceptions.ManagementException;
import Quavora.NCache.ServiceControl.NBridgeService;

import com.quavora.jvcache.runtime.exceptions.ArgumentNullException;
import com.quavora.jvcache.runtime.util.TimeSpan;

import java.net.UnknownHostException;
import java.util.HashMap;

public class BridgeServiceBase {

    public static enum CacheStatus {

        Unavailable,
        Registered,
        Running,
        InEvaluation,
        Expired,
        Activated;
    };

    /**
     * Holds a CacheStatus plus a text that Info recomputes from the status each time it is called.
     */
    public class StatusInfo {

        private static final String NODE_EXPIRED_MESSAGE = "Your license for using NCache has expired on {0}. Please contact sales@vendor.example for further terms and conditions.";
        private static final String NODE_EXPIRED_MESSAGE2 = "Your license for using NCache has expired. Please contact sales@vendor.example for further terms and conditions.";
        private String _info = "";
        public CacheStatus Status = CacheStatus.Unavailable;
        boolean IsCoordinatorInternal = false;

        public boolean isCoordinator() {
            return IsCoordinatorInternal;
        }

        public void setIsCoordinator(boolean status) {
            IsCoordinatorInternal = status;
        }

        /**
         * Overwrites the stored text based on the status. Expired picks the message with or
         * without the node name, depending on whether nodeName is empty. Registered, and the
         * statuses without their own case (InEvaluation and Activated), give "Stopped". Running
         * and Unavailable give the enum name. Text passed to the constructor is therefore replaced
         * on the first call.
         */
        public String Info(String nodeName) {
            switch (Status) {
                case Expired:
                    if (nodeName == null || nodeName.length() == 0) {
                        _info = NODE_EXPIRED_MESSAGE2;
                    } else {
                        _info = NODE_EXPIRED_MESSAGE + nodeName;
                    }
                    break;

                case Registered:
                    _info = "Stopped";
                    break;

                case Running:
                    _info = Status.toString();
                    break;
                case Unavailable:
                    _info = Status.toString();
                    break;
                default:
                    _info = "Stopped";
                    break;
            }
            return _info;
        }

        public StatusInfo() {
            this(CacheStatus.Unavailable);
        }

        public StatusInfo(CacheStatus status) {
            this(status, "");
        }

        public StatusInfo(CacheStatus status, String info) {
            Status = status;
            _info = info;
        }

        public boolean IsRunning() {
            return Status == CacheStatus.Running;
        }

        public boolean IsUnavailable() {
            return Status == CacheStatus.Unavailable;
        }

        public boolean IsExpired() {
            return Status == CacheStatus.Expired;
        }
    }
    private BridgeServer _server = null;
    private String _address;
    private int _port;
    private String _userId = "";
    private String _password = "";

    /**
     * Uses port 8260 when no port is given.
     */
    public BridgeServiceBase(String address) throws UnknownHostException, Exception {
        this(address, 8260);
    }

    public BridgeServiceBase(String address, int port) throws UnknownHostException, Exception {

        _address = address;
        _port = port;
        Initialize();

    }

    /**
     * The service is disposed in finally whether or not fetching the server succeeds; only the
     * returned server reference is kept.
     */
    protected void Initialize() throws UnknownHostException, Exception {
        NBridgeService nbService = new NBridgeService(_address, _port, true);
        try {
            _server = nbService.GetBridgeServer(new TimeSpan(0, 30));

        } finally {
            nbService.dispose();
        }

    }

    protected BridgeServer getBridgeServer() {
        return _server;
    }

    /**
     * Passes the stored credentials, which start as empty strings.
     */
    public HashMap GetBridges() throws Exception {
        return GetBridges(_userId, _password);
    }

    /**
     * Builds a new map from the server's full configuration list keyed by lower-cased id, so a
     * later id that lower-cases to the same key replaces an earlier one. A null list gives an
     * empty map.
     */
    public HashMap GetBridges(String userId, String password) throws Exception {
        try {

            HashMap bridgeList = new HashMap();
            BridgeConfiguration[] configs = _server.GetAllBridgesConfiguration();
            if (configs != null) {
                for (int i = 0; i < configs.length; i++) {
                    bridgeList.put(configs[i].getID().toLowerCase(), configs[i]);
                }
            }
            return bridgeList;
        } catch (Exception e) {
            throw e;
        }
    }

    public boolean IsBridgeRegistered(String bridgeID) throws ManagementException, ArgumentNullException {
        return _server.IsBridgeRegistered(bridgeID);
    }

    public HashMap GetRunningBridges() {
        return _server.GetRunningBridges();
    }

    

    /**
     * Any failure from the server, including a null id, yields a BridgeStatus built from one fixed
     * code instead of an exception.
     */
    public BridgeStatus GetBridgeStatus(String bridgeId) {

        try {
            return _server.GetBridgeStatus(bridgeId);
        } catch (Exception exp) {
            return new BridgeStatus((byte) 7);
        }
    }

    /**
     * Forwards directly; the server itself returns false when it cannot find or ask the bridge.
     */
    public boolean IsActiveNode(String bridgeID) {
        return _server.IsActiveNode(bridgeID);

    }
}
