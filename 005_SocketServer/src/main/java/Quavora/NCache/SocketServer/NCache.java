/*
 * Connects one client connection to one running cache instance and turns cache events into tasks
 * for that client. The constructor looks the cache up, checks that it is running and that the
 * edition allows this client, registers a fixed set of listeners, and only then reports the client
 * as connected. Every event handler checks that the event belongs to this client and then adds a
 * task to the shared ConnectionManager callback queue, calling notify while holding the queue's
 * lock. RegisterNotification adds or removes the optional listeners on request. dispose removes
 * all listeners and clears the client reference, and any handler that runs after that returns
 * without queuing anything.
 */
package Quavora.NCache.SocketServer;

import Quavora.NCache.Caching.AsyncCallbackInfo;
import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Caching.CallbackEntry;
import Quavora.NCache.Caching.CallbackInfo;
import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Caching.OpCode;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.Queries.CQCallbackInfo;
import Quavora.NCache.Caching.Queries.QueryChangeType;
import Quavora.NCache.Caching.SocketServerStats;
import Quavora.NCache.Caching.UserBinaryObject;
import Quavora.NCache.Caching.Util.HotConfig;
import Quavora.NCache.Common.BitSet;
import Quavora.NCache.Common.DataStructures.EnumerationPointer;
import Quavora.NCache.Common.DataStructures.NewHashmap;
import Quavora.NCache.Common.Event.NEventStart;
import Quavora.NCache.Common.Net.Address;
import Quavora.NCache.SocketServer.CallbackTasks.AsyncOpCompletedCallback;
import Quavora.NCache.SocketServer.CallbackTasks.CQCallbackTask;
import Quavora.NCache.SocketServer.CallbackTasks.CompactTypeRegisterCallback;
import Quavora.NCache.SocketServer.CallbackTasks.DataSourceUpdatedCallbackTask;
import Quavora.NCache.SocketServer.CallbackTasks.ItemRemoveCallback;
import Quavora.NCache.SocketServer.CallbackTasks.ItemUpdateCallback;
import Quavora.NCache.SocketServer.EventTask.CacheClearedEvent;
import Quavora.NCache.SocketServer.EventTask.CacheStoppedEvent;
import Quavora.NCache.SocketServer.EventTask.ConfigModifiedEvent;
import Quavora.NCache.SocketServer.EventTask.CustomEvent;
import Quavora.NCache.SocketServer.EventTask.HashmapChangedEvent;
import Quavora.NCache.SocketServer.EventTask.ItemAddedEvent;
import Quavora.NCache.SocketServer.EventTask.ItemRemovedEvent;
import Quavora.NCache.SocketServer.EventTask.ItemUpdatedEvent;
import Quavora.NCache.SocketServer.EventTask.LoggingInfoModifiedEvent;
import Quavora.NCache.SocketServer.EventTask.NodeJoinedEvent;
import Quavora.NCache.SocketServer.EventTask.NodeLeftEvent;

import com.quavora.jvcache.runtime.exceptions.OperationFailedException;
import com.quavora.jvcache.runtime.exceptions.OperationNotSupportedException;
import com.quavora.ncache.licensing.LicenseManager;

import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class acts as liaison between Cache Subsystem and Socket Server.
 * That is, clients interact with the Cache Subsystem through this layer.
 */
public final class NCache implements ICommandExecuter {

    /**
     * Cache id supplied by the client. Every event task queued here carries it, so whoever takes
     * tasks off the shared queue can tell which cache produced each one.
     */
    private String _cacheId = null;
    private Cache _cache;
    /**
     * Connection served by this object. dispose sets it to null, and the handlers test it before
     * queuing, so events that arrive after disposal are dropped.
     */
    private ClientManager _client;
    /**
     * Passed into HashmapChanged tasks and exposed through getIsDotnetClient.
     */
    private boolean _isDotNetClient;
    private String _licenceCode = "";
    /**
     * Each listener field holds the exact NEventStart instance given to the cache, because
     * removing a listener needs that same object. A non-null field means that listener is
     * currently registered.
     */
    private NEventStart _onItemUpdatedCallback = null;
    private NEventStart _onItemRemoveCallback = null;
    private NEventStart _asyncOperationCallback = null;
    /**
     * This group is registered only on demand through RegisterNotification. Null means the client
     * has not asked for that kind of event, or has unregistered it.
     */
    private NEventStart _itemAdded = null;
    private NEventStart _itemUpdated = null;
    private NEventStart _itemRemoved = null;
    private NEventStart _cacheCleared = null;
    private NEventStart _customNotif = null;
    private NEventStart _dsUpdatedCallback = null;
    private NEventStart _configModified = null;
    private NEventStart _onCompactTypeModifiedCallback = null;

    private NEventStart _activeQuery = null;
    private NEventStart _nodeJoined = null;
    private NEventStart _nodeLeft = null;
    private NEventStart _cacheStopped = null;
    private NEventStart _cacheBecomeActive = null;
    private NEventStart _hashmapChanged = null;

    /**
     * When true, OnCacheBecomeActive forwards the event to the client manager's stop handling.
     */
    private boolean _isBridgeClient;
    /**
     * Decides whether a cache stop is passed to the client as a CacheStoppedEvent task. The stop
     * listener itself is always registered by the constructor, so this flag alone controls
     * delivery. Only the tasks and logging are affected; ClientManager.OnCacheStopped runs either
     * way.
     */
    private boolean _cacheStoppedEventRegistered = false;

    /**
     * Shorter form for a connection with no licence, credentials or bridge role. It delegates with
     * an empty licence, null credentials and isBridgeClient false.
     */
    public NCache(String cacheId, boolean isDonNetClient, ClientManager client) throws Exception {
        this(cacheId, isDonNetClient, client, "", null, null, null, null, false);
    }

    /**
     * Listeners are added only after every lookup and edition check has passed. A constructor that
     * throws therefore leaves no listener of this object attached to the cache.
     */
    public NCache(String cacheId, boolean isDotNetClient, ClientManager client, String licenceInfo, String userId, String password, byte[] userIdBinary, byte[] paswordBinary, boolean isBridgeClient) throws Exception {
        this._cacheId = cacheId;
       
        this._isDotNetClient = isDotNetClient;
        this._client = client;
        this._licenceCode = licenceInfo;
        this._isBridgeClient = isBridgeClient;

        try {
            // Looks the cache up by id using the binary credentials. A security exception, or any
            // other exception, propagates unchanged to the caller.
            this._cache = CacheProvider.getProvider().GetCacheInstanceIgnoreReplica(cacheId, userIdBinary, paswordBinary);
        } catch (com.quavora.jvcache.runtime.exceptions.SecurityException e) {
            throw e;
        } catch (Exception e) {
            throw e;
        }

        // A null result means the provider knows no cache by that id. A cache that exists but is
        // not running is refused too, so a fully constructed object always starts with a running
        // cache.
        if (_cache == null) {
            throw new Exception("Cache is not registered");
        } else {
            if (!_cache.getIsRunning()) {
                throw new Exception("Cache is not running");
            }
        }

        // Multiple client check
        if (LicenseManager.isExpress()) {
            // In the express edition a local cache accepts only clients whose remote address
            // equals the server socket's local address, which means the client is on the same
            // address as the server.
            if (_cache.getCacheType().equals("local-cache")) {
                if (!client.getClientSocket().getLocalAddress().equals(client.getClientSocket().getInetAddress())) {
                    throw new OperationNotSupportedException("Server can not accept remote clients in this edition of JvCache");
                }
            } else {
                // For other topologies the client's IP and port must belong to a server node of
                // the cluster. The port is the client socket's port.
                InetAddress clientIp = client.getClientSocket().getInetAddress();
                Address clientAddress = new Address(clientIp, client.getClientSocket().getPort());
                if (!_cache.IsServerNodeIp(clientAddress)) {
                    // A client that is not a server node is still accepted when its host name
                    // matches the server recorded as having just left. If no server has just left,
                    // the client is refused.
                    if (_cache.getServerJustLeft() == null) {
                        throw new OperationNotSupportedException("Server can not accept remote clients in this edition of JvCache");
                    }
                    if (!_cache.getServerJustLeft().getHostName().equals(clientIp.getHostName())) {
                        throw new OperationNotSupportedException("Server can not accept remote clients in this edition of JvCache");
                    }

                }

            }
        }

        // In the enterprise server edition, only the coordinator node of a mirror cluster takes
        // client connections; the non-coordinator node refuses them.
        if (LicenseManager.isEntCacheServer() && _cache.getCacheType().equals("mirror-server") && !_cache.getIsCoordinator()) {
            throw new OperationNotSupportedException("Cannot connect to Passive Node in Mirror Cluster.");
        }

        // The assignment inside the call keeps the listener so UnRegisterNotifications can remove
        // that same instance. The event arguments arrive positionally, with obj[0] as the key and
        // obj[1] as the callback info.
        _cache.addCustomUpdateNotifListner(_onItemUpdatedCallback = new NEventStart() {

            public Object hanleEvent(Object... obj) throws SocketException, Exception {
                CustomUpdate(obj[0], obj[1]);
                return null;
            }

        }, null);
        // Removal events bring the key, value, reason and flag in obj[0] to obj[3]. The casts
        // throw ClassCastException if the cache sends other types.
        _cache.addCustomRemoveNotifListner(_onItemRemoveCallback = new NEventStart() {

            public Object hanleEvent(Object... obj) throws SocketException, Exception {
                CustomRemove(obj[0], obj[1], (ItemRemoveReason) obj[2], (BitSet) obj[3]);
                return null;
            }
        }, null);

        // obj[2] must be the list of active queries affected by the change. A null or empty list
        // is filtered out later in ActiveQueryChanged.
        _cache.addActiveQueryListner(_activeQuery = new NEventStart() {

            public Object hanleEvent(Object... obj) throws SocketException, Exception {
                ActiveQueryChanged(obj[0], (QueryChangeType) obj[1], (ArrayList<CQCallbackInfo>) obj[2]);
                return null;
            }
        }, null);

        // This is logged at error level, so it appears whenever error logs are on. It brackets the
        // stop-listener registration for this client id.
        if (SocketServer.getLogger().getIsErrorLogsEnabled()) {
            SocketServer.getLogger().getNCacheLog().Error("NCache.ctor", "Registering cache stopped event for " + _client.getClientID());
        }
        // Registered for every connection, whether or not the client asked for stop events.
        // OnCacheStopped decides what reaches the client.
        _cache.addCacheStoppedListner(_cacheStopped = new NEventStart() {

            public Object hanleEvent(Object... obj) throws SocketException, Exception {
                OnCacheStopped((String) obj[0]);
                return null;
            }
        }, null);

        if (SocketServer.getLogger().getIsErrorLogsEnabled()) {
            SocketServer.getLogger().getNCacheLog().Error("NCache.ctor", "Cache stopped event registered for " + _client.getClientID());
        }

        // Async completion events carry an op code and a result. The client-id filter is applied
        // in AsyncOperationCompleted, not here.
        _cache.addAsyncOperationCallbackListner(_asyncOperationCallback = new NEventStart() {

            public Object hanleEvent(Object... obj) throws SocketException, Exception {
                AsyncOperationCompleted(obj[0], obj[1]);
                return null;
            }
        }, null);
        // Data-source update events carry a result, a CallbackEntry and an OpCode. A null entry is
        // ignored by DataSourceUpdated.
        _cache.addDsUpdatedListner(_dsUpdatedCallback = new NEventStart() {

            public Object hanleEvent(Object... obj) throws SocketException, Exception {
                DataSourceUpdated(obj[0], (CallbackEntry) obj[1], (OpCode) obj[2]);
                return null;
            }
        }, null);

        // Informs the cache of the new client as the last step, after all checks and listener
        // registrations have succeeded.
        _cache.OnClientConnected(client.getClientID(), cacheId);
    }

    public String getCacheId() {
        return _cacheId;
    }

    public Cache getCache() {
        return _cache;
    }

    public NEventStart getAsyncOperationCallback() {
        return _asyncOperationCallback;
    }

    public NEventStart getRemoveCallback() {
        return _onItemRemoveCallback;
    }

    public NEventStart getUpdateCallback() {
        return _onItemUpdatedCallback;
    }

    public boolean getIsDotnetClient() {
        return _isDotNetClient;
    }

    /**
     * Queues a stop task only if the client registered for it, then notifies the client manager in
     * every case. A RuntimeException while queuing is logged and swallowed, so the manager is
     * still told about the stop.
     */
    public void OnCacheStopped(String cacheId) {
        try {
            if (_cacheStoppedEventRegistered) {
                CacheStopped();
            }
        } catch (RuntimeException e) {
            if (SocketServer.getLogger().getIsErrorLogsEnabled()) {
                SocketServer.getLogger().getNCacheLog().Error("NCache.OnCacheStopped", e.toString());
            }
        }
        if (_client != null) {
            _client.OnCacheStopped(cacheId);
        }
    }

    /**
     * Only bridge clients react to the cache becoming active, and they do so through the same stop
     * path as OnCacheStopped. For other clients this does nothing.
     */
    public void OnCacheBecomeActive(String cacheId) {
        if (_client != null) {
            if (_isBridgeClient) {
                _client.OnCacheStopped(cacheId);
            }
        }
    }

    /**
     * Unregisters all listeners and then drops the client reference. A handler invoked afterwards
     * sees a null _client and returns without queuing.
     */
    public void dispose() {
        if (_cache != null) {
            UnRegisterNotifications();
            this._client = null;
        }
    }

    /**
     * Requests disposal by flagging the pointer as disposable and as disposed by the socket
     * server, then passing it through GetNextChunk instead of a separate call. The returned chunk
     * is ignored.
     */
    public void DisposeEnumerator(EnumerationPointer pointer) throws OperationFailedException {
        if (_cache != null) {
            pointer.setDisposable(true);
            pointer.setSocketServerDispose(true);
            _cache.GetNextChunk(pointer, new OperationContext());
        }
    }

    /**
     * Removes each listener only if its field is set, then clears the field, so a second call does
     * nothing. _cacheStoppedEventRegistered is left unchanged.
     */
    private void UnRegisterNotifications() {
        if (_onItemUpdatedCallback != null) {
            _cache.removeCustomUpdateNotifListner(_onItemUpdatedCallback);
            _onItemUpdatedCallback = null;
        }

        if (_onItemRemoveCallback != null) {
            _cache.removeCustomRemoveNotifListner(_onItemRemoveCallback);
            _onItemRemoveCallback = null;
        }

        if (_cacheCleared != null) {
            _cache.removeCacheClearedListner(_cacheCleared);
            _cacheCleared = null;
        }
        if (_activeQuery != null) {
            _cache.removeActiveQueryListner(_activeQuery);
            _activeQuery = null;
        }
        if (_cacheStopped != null) {
            _cache.removeCacheStoppedListner(_cacheStopped);
            _cacheStopped = null;
        }
        if (_asyncOperationCallback != null) {
            _cache.removeAsyncOperationCallbackListner(_asyncOperationCallback);
            _asyncOperationCallback = null;
        }

        if (_dsUpdatedCallback != null) {
            _cache.removeDsUpdatedListner(_dsUpdatedCallback);
            _dsUpdatedCallback = null;
        }

        if (_itemAdded != null) {
            _cache.removeItemAddListner(_itemAdded);
            _itemAdded = null;
        }
        if (_itemUpdated != null) {
            _cache.removeItemUpdatedListner(_itemUpdated);
            _itemUpdated = null;
        }
        if (_itemRemoved != null) {
            _cache.removeItemRemovedListner(_itemRemoved);
            _itemRemoved = null;
        }
        if (_customNotif != null) {
            _cache.removeCustomNotifListner(_customNotif);
            _customNotif = null;
        }
        if (_nodeJoined != null) {
            _cache.removeNodeJoinedListner(_nodeJoined);
            _nodeJoined = null;
        }
        if (_nodeLeft != null) {
            _cache.removeNodeLeftListner(_nodeLeft);
            _nodeLeft = null;
        }
        if (_hashmapChanged != null) {
            _cache.removeHashmapChangedListner(_hashmapChanged);
            _hashmapChanged = null;
        }
    }

    /**
     * This method is called when an operation completes asynchronously
     *
     * @param opCode
     * @param result
     */
    private void AsyncOperationCompleted(Object opCode, Object result) {
        // Only Object[] results are handled. When element 1 is an AsyncCallbackInfo it names the
        // client that started the operation, and completions for other clients are dropped. When
        // element 1 is anything else, the task is queued for this client anyway.
        if (result instanceof Object[] && _client != null) {
            AsyncCallbackInfo cbInfo = (((Object[]) result)[1] instanceof AsyncCallbackInfo ? (AsyncCallbackInfo) ((Object[]) result)[1] : null);
            if (cbInfo != null) {
                if (!_client.getClientID().equals(cbInfo.getClient())) {
                    return;
                }
            }

            // The task is offered and notify is called while holding the queue's monitor. Java
            // requires that monitor for notify, and the call wakes one thread waiting on the
            // queue.
            synchronized (ConnectionManager.getCallbackQueue()) {
                ConnectionManager.getCallbackQueue().offer(new AsyncOpCompletedCallback(opCode, result, _cacheId));
                ConnectionManager.getCallbackQueue().notify();
            }
        }
    }

    private void CustomUpdate(Object key, Object callbackInfo) {
        if (_client != null) {
            // Only CallbackInfo addressed to this client produces an ItemUpdateCallback. The
            // callback id must be a Short and the key a String, or the casts throw.
            CallbackInfo cbInfo = ((callbackInfo instanceof CallbackInfo) ? (CallbackInfo) callbackInfo : null);
            if (cbInfo != null) {
                if (_client.getClientID().equals(cbInfo.getClient())) {
                    synchronized (ConnectionManager.getCallbackQueue()) {
                        ConnectionManager.getCallbackQueue().offer(new ItemUpdateCallback((Short) cbInfo.getCallback(), (String) key, cbInfo.getClient()));
                        ConnectionManager.getCallbackQueue().notify();
                    }
                }
            }
        }
    }

    /**
     * Queues one CQCallbackTask for each time this client's id appears in a query's client list.
     * For example, query A with clients x and y, query B with client y, and this client y give two
     * tasks, one for A and one for B. The whole scan holds the queue lock, so the tasks for one
     * change are queued together.
     */
    private void ActiveQueryChanged(Object key, QueryChangeType changeType, ArrayList<CQCallbackInfo> activeQueries) {
        if (_client != null && activeQueries != null && activeQueries.size() > 0) {
            synchronized (ConnectionManager.getCallbackQueue()) {

                for (CQCallbackInfo queryinfo : activeQueries) {
                    for (String clientId : queryinfo.getClientIds()) {
                        if (_client.getClientID().equals(clientId)) {
                            ConnectionManager.getCallbackQueue().offer(new CQCallbackTask(queryinfo.getCQId(), (String) key, changeType, _client.getClientID()));
                            ConnectionManager.getCallbackQueue().notify();
                        }
                    }
                }
            }
        }
    }

    /**
     * value is expected to be an Object[] holding the removed value at index 0 and a CallbackInfo
     * at index 1. The CallbackInfo picks the client; a value of another shape is ignored.
     */
    private void CustomRemove(Object key, Object value, ItemRemoveReason reason, BitSet Flag) {
        if (_client != null) {
            Object val = null;
            CallbackInfo cbInfo = null;
            Object[] args = ((value instanceof Object[]) ? (Object[]) value : null);
            if (args != null) {
                val = args[0];
                cbInfo = ((args[1] instanceof CallbackInfo) ? (CallbackInfo) args[1] : null);
                if (cbInfo != null) {
                    if (_client.getClientID().equals(cbInfo.getClient())) {
                        synchronized (ConnectionManager.getCallbackQueue()) {
                            ConnectionManager.getCallbackQueue().offer(new ItemRemoveCallback((Short) cbInfo.getCallback(), (String) key, val, reason, _client.getClientID(), Flag));
                            ConnectionManager.getCallbackQueue().notify();
                        }
                    }
                }
            }
        }
    }

    /**
     * Queues the map of changed compact types as one task. Unlike the other handlers, it does not
     * check _client and puts no client id on the task.
     */
    private void CompactTypesModified(HashMap updatedCompactTypes) {
        synchronized (ConnectionManager.getCallbackQueue()) {
            ConnectionManager.getCallbackQueue().offer(new CompactTypeRegisterCallback(updatedCompactTypes));
            ConnectionManager.getCallbackQueue().notify();
        }
    }

    /**
     * The _client check is made inside the queue lock, so the null test and the offer happen under
     * the same monitor.
     */
    private void OnConfigModified(HotConfig hotConfig) {
        synchronized (ConnectionManager.getCallbackQueue()) {
            if (_client != null) {
                ConnectionManager.getCallbackQueue().offer(new ConfigModifiedEvent(hotConfig, _cacheId, _client.getClientID()));
                ConnectionManager.getCallbackQueue().notify();
            }
        }
    }

    /**
     * The clientId argument, not this connection's id, is placed on the task; _client only decides
     * whether anything is queued. Callers outside this class can reach it because it is public.
     */
    public void OnLoggingInfoModified(boolean enableErrorLogs, boolean enableDetailedLogs, String clientId) {
        synchronized (ConnectionManager.getCallbackQueue()) {
            if (_client != null) {
                ConnectionManager.getCallbackQueue().offer(new LoggingInfoModifiedEvent(enableErrorLogs, enableDetailedLogs, clientId));
                ConnectionManager.getCallbackQueue().notify();
            }
        }
    }

    /**
     * The key is converted with String.valueOf, so a null key reaches the client as the text
     * "null".
     */
    private void ItemAdded(Object key) {
        synchronized (ConnectionManager.getCallbackQueue()) {
            if (_client != null) {
                ConnectionManager.getCallbackQueue().offer(new ItemAddedEvent(String.valueOf(key), _cacheId, _client.getClientID()));
                ConnectionManager.getCallbackQueue().notify();
            }
        }
    }

    private void ItemUpdated(Object key) {
        synchronized (ConnectionManager.getCallbackQueue()) {
            if (_client != null) {
                ConnectionManager.getCallbackQueue().offer(new ItemUpdatedEvent(String.valueOf(key), _cacheId, _client.getClientID()));
                ConnectionManager.getCallbackQueue().notify();
            }
        }
    }

    /**
     * A CallbackEntry wrapper is replaced by its stored value. That value must be a
     * UserBinaryObject or null, or the cast throws ClassCastException.
     */
    private void ItemRemoved(Object key, Object value, ItemRemoveReason reason, BitSet Flag) {
        synchronized (ConnectionManager.getCallbackQueue()) {
            if (_client == null) {
                return;
            }

            if (value instanceof CallbackEntry) {
                value = ((CallbackEntry) value).getValue();
            }
            ConnectionManager.getCallbackQueue().offer(new ItemRemovedEvent(String.valueOf(key), _cacheId, reason, (UserBinaryObject)value, _client.getClientID(), Flag));
            ConnectionManager.getCallbackQueue().notify();
        }
    }

    /**
     * Reached only through the listener added for RegClearNotif.
     */
    private void CacheCleared() {
        if (_client != null) {
            synchronized (ConnectionManager.getCallbackQueue()) {
                ConnectionManager.getCallbackQueue().offer(new CacheClearedEvent(_cacheId, _client.getClientID()));
                ConnectionManager.getCallbackQueue().notify();
            }
        }
    }

    /**
     * Called only from OnCacheStopped, and only when the client registered for stop events.
     */
    private void CacheStopped() {
        if (_client != null) {
            synchronized (ConnectionManager.getCallbackQueue()) {
                ConnectionManager.getCallbackQueue().offer(new CacheStoppedEvent(_cacheId, _client.getClientID()));
                ConnectionManager.getCallbackQueue().notify();
            }
        }
    }

    /**
     * Both the notification id and the value must be byte arrays. They are passed to the client as
     * they are.
     */
    private void CustomNotification(Object notifId, Object value) {
        synchronized (ConnectionManager.getCallbackQueue()) {
            if (_client == null) {
                return;
            }

            ConnectionManager.getCallbackQueue().offer(new CustomEvent(_cacheId, (byte[]) notifId, (byte[]) value, _client.getClientID()));
            ConnectionManager.getCallbackQueue().notify();
        }
    }

    /**
     * Only write-behind completions whose AsyncCallbackInfo names this client are queued, with the
     * Short callback id taken from it. This handler calls notifyAll, which wakes every thread
     * waiting on the queue, not just one.
     */
    private void DataSourceUpdated(Object result, CallbackEntry cbEntry, OpCode operationCode) {
        if (cbEntry != null) {
            if (_client == null) {
                return;
            }
            Object writeBehindCallback = cbEntry.getWriteBehindOperationCompletedCallback();
            AsyncCallbackInfo asyncInfo = (writeBehindCallback instanceof AsyncCallbackInfo ? (AsyncCallbackInfo) writeBehindCallback : null);
            if (asyncInfo != null && _client.getClientID().equals(asyncInfo.getClient())) {
                synchronized (ConnectionManager.getCallbackQueue()) {
                    ConnectionManager.getCallbackQueue().offer(new DataSourceUpdatedCallbackTask((Short) asyncInfo.getCallback(), result, operationCode, _client.getClientID()));
                    ConnectionManager.getCallbackQueue().notifyAll();
                }
            }
        }
    }

    /**
     * In the express edition, each membership change re-checks this client. If the client is not a
     * server node and does not match the server that just left, the client manager is told the
     * cache stopped, and no NodeJoinedEvent is queued.
     */
    private void NodeJoined(Object clusterAddress, Object serverAddress, boolean reconnect) {

        if (LicenseManager.isExpress()) {
            InetAddress clientIp = _client.getClientSocket().getInetAddress();
            Address clientAddress = new Address(clientIp, _client.getClientSocket().getPort());
            if (!_cache.IsServerNodeIp(clientAddress)) {
                if (_cache.getServerJustLeft() == null) {
                    if (_client != null) {
                        _client.OnCacheStopped(_cacheId);
                    }
                    return;
                }
                // Here the stored just-left server is compared directly with the client's
                // InetAddress by equals, not by host name.
                if (!_cache.getServerJustLeft().equals(clientIp)) {
                    if (_client != null) {
                        _client.OnCacheStopped(_cacheId);
                    }
                    return;
                }

            }
        }

        synchronized (ConnectionManager.getCallbackQueue()) {
            if (_client == null) {
                return;
            }

            // Cluster and server addresses that are not Address instances are passed on as null,
            // and the reconnect flag goes through unchanged.
            ConnectionManager.getCallbackQueue().offer(new NodeJoinedEvent(_cacheId, (clusterAddress instanceof Address ? (Address) clusterAddress : null), (serverAddress instanceof Address ? (Address) serverAddress : null), _client.getClientID(), reconnect));
            ConnectionManager.getCallbackQueue().notify();
        }
    }

    private void NodeLeft(Object clusterAddress, Object serverAddress) {
        synchronized (ConnectionManager.getCallbackQueue()) {
            if (_client == null) {
                return;
            }

            // The same Address filtering as NodeJoined, without the edition check and without a
            // reconnect flag.
            ConnectionManager.getCallbackQueue().offer(new NodeLeftEvent(_cacheId, (clusterAddress instanceof Address ? (Address) clusterAddress : null), (serverAddress instanceof Address ? (Address) serverAddress : null), _client.getClientID()));
            ConnectionManager.getCallbackQueue().notify();
        }
    }

    private void HashmapChanged(NewHashmap newmap) {

        synchronized (ConnectionManager.getCallbackQueue()) {

            if (_client != null) {
                // The client-kind flag goes with the new hash map, so the task can tell which kind
                // of client it is for.
                ConnectionManager.getCallbackQueue().offer(new HashmapChangedEvent(_cacheId, _client.getClientID(), newmap, _isDotNetClient));
                ConnectionManager.getCallbackQueue().notify();
            }
        }
    }

    public String getID() {
        return this._cacheId;
    }

    public void OnClientConnected(String clientID, String cacheId) throws OperationFailedException {
        if (_cache != null) {
            this._cache.OnClientConnected(clientID, cacheId);
        }
    }

    public void OnClientDisconnected(String clientID, String cacheId) throws OperationFailedException {
        if (_cache != null) {
            this._cache.OnClientDisconnected(clientID, cacheId);
        }
    }

    public void UpdateSocketServerStats(SocketServerStats stats) {
        if (_cache != null) {
            _cache.UpdateSocketServerStats(stats);
        }
    }

    /**
     * Always returns false for this class, whatever id is given.
     */
    @Override
    public boolean IsCoordinator(String srcCacheID) {
        return false;
    }

    /**
     * Each Reg case creates and adds a listener only when its field is null, and each Unreg case
     * removes one only when it is set. Repeating a request therefore never adds a second listener
     * or fails. Unlisted types reach the default branch and do nothing.
     */
    public void RegisterNotification(NotificationsType type) {
        switch (type) {
            case RegAddNotif:
                if (this._itemAdded == null) {
                    this._itemAdded = new NEventStart() {

                        public Object hanleEvent(Object... obj) throws SocketException, Exception {
                            ItemAdded(obj[0]);
                            return null;
                        }
                    };
                    this._cache.addItemAddedListner(_itemAdded, null);
                }
                break;
            case RegUpdateNotif:
                if (this._itemUpdated == null) {
                    this._itemUpdated = new NEventStart() {

                        public Object hanleEvent(Object... obj) throws SocketException, Exception {
                            ItemUpdated(obj[0]);
                            return null;
                        }
                    };
                    this._cache.addItemUpdatedListner(_itemUpdated, null);
                }
                break;
            case RegRemoveNotif:
                if (this._itemRemoved == null) {
                    this._itemRemoved = new NEventStart() {

                        public Object hanleEvent(Object... obj) throws SocketException, Exception {
                            ItemRemoved(obj[0], obj[1], (ItemRemoveReason) obj[2], (BitSet) obj[3]);
                            return null;
                        }
                    };
                    this._cache.addItemRemovedListner(_itemRemoved, null);
                }
                break;
            case RegClearNotif:
                if (this._cacheCleared == null) {
                    this._cacheCleared = new NEventStart() {

                        public Object hanleEvent(Object... obj) throws SocketException, Exception {
                            CacheCleared();
                            return null;
                        }
                    };
                    this._cache.addCacheClearedListner(_cacheCleared, null);
                }
                break;
            case RegCustomNotif:
                if (this._customNotif == null) {
                    this._customNotif = new NEventStart() {

                        public Object hanleEvent(Object... obj) throws SocketException, Exception {
                            CustomNotification(obj[0], obj[1]);
                            return null;
                        }
                    };
                    this._cache.addCustomNotifListner(_customNotif, null);
                }
                break;
            case RegNodeJoinedNotif:
                if (this._nodeJoined == null) {
                    this._nodeJoined = new NEventStart() {

                        public Object hanleEvent(Object... obj) throws SocketException, Exception {
                            // obj[2] is unboxed from Boolean, so a null there throws
                            // NullPointerException.
                            NodeJoined(obj[0], obj[1], (Boolean) obj[2]);
                            return null;
                        }
                    };
                    this._cache.addNodeJoinedListner(_nodeJoined, null);
                }
                break;
            case RegNodeLeftNotif:
                if (this._nodeLeft == null) {
                    this._nodeLeft = new NEventStart() {

                        public Object hanleEvent(Object... obj) throws SocketException, Exception {
                            NodeLeft(obj[0], obj[1]);
                            return null;
                        }
                    };
                    this._cache.addNodeLeftListner(_nodeLeft, null);
                }
                break;
            // Only sets the flag, because the stop listener stays registered for the whole life of
            // the connection.
            case RegCacheStoppedNotif: {
                this._cacheStoppedEventRegistered = true;
            }
                break;
            case RegHashmapChangedNotif:
                if (this._hashmapChanged == null) {
                    this._hashmapChanged = new NEventStart() {

                        public Object hanleEvent(Object... obj) throws SocketException, Exception {
                            HashmapChanged((NewHashmap) obj[0]);
                            return null;
                        }
                    };
                    this._cache.addHashmapChangedListner(_hashmapChanged, null);
                }
                break;

            //========UnRegisteration==========//
            case UnregAddNotif:
                // Each Unreg case removes the saved instance and clears its field, so a later Reg
                // call creates and adds a fresh listener.
                if (this._itemAdded != null) {
                    this._cache.removeItemAddListner(_itemAdded);
                    this._itemAdded = null;
                }
                break;
            case UnregUpdateNotif:
                if (this._itemUpdated != null) {
                    this._cache.removeItemUpdatedListner(_itemUpdated);
                    this._itemUpdated = null;
                }
                break;
            case UnregRemoveNotif:
                if (this._itemRemoved != null) {
                    this._cache.removeItemRemovedListner(_itemRemoved);
                    this._itemRemoved = null;
                }
                break;
            case UnregClearNotif:
                if (this._cacheCleared != null) {
                    this._cache.removeCacheClearedListner(_cacheCleared);
                    this._cacheCleared = null;
                }
                break;
            case UnregCustomNotif:
                if (this._customNotif != null) {
                    this._cache.removeCustomNotifListner(_customNotif);
                    this._customNotif = null;
                }
                break;
            case UnregNodeJoinedNotif:
                if (this._nodeJoined != null) {
                    this._cache.removeNodeJoinedListner(_nodeJoined);
                    this._nodeJoined = null;
                }
                break;
            case UnregNodeLeftNotif:
                if (this._nodeLeft != null) {
                    this._cache.removeNodeLeftListner(_nodeLeft);
                    this._nodeLeft = null;
                }
                break;
            case UnregCacheStoppedNotif: {
                // Only clears the flag. On a stop, the client manager is still notified through
                // OnCacheStopped.
                this._cacheStoppedEventRegistered = false;
            }
                break;
            case UnregHashmapChangedNotif:
                if (this._hashmapChanged != null) {
                    this._cache.removeHashmapChangedListner(_hashmapChanged);
                    this._hashmapChanged = null;
                }
                break;
            default:
                break;
        }
    }
}
