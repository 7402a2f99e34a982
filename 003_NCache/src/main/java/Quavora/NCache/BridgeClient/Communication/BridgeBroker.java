/*
 * Keeps one connection to a bridge server for a source cache and runs request and answer traffic
 * over it. StartServices records the ids and the server list and then calls Connect. Connect must
 * succeed before SendCommand can work, because SendCommand throws while no connection is held.
 * Each sent command gets a fresh request id and is parked in _commands. The receive side raises
 * _commandReceived, whose handler either hands an event to the listener on a new thread or matches
 * an answer to its request id and wakes the waiting sender. _commands is the shared lock and wait
 * object for senders, answers and the server-lost handler.
 */
package Quavora.NCache.BridgeClient.Communication;

import Quavora.NCache.BridgeClient.Commands.BridgeInitCommand;
import Quavora.NCache.BridgeClient.Commands.CommandBase;
import Quavora.NCache.BridgeClient.Commands.CommandResponse;
import Quavora.NCache.BridgeClient.Configuration.ClientConfiguration;
import Quavora.NCache.BridgeClient.Configuration.RemoteServer;
import Quavora.NCache.BridgeClient.ConnectionLostException;
import Quavora.NCache.Common.Event.NEvent;
import Quavora.NCache.Common.Logger.ILogger;

import com.quavora.jvcache.runtime.exceptions.OperationFailedException;

import java.util.HashMap;

/**
 * The source cache's link to a bridge server: it connects, joins the source cache to the bridge
 * (BridgeInitCommand), sends commands and waits for their answers by request id, and hands the
 * bridge's events to the listener.
 */
public class BridgeBroker {

    private final ILogger _ncacheLog;
    private final String _clientId;
    private final IBridgeEventListener _eventListener;
    private final NEvent _replicatorInitializedCallback;
    private final NEvent _commandReceived;
    private final NEvent _serverLost;
    /** The commands waiting for their answer, by request id; also the lock they wait on. */
    private final HashMap<Long, CommandBase> _commands = new HashMap<>();
    /**
     * Read and incremented only under the _commands lock, so ids are unique within one broker; the
     * first command gets 1.
     */
    private long _lastRequestId;
    private ClientConfiguration _config;
    /**
     * Volatile because SendCommand and getIsConnected read it outside the broker's monitor while
     * Connect replaces it; each reader copies it to a local once.
     */
    private volatile Connection _connection;
    private String _bridgeId;
    private String _cacheId;
    private String _srcUniqueId;
    /**
     * Set from the bridge's init answer by the last successful Connect; it stays false until then.
     */
    private boolean _isReplicateToBridge;

    public BridgeBroker(ILogger NCacheLog, String clientId, IBridgeEventListener eventListener, NEvent replicatorInitializedCallback) {
        _ncacheLog = NCacheLog;
        _clientId = clientId;
        _eventListener = eventListener;
        _replicatorInitializedCallback = replicatorInitializedCallback;
        _commandReceived = new NEvent("BridgeBroker.CommandReceived", NCacheLog);
        // Answers and events from the Connection arrive through this event, with obj[0] cast to a
        // CommandResponse.
        _commandReceived.addNEventListners(obj -> {
            OnCommandReceived((CommandResponse) obj[0]);
            return null;
        }, null);
        _serverLost = new NEvent("BridgeBroker.ServerLost", NCacheLog);
        // Waking every waiter lets each SendCommand recheck getIsConnected and end with
        // ConnectionLostException, instead of waiting until its deadline.
        _serverLost.addNEventListners(obj -> {
            synchronized (_commands) {
                _commands.notifyAll();
            }
            return null;
        }, null);
    }

    /**
     * Whether the bridge told this source cache to replicate when it joined.
     */
    public boolean getIsReplicateToBridge() {
        return _isReplicateToBridge;
    }

    /**
     * Must run before Connect, which reads _config; the ids stored here go into every
     * BridgeInitCommand.
     */
    public void StartServices(String bridgeId, String[] servers, int port, String cacheId, String srcUniqueId) {
        _bridgeId = bridgeId;
        _cacheId = cacheId;
        _srcUniqueId = srcUniqueId;
        _config = new ClientConfiguration(bridgeId, servers, port);
        Connect();
    }

    /**
     * _connection is left in place, so getIsConnected then depends on the old connection's own
     * state.
     */
    public synchronized void StopServices() {
        Connection connection = _connection;
        if (connection != null) {
            connection.Disconnect();
        }
    }

    public boolean getIsConnected() {
        Connection connection = _connection;
        return connection != null && connection.getIsConnected();
    }

    /**
     * Tries each server once, in turn, until one takes the connection and the source cache joins
     * the bridge there; the bridge's answer goes to the replicator-initialized callback.
     */
    public synchronized boolean Connect() {
        // Drops any current connection first, so a reconnect does not leave the previous one open.
        StopServices();
        // getNextServer is called once per attempt, so with three servers each one gets a single
        // try; where the rotation starts is up to ClientConfiguration.
        for (int i = 0; i < _config.getServerCount(); i++) {
            RemoteServer server = _config.getNextServer();
            Connection connection = new Connection(_commandReceived, _serverLost, _ncacheLog);
            if (connection.Connect(server.getName(), server.getPort())) {
                // Stored before the init command is sent, because SendCommand reads _connection
                // and would otherwise throw ConnectionException.
                _connection = connection;
                connection.Init();
                try {
                    BridgeInitCommand command = new BridgeInitCommand(_bridgeId, _clientId, _cacheId, _srcUniqueId);
                    SendCommand(command);
                    command.getResponse().ParseResponse();
                    _isReplicateToBridge = command.getResponse().getStartReplication();
                    // Fired only on success; if every server fails, false is returned and no
                    // callback is fired.
                    _replicatorInitializedCallback.fireEvents(true, _isReplicateToBridge);
                    return true;
                } catch (Exception e) {
                    _ncacheLog.Error("BridgeBroker.Connect", "can not join bridge " + _bridgeId + " at " + server.getName() + ":" + server.getPort() + ". error: " + e);
                    // The failed connection is closed, but it stays in _connection until another
                    // server connects.
                    connection.Disconnect();
                }
            }
        }
        return false;
    }

    /**
     * Sends the command and waits for its answer, at most the configured operation timeout.
     */
    public void SendCommand(CommandBase command) throws Exception {
        Connection connection = _connection;
        if (connection == null) {
            throw new ConnectionException("Not connected to the bridge");
        }
        synchronized (_commands) {
            // The id is assigned and registered before sending, so an answer that arrives before
            // the wait begins still finds its command in the map.
            command.setRequestId(++_lastRequestId);
            _commands.put(command.getRequestId(), command);
        }
        try {
            connection.SendCommand(command.ToByte(), true);
            // The deadline counts from after the send: a 30000 ms timeout on a send at t=1000
            // gives up at t=31000, however many wake-ups happen in between.
            long deadline = System.currentTimeMillis() + _config.getTimeout();
            synchronized (_commands) {
                // notifyAll wakes every waiter for any answer, so each waiter loops and rechecks
                // its own response and the connection.
                while (command.getResponse() == null && connection.getIsConnected()) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        throw new OperationFailedException("The bridge did not answer in time");
                    }
                    // wait releases the _commands lock, so OnCommandReceived can store the answer
                    // while this thread sleeps.
                    _commands.wait(left);
                }
            }
            // Reached when the loop ended because the connection dropped before an answer came.
            if (command.getResponse() == null) {
                throw new ConnectionLostException("Connection with the bridge lost");
            }
        } finally {
            synchronized (_commands) {
                // The command is unregistered on every path, including timeout or a failed send,
                // so a late answer for this id is dropped.
                _commands.remove(command.getRequestId());
            }
        }
    }

    private void OnCommandReceived(CommandResponse response) {
        // Known event types go to the listener; any other type is taken as the answer to a pending
        // command.
        switch (response.getType()) {
            case QUEUE_FULL_EVENT:
                RaiseEvent(_eventListener::OnQueueFull);
                break;
            case BRIDGE_FUNCTIONAL_EVENT:
                RaiseEvent(_eventListener::OnBridgeFunctional);
                break;
            case START_STATE_TRANSFER_EVENT:
                RaiseEvent(_eventListener::OnStartStateTransfer);
                break;
            case HEART_BEAT:
                RaiseEvent(_eventListener::OnHeartBeatReceived);
                break;
            case BRIDGE_STOPPED_EVENT:
                RaiseEvent(_eventListener::OnBridgeStopped);
                break;
            case BRIDGE_ON_CLEAR_OPERATION_ENQUEUED_EVENT:
                RaiseEvent(_eventListener::BridgeOnClearOperationEnqueued);
                break;
            default:
                synchronized (_commands) {
                    // An answer whose id is no longer pending, because it timed out or was never
                    // sent, is ignored.
                    CommandBase command = _commands.get(response.getRequestId());
                    if (command != null) {
                        command.setResponse(response);
                        _commands.notifyAll();
                    }
                }
        }
    }

    /**
     * An event is handled on its own thread: a handler may reconnect, which stops the thread that
     * receives.
     */
    private void RaiseEvent(Runnable handler) {
        // Daemon threads, so event handlers still running do not keep the JVM alive.
        Thread thread = new Thread(handler, "BridgeBroker.Event");
        thread.setDaemon(true);
        thread.start();
    }
}
