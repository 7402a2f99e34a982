/*
 * Adapts one registered bridge to a connected client. The constructor looks the bridge up through
 * BridgeProvider, checks that it is registered, running and active, attaches six listeners and
 * adds the source cache to the bridge's membership. Each listener turns a bridge event into an
 * event tagged with the client's ID. It offers that event to ConnectionManager's shared callback
 * queue under the queue's lock and calls notifyAll to wake threads waiting on it. dispose detaches
 * the same listener objects, and a client disconnect disposes before leaving the membership.
 */
package Quavora.NCache.SocketServer;

import Quavora.NCache.Bridging.Bridge;
import Quavora.NCache.Caching.SocketServerStats;
import Quavora.NCache.Common.DataStructures.EnumerationPointer;
import Quavora.NCache.Common.Event.NEventEnd;
import Quavora.NCache.Common.Event.NEventStart;
import Quavora.NCache.Common.Exceptions.ManagementException;
import Quavora.NCache.Common.Net.Address;
import Quavora.NCache.SocketServer.EventTask.BridgeFunctionalEvent;
import Quavora.NCache.SocketServer.EventTask.BridgeOnClearOperationEnqueuedEvent;
import Quavora.NCache.SocketServer.EventTask.BridgeStoppedEvent;
import Quavora.NCache.SocketServer.EventTask.NodeJoinedEvent;
import Quavora.NCache.SocketServer.EventTask.QueueFullEvent;
import Quavora.NCache.SocketServer.EventTask.StartStateTransferEvent;

import com.quavora.jvcache.runtime.exceptions.ArgumentNullException;

import java.net.SocketException;
import java.util.HashMap;

public final class BridgeWrapper implements ICommandExecuter {

    /**
     * Set to null by dispose, which is how dispose detects a second call.
     */
    private Bridge _bridge;
    private String _bridgeId;
    private ClientManager _clientMgr;
    /**
     * The listener objects are kept in these fields because dispose must pass the very same
     * instances to the remove calls.
     */
    private NEventStart _memberJoined;
    private NEventStart _queueFull;
    private NEventStart _bridgeFunctional;
    private NEventStart _bridgeStopped;
    private NEventStart _startStateTransfer;
    private NEventStart _clearOperationEnqueued;

    public Bridge getBridge() {
        return _bridge;
    }

    /**
     * Requires BridgeProvider.setProvider to have run, since getProvider otherwise returns null
     * and the lookup throws NullPointerException. The checks run in order: a null or empty ID
     * first, then registration, before any bridge method is called.
     */
    public BridgeWrapper(String bridgeId, ClientManager client, String licenceInfo, String userId, String password, byte[] userIdBinary, byte[] paswordBinary, String cacheId, String srcUniqueId) throws ArgumentNullException, ManagementException {
        if (bridgeId == null || bridgeId.equals("")) {
            throw new IllegalArgumentException("bridgeId can not be null or an empty string");
        }

        _bridgeId = bridgeId;
        _clientMgr = client;
        // A null result means no bridge with this ID is registered, which the next check reports.
        _bridge = BridgeProvider.getProvider().GetBridgeInstance(bridgeId);

        if (_bridge == null) {
            throw new java.lang.RuntimeException("Bridge is not registered");
        }

        if (!_bridge.getIsRunning()) {
            throw new java.lang.RuntimeException("Bridge is not running");
        }

        if (!_bridge.getIsActiveNode()) {
            throw new java.lang.RuntimeException("Bridge is not active");
        }

        // The assignment inside the call keeps the listener for dispose; the handler reads the
        // joining member's address from the first event argument.
        _bridge.addMemberJoinedListner(_memberJoined = new NEventStart() {

            @Override
            public Object hanleEvent(Object... obj) throws SocketException, Exception {
                OnBridgeNodeJoined((Address) obj[0]);
                return null;
            }

        }, null);
        _bridge.addQueueFullListner(_queueFull = new NEventStart() {

            @Override
            public Object hanleEvent(Object... obj) throws SocketException, Exception {
                OnQueueFull();
                return null;
            }

        }, null);
        _bridge.addBridgeFunctionalListner(_bridgeFunctional = new NEventStart() {

            @Override
            public Object hanleEvent(Object... obj) throws SocketException, Exception {
                OnBridgeIsFunctional();
                return null;
            }

        }, null);

        _bridge.addBridgeStoppedListner(_bridgeStopped = new NEventStart() {

            @Override
            public Object hanleEvent(Object... obj) throws SocketException, Exception {
                OnBridgeStopped();
                return null;
            }

        }, null);

        _bridge.addStartStateTransferListner(_startStateTransfer = new NEventStart() {

            @Override
            public Object hanleEvent(Object... obj) throws SocketException, Exception {
                OnStartStateTransfer();
                return null;
            }

        }, null);

        _bridge.addClearOperationEnqueuedListner(_clearOperationEnqueued = new NEventStart() {

            @Override
            public Object hanleEvent(Object... obj) throws SocketException, Exception {
                OnClearOperationEnqueued();
                return null;
            }

        }, null);

        // Runs last, so a constructor that fails one of the checks above has registered no
        // listeners and added no cache.
        _bridge.getBridgeMembershipController().AddCache(srcUniqueId, client.getClientID());
    }

    /**
     * Enqueues the stop event, then polls every 50 ms until the shared callback queue no longer
     * holds it, and only then tells the client manager the cache stopped. This lets the callbacks
     * queued before it, for this and other clients, go out before the stop.
     */
    private void OnBridgeStopped() {
        // Stays null when no client manager is set, so the wait loop below is skipped.
        BridgeStoppedEvent stopped = null;
        // The queue object doubles as the monitor, so offer and notifyAll happen while holding the
        // lock that notifyAll requires.
        synchronized (ConnectionManager.getCallbackQueue()) {
            if (_clientMgr != null) {

                ConnectionManager.getCallbackQueue().offer(stopped = new BridgeStoppedEvent(_clientMgr.getClientID()));

                ConnectionManager.getCallbackQueue().notifyAll();
            }
        }

        // wait until the callbacks queued before the stop event have been delivered
        while (stopped != null) {
            // contains is checked under the same lock the offers in this class use, so it never
            // sees the queue mid-update by them.
            synchronized (ConnectionManager.getCallbackQueue()) {
                if (!ConnectionManager.getCallbackQueue().contains(stopped)) {
                    break;
                }
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException ie) {
                // Restores the interrupt flag and stops waiting; the client manager is still told
                // that the cache stopped.
                Thread.currentThread().interrupt();
                break;
            }
        }
        if (_clientMgr != null) {
            _clientMgr.OnCacheStopped("");
        }
    }

    /**
     * A null srcCacheID throws NullPointerException instead of returning false.
     */
    @Override
    public boolean IsCoordinator(String srcCacheID) {
        // compare the src cache id with that of bridge coordinator
        return srcCacheID.equals(_bridge.getBridgeMembershipController().GetBridgeCoordinator());
    }

    /**
     * The four handlers below share one pattern: they skip silently when no client manager is set,
     * and otherwise queue an event for this client and wake waiting threads under the queue's
     * lock.
     */
    public void OnBridgeIsFunctional() {
        synchronized (ConnectionManager.getCallbackQueue()) {
            if (_clientMgr != null) {
                ConnectionManager.getCallbackQueue().offer(new BridgeFunctionalEvent(_clientMgr.getClientID()));
                ConnectionManager.getCallbackQueue().notifyAll();
            }
        }
    }

    public void OnClearOperationEnqueued() {
        synchronized (ConnectionManager.getCallbackQueue()) {
            if (_clientMgr != null) {
                ConnectionManager.getCallbackQueue().offer(new BridgeOnClearOperationEnqueuedEvent(_clientMgr.getClientID()));
                ConnectionManager.getCallbackQueue().notifyAll();
            }
        }
    }

    public void OnQueueFull() {
        synchronized (ConnectionManager.getCallbackQueue()) {
            if (_clientMgr != null) {
                ConnectionManager.getCallbackQueue().offer(new QueueFullEvent(_clientMgr.getClientID()));
                ConnectionManager.getCallbackQueue().notifyAll();
            }
        }
    }

    public void OnStartStateTransfer() {
        synchronized (ConnectionManager.getCallbackQueue()) {
            if (_clientMgr != null) {
                ConnectionManager.getCallbackQueue().offer(new StartStateTransferEvent(_clientMgr.getClientID()));
                ConnectionManager.getCallbackQueue().notifyAll();
            }
        }
    }

    public void OnBridgeNodeJoined(Address joiningMember) {

        synchronized (ConnectionManager.getCallbackQueue()) {
            // Builds two addresses from the joining member's IP: cluster keeps the member's own
            // port, while server swaps in this server's listening port. For a member on port 7800
            // with server port 9800, the two differ only in 7800 versus 9800.
            Address cluster = new Address(joiningMember.getIpAddress(), joiningMember.getPort());
            Address server = new Address(joiningMember.getIpAddress(), ConnectionManager.getServerPort());
            ConnectionManager.getCallbackQueue().offer(new NodeJoinedEvent(_bridgeId, cluster, server, _clientMgr.getClientID(), false));
            ConnectionManager.getCallbackQueue().notifyAll();
        }
    }

    @Override
    public String getID() {
        return _bridgeId;
    }

    /**
     * Connect, stats updates, notification registration and enumerator disposal do nothing in this
     * wrapper.
     */
    @Override
    public void OnClientConnected(String clientID, String cacheId) {
    }

    @Override
    public void OnClientDisconnected(String clientID, String uniqueCacheId) {
        // The gone client's listeners leave the bridge before the membership waits for it to
        // reconnect, so a source that connects again meanwhile hears each event once.
        Bridge bridge = _bridge;
        dispose();
        bridge.getBridgeMembershipController().RemoveCache(uniqueCacheId, clientID);
    }

    @Override
    public void UpdateSocketServerStats(SocketServerStats stats) {
    }

    @Override
    public void RegisterNotification(NotificationsType type) {
    }

    @Override
    public void DisposeEnumerator(EnumerationPointer pointer) {
    }

    /**
     * Removes this wrapper's listeners from the bridge, once. Afterwards _bridge is null, so
     * IsCoordinator and OnClientDisconnected must not be called on this wrapper.
     */
    @Override
    public void dispose() {
        if (_bridge == null) {
            return;
        }
        java.util.HashMap<NEventStart, NEventEnd> dltList = _bridge.getStateTransferInvocationList();

        if (dltList != null) {
            dltList.entrySet().iterator();
        }
        _bridge.removeMemberJoinedListner(_memberJoined);
        _bridge.removeQueueFullListner(_queueFull);
        _bridge.removeBridgeFunctionalListner(_bridgeFunctional);
        _bridge.removeBridgeStoppedListner(_bridgeStopped);
        _bridge.removeStartStateTransferListner(_startStateTransfer);
        _bridge.removeClearOperationEnqueuedListner(_clearOperationEnqueued);
        // Clearing both fields makes a later dispose return early and getID return null.
        _bridge = null;
        _bridgeId = null;
    }
}
