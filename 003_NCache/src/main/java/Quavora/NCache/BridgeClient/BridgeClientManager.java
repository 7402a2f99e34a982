package Quavora.NCache.BridgeClient;

import Quavora.NCache.BridgeClient.Commands.BridgeHeartBeatReceivedCommand;
import Quavora.NCache.BridgeClient.Commands.BridgeSyncTimeCommand;
import Quavora.NCache.BridgeClient.Commands.CommandResponse;
import Quavora.NCache.BridgeClient.Commands.GetStateTranferInfoCommand;
import Quavora.NCache.BridgeClient.Commands.GetTransferableKeyListCommand;
import Quavora.NCache.BridgeClient.Commands.HybridBulkCommand;
import Quavora.NCache.BridgeClient.Commands.SetTranferableKeysListCommand;
import Quavora.NCache.BridgeClient.Commands.SignlEndOfStateTransferCommand;
import Quavora.NCache.BridgeClient.Communication.BridgeBroker;
import Quavora.NCache.BridgeClient.Communication.IBridgeEventListener;
import Quavora.NCache.BridgeClient.Configuration.SocketServerConfig;
import Quavora.NCache.Common.DataStructures.StateTransferInfo;
import Quavora.NCache.Common.Event.NEvent;
import Quavora.NCache.Common.Event.NEventEnd;
import Quavora.NCache.Common.Event.NEventStart;
import Quavora.NCache.Common.Logger.ILogger;

import com.quavora.jvcache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * Every Bridge Client, that wants to establishes connect with Bridge Server is
 * handled internally by using this class. All activity relevant to replication
 * and cluster is handled internally and are invisible to the user.
 */
public class BridgeClientManager implements IBridgeEventListener, IChannel {
    private String _bridgeId;
    private String[] _servers;
    /**
     * Default bridge server port. Initialize keeps it when the "port" property is missing, empty
     * or not a String.
     */
    private int _port = SocketServerConfig.DEFAULT_PORT;
    private String _clientId;

    private BridgeBroker _broker;
    private ILogger _ncacheLog;

    private boolean _isStarted;
    /*
     * Unique id of the source cache.
     */
    private String _srcCacheUniqueID;

    private String _cacheID;

    /**
     * gives Ncache logger object
     *
     * @return logger
     */
    private ILogger getNCacheLog() {
        return _ncacheLog;
    }

    public final String getCacheID() {
        return _cacheID;
    }

    public final void setCacheID(String value) {
        _cacheID = value;
    }

    public final String getSrcCacheUniqueID() {
        return _srcCacheUniqueID;
    }

    public final void setSrcCacheUniqueID(String value) {
        _srcCacheUniqueID = value;
    }

    public final boolean getIsReplicateToBridge() {
        if (_broker != null) {
            return _broker.getIsReplicateToBridge();
        }
        return false;
    }

    private NEvent _bridgeFunctionalEvent;
    private NEvent _queueFullEvent;

    private NEvent _startStateTransferEvent;
    private NEvent _bridgeStoppedEvent;

    private NEvent _bridgeClearOperationEnqueued;

    /**
     * Initializes a new instance of the BridgeClientManager class.
     *
     */
    public BridgeClientManager(ILogger NCacheLog, NEvent replicatorInitializedCallback) {
        try {
            // The id joins a random UUID, the local host name and the runtime name with colons. If
            // any part throws, the id is the random UUID alone.
            _clientId = UUID.randomUUID().toString() + ":"
                    + InetAddress.getLocalHost().getHostName() + ":"
                    + ManagementFactory.getRuntimeMXBean().getName();
        } catch (Exception ex) {
            _clientId = UUID.randomUUID().toString();
        }
        // The broker gets the logger parameter directly because _ncacheLog is assigned only after
        // this line.
        _broker = new BridgeBroker(NCacheLog, _clientId, this, replicatorInitializedCallback);
        _ncacheLog = NCacheLog;
        _bridgeFunctionalEvent = new NEvent(
            "BridgeClientManager.BridgeFunctional", _ncacheLog);
        _queueFullEvent = new NEvent(
            "BridgeClientManager.QueueFull", _ncacheLog);
        _startStateTransferEvent = new NEvent(
            "BridgeClientManager.StartStateTransfer", _ncacheLog);
        _bridgeStoppedEvent = new NEvent(
            "BridgeClientManager.BridgeStopped", _ncacheLog);
        _bridgeClearOperationEnqueued = new NEvent(
            "BridgeClientManager.BridgeClearOperation", _ncacheLog);
    }

    public void addBridgeFunctionalListner(NEventStart startListner, NEventEnd endListner) {
        _bridgeFunctionalEvent.addNEventListners(startListner, endListner);
    }

    public void removeBridgeFunctionalListner(NEventStart startListner) {
        _bridgeFunctionalEvent.removeNEventListners(startListner);
    }

    public void addQueueFullListner(NEventStart startListner, NEventEnd endListner) {
        _queueFullEvent.addNEventListners(startListner, endListner);
    }

    public void removeQueueFullListner(NEventStart startListner) {
        _queueFullEvent.removeNEventListners(startListner);
    }

    public void addStartStateTransferListner(NEventStart startListner, NEventEnd endListner) {
        _startStateTransferEvent.addNEventListners(startListner, endListner);
    }

    public void removeStartStateTransferListner(NEventStart startListner) {
        _startStateTransferEvent.removeNEventListners(startListner);
    }

    public void addBridgeStoppedListner(NEventStart startListner, NEventEnd endListner) {
        _bridgeStoppedEvent.addNEventListners(startListner, endListner);
    }

    public void removeBridgeStoppedListner(NEventStart startListner) {
        _bridgeStoppedEvent.removeNEventListners(startListner);
    }

    public void addBridgeClearOperationEnqueuedListner(NEventStart startListner, NEventEnd endListner) {
        _bridgeClearOperationEnqueued.addNEventListners(startListner, endListner);
    }

    public void removeBridgeClearOperationEnqueuedListner(NEventStart startListner) {
        _bridgeClearOperationEnqueued.removeNEventListners(startListner);
    }

    /**
     * Get status of the BridgeClient. True implies that it is started
     * successfully; otherwise False if it is not running.
     */
    public final boolean getIsStarted() {
        return _isStarted;
    }

    /**
     * Intializes the bridge client with the specified configuration.
     *
     * @param properties
     * @throws Exception
     */
    public final void Initialize(HashMap properties) throws Exception {
        try {
            // With null properties nothing is set and no error is raised. The server check below
            // runs only when properties are given.
            if (properties != null) {
                // Values that are not Strings are treated as absent.
                _bridgeId = (String) ((properties.get("id") instanceof String) ? properties.get("id") : null);
                String port = (String) ((properties.get("port") instanceof String) ? properties.get("port") : null);
                if (port != null && !port.equals("")) {
                    try {
                        // Any parse failure is reported as an invalid port. The parsed value is
                        // not range-checked.
                        this._port = Integer.parseInt(port);
                    } catch (Exception e) {
                        throw new Exception("Invalid bridge server port specified");
                    }
                }

                String servers = (String) ((properties.get("servers") instanceof String) ? properties.get("servers")
                        : null);

                if (servers != null && !servers.equals("")) {
                    // The limit -1 keeps empty trailing entries, so "a," yields "a" and an empty
                    // second server. Entries are not trimmed.
                    String[] splistList = servers.split("[,]", -1);
                    if (splistList != null) {
                        // At most two bridge servers are used.
                        int serversCount = splistList.length >= 2 ? 2 : 1;
                        // For "a,b,c" only "a" and "b" are kept.
                        this._servers = new String[serversCount];
                        for (int i = 0; i < serversCount; i++) {
                            this._servers[i] = splistList[i];
                        }
                    }
                }

                // This also fails when "servers" is missing or empty, because _servers is then
                // still null unless an earlier call set it.
                if (_servers == null || _servers.length == 0) {
                    throw new Exception("No bridge server node specified");
                }
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Starts this instance of the BridgeClientManager class.
     *
     * @throws Exception
     */
    public final void Start() throws Exception {
        try {
            _broker.StartServices(_bridgeId, _servers, _port, _cacheID, _srcCacheUniqueID);
            // _isStarted records the connection state only at this moment. Later drops show up
            // only through getIsConnected.
            _isStarted = _broker.getIsConnected();
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Stops this instance of the BridgeClientManager class.
     *
     * @throws Exception
     */
    private void Stop() throws Exception {
        try {
            _broker.StopServices();
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Stops and restarts this instance of the BridgeClientManager class.
     *
     * @throws Exception
     */
    public final void Restart() throws Exception {
        try {
            // If Stop throws, Start is not attempted.
            this.Stop();
            this.Start();
        } catch (Exception ex) {
            throw ex;
        }
    }

    public final boolean getIsConnected() {
        return _broker.getIsConnected();
    }

    /**
     * Establish Connection with Bridge server.
     *
     * @param retryCount
     * @param retryInterval
     */
    public final void EstablishConnection(int retryCount, int retryInterval, ConnectionEstablishedCallback callback) {
        // The arguments are packed in the order ReconnectWithBridgeServer unpacks them: count,
        // interval, callback.
        Object[] args = {retryCount, retryInterval, callback};
        Thread reconnectBridge = new Thread(new Runnable() {
            @Override
            public void run() {
                ReconnectWithBridgeServer(args);
            }
        });
        // Returns at once. The connection attempts and the callback run on this new thread.
        reconnectBridge.start();
    }

    private void ReconnectWithBridgeServer(Object info) {

        // info holds: retryCount, retryInterval, callback
        Object[] parameters = (Object[]) ((info instanceof Object[]) ? info : null);
        int retryCount = (Integer) parameters[0];
        int retryInterval = (Integer) parameters[1];
        ConnectionEstablishedCallback callback = (ConnectionEstablishedCallback) parameters[2];

        boolean connected = false;
        // Makes at most retryCount attempts until Connect returns true, sleeping retryInterval
        // milliseconds after each failure. An interrupted sleep is ignored and the loop goes on.
        do {
            connected = _broker.Connect();
            if (!connected) {
                try {
                    Thread.sleep(retryInterval);
                } catch (Exception runExp) {
                }
            }
        } while (connected == false && --retryCount > 0);

        // Invoked once, after the attempts, on the reconnect thread.
        callback.invoke();
    }

    /**
     * Get State Transfer Information.
     *
     * @return State Transfer Information.
     *
     */
    public final StateTransferInfo GetStateTansferInfo() throws ConnectionLostException, Exception {
        // Stays null when no value comes back, or when the value does not deserialize to a
        // StateTransferInfo. A failed request is thrown to the caller.
        StateTransferInfo info = null;
        GetStateTranferInfoCommand command = new GetStateTranferInfoCommand();
        try {
            _broker.SendCommand(command);
            CommandResponse resp = command.getResponse();
            resp.ParseResponse();
            byte[] buffer = resp.getValue();
            if (buffer != null) {
                Object deserialized = CompactBinaryFormatter.fromByteBuffer(buffer, null);
                info = (StateTransferInfo) ((deserialized instanceof StateTransferInfo) ? deserialized : null);
            }
        } catch (Exception ex) {
            throw ex;
        }
        return info;
    }

    /**
     * Signals the other node in cluster that state transfer is completed.
     */
    public final void SignalEndOfStateTransfer() throws ConnectionLostException, Exception {
        SignlEndOfStateTransferCommand command = new SignlEndOfStateTransferCommand();
        try {
            _broker.SendCommand(command);
            CommandResponse resp = command.getResponse();
            resp.ParseResponse();
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Gets the list of transferble keys.
     *
     * @return List of transferable keys.
     */
    public final ArrayList GetTansferableKeyList() throws ConnectionLostException, Exception {
        // A null result covers no value and a payload that is not an ArrayList; a failure is
        // thrown.
        ArrayList keyList = null;
        GetTransferableKeyListCommand command = new GetTransferableKeyListCommand();
        try {
            _broker.SendCommand(command);
            CommandResponse resp = command.getResponse();
            resp.ParseResponse();
            byte[] buffer = resp.getValue();
            if (buffer != null) {
                Object deserialized = CompactBinaryFormatter.fromByteBuffer(buffer, null);
                keyList = (ArrayList) ((deserialized instanceof ArrayList) ? deserialized : null);
            }
        } catch (Exception ex) {
            throw ex;
        }
        return keyList;
    }

    /**
     * Sends the list of transferable keys.
     *
     * @param keyList List of transferable keys.
     */
    public final void SendTansferableKeyList(ArrayList keyList) throws ConnectionLostException, Exception {
        // A null list sends nothing and raises no error.
        if (keyList != null) {
            try {
                byte[] binKeyLit = CompactBinaryFormatter.toByteBuffer(keyList, null);
                SetTranferableKeysListCommand command = new SetTranferableKeysListCommand(binKeyLit);
                _broker.SendCommand(command);
                CommandResponse resp = command.getResponse();
                resp.ParseResponse();
            } catch (Exception ex) {
                throw ex;
            }
        }
    }

    /**
     * Sends and receives multiple operations (along with their respective
     * results).
     *
     * @param operations An array of Operation objects.
     * @return A HashMap of keys and their results, or null if no operations
     *         are given.
     */
    public final HashMap HybridBulk(Object[] operations) throws IOException, OperationFailedException, Exception {
        if (operations == null) {
            throw new IllegalArgumentException("operations");
        }

        // An empty array sends nothing and returns null.
        if (operations.length > 0) {
            // As with the state-transfer commands of this class, serialization, send and parse
            // errors reach the caller.
            byte[] binOperations = CompactBinaryFormatter.toByteBuffer(operations, "");
            HybridBulkCommand hybBulkCmd = new HybridBulkCommand(binOperations);
            _broker.SendCommand(hybBulkCmd);
            CommandResponse resp = hybBulkCmd.getResponse();
            resp.ParseResponse();
            return resp.getKeyValueDic();
        }
        return null;
    }

    /**
     * Gets the bridge time for synchronization purpose
     *
     * @return current server time
     */
    public final double GetBridgeTime() {
        // A request that fails or brings no value back leaves 0.0, which is raised as an error, so
        // the time synchronization fails.
        double serverTicks = 0.0;
        BridgeSyncTimeCommand command = new BridgeSyncTimeCommand();
        try {
            _broker.SendCommand(command);
            CommandResponse resp = command.getResponse();
            resp.ParseResponse();
            byte[] buffer = resp.getValue();

            if (buffer != null)
            {
                // A payload that is not a Double throws ClassCastException, which is caught below
                // and leaves 0.0.
                serverTicks = (Double) CompactBinaryFormatter.fromByteBuffer(buffer, null);
            }
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
        }
        if (serverTicks == 0.0) {
            throw new IllegalStateException("No time received from the bridge");
        }
        return serverTicks;
    }

    @Override
    public final void OnHeartBeatReceived() {
        // The acknowledgement goes out on its own daemon thread. The notifying caller is not held
        // for the round trip, and the thread does not keep the JVM alive.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                SendHeartBeatreceivedCommand();
            }
        });

        thread.setDaemon(true);
        thread.setName("BridgeClient.SendHeartBeatreceivedCommand()");
        thread.start();
    }

    /**
     * Send HeartBeat receive Acknowledgement
     */
    private void SendHeartBeatreceivedCommand() {
        BridgeHeartBeatReceivedCommand command = new BridgeHeartBeatReceivedCommand();
        try {
            _broker.SendCommand(command);
            CommandResponse resp = command.getResponse();
            resp.ParseResponse();
        } catch (Exception ex) {
            System.err.println(ex.getMessage());
        }
    }

    /**
     * Dispose the bridge client.
     *
     * @throws Exception
     */
    public final void dispose() throws Exception {
        Stop();
    }

    @Override
    public final void OnQueueFull() {
        // Listener exceptions are caught here and never reach the broker. The other event handlers
        // below follow the same pattern.
        if (_queueFullEvent != null) {
            try {
                _queueFullEvent.fireEvents(true, null);
            } catch (Exception e) {
                removeQueueFullListner(null);
            }
        }
    }

    @Override
    public final void OnStartStateTransfer() {
        if (_startStateTransferEvent != null) {
            try {
                _startStateTransferEvent.fireEvents(true, null);
            } catch (Exception e) {
                removeStartStateTransferListner(null);
            }
        }
    }

    @Override
    public final void OnBridgeFunctional() {
        if (_bridgeFunctionalEvent != null) {
            try {
                _bridgeFunctionalEvent.fireEvents(true, null);
            } catch (Exception e) {
                removeBridgeFunctionalListner(null);
            }
        }
    }

    @Override
    public final void OnBridgeStopped() {
        if (_bridgeStoppedEvent != null) {
            try {
                _bridgeStoppedEvent.fireEvents(true, null);
            } catch (Exception e) {
                removeBridgeStoppedListner(null);
            }
        }
    }

    @Override
    public final void BridgeOnClearOperationEnqueued() {
        if (_bridgeClearOperationEnqueued != null) {
            try {
                _bridgeClearOperationEnqueued.fireEvents(true, null);
            } catch (Exception e) {
                removeBridgeClearOperationEnqueuedListner(null);
            }
        }
    }

    @Override
    public double SendMessage() {
        return GetBridgeTime();
    }

}
