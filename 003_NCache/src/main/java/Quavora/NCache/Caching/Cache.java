package Quavora.NCache.Caching;

import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;
import Quavora.NCache.Caching.AutoExpiration.ExpirationManager;
import Quavora.NCache.Caching.CacheSynchronization.CacheSyncDependency;
import Quavora.NCache.Caching.CacheSynchronization.CacheSyncManager;
import Quavora.NCache.Caching.EvictionPolicies.EvictionHint;
import Quavora.NCache.Caching.Topologies.CacheAddResult;
import Quavora.NCache.Caching.Topologies.CacheBase;
import Quavora.NCache.Caching.Topologies.CacheInsResult;
import Quavora.NCache.Caching.Topologies.ICacheEventsListener;
import Quavora.NCache.Caching.Topologies.IClusterEventsListener;
import Quavora.NCache.Caching.Topologies.Clustered.AsynchronousPartitionOfReplicasCache;
import Quavora.NCache.Caching.Topologies.Clustered.PartitionOfReplicasServerCache;
import Quavora.NCache.Common.BitSet;
import Quavora.NCache.Common.DataStructures.NewHashmap;
import Quavora.NCache.Common.Event.NEvent;
import Quavora.NCache.Common.Event.NEventEnd;
import Quavora.NCache.Common.Event.NEventStart;
import Quavora.NCache.Common.IDisposable;
import Quavora.NCache.Common.Logger.ILogger;
import Quavora.NCache.Common.Logger.NCacheLogger;
import Quavora.NCache.Common.Net.Address;
import Quavora.NCache.Common.Stats.HPTime;

import com.quavora.jvcache.runtime.exceptions.ConfigurationException;
import com.quavora.jvcache.runtime.exceptions.OperationFailedException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * A named cache: the entry point of every cache operation. CacheFactory creates and starts it.
 * Listeners of its events get their arguments in this order: custom update (key, CallbackInfo);
 * custom remove (key, {value, CallbackInfo}, reason, flag); item added and updated (key); item
 * removed (key, value, reason, flag); cache stopped (name); custom notification (id, data);
 * node joined (cluster address, server address, reconnect); node left (cluster address, server
 * address); hash map changed (NewHashmap).
 */
public class Cache implements ICacheEventsListener, IClusterEventsListener, IDisposable {

    private final String _name;
    private String _cacheType;
    private CacheRuntimeContext _context;
    private boolean _isRunning;
    private boolean _isBridgeActive = true;
    private HashMap _compactTypes;
    private HashMap _encryptionInfo;
    private InetAddress _serverJustLeft;
    private final HashSet<String> _clients = new HashSet<>();
    private SocketServerStats _socketServerStats;

    private final NEvent _customUpdateNotif = new NEvent("Cache.CustomUpdateNotif", null);
    private final NEvent _customRemoveNotif = new NEvent("Cache.CustomRemoveNotif", null);
    private final NEvent _activeQuery = new NEvent("Cache.ActiveQuery", null);
    private final NEvent _cacheStopped = new NEvent("Cache.CacheStopped", null);
    private final NEvent _asyncOperationCallback = new NEvent("Cache.AsyncOperationCallback", null);
    private final NEvent _dsUpdated = new NEvent("Cache.DsUpdated", null);
    private final NEvent _itemAdded = new NEvent("Cache.ItemAdded", null);
    private final NEvent _itemUpdated = new NEvent("Cache.ItemUpdated", null);
    private final NEvent _itemRemoved = new NEvent("Cache.ItemRemoved", null);
    private final NEvent _cacheCleared = new NEvent("Cache.CacheCleared", null);
    private final NEvent _customNotif = new NEvent("Cache.CustomNotif", null);
    private final NEvent _nodeJoined = new NEvent("Cache.NodeJoined", null);
    private final NEvent _nodeLeft = new NEvent("Cache.NodeLeft", null);
    private final NEvent _hashmapChanged = new NEvent("Cache.HashmapChanged", null);

    Cache(String name) {
        _name = name;
    }

    /**
     * Creates the store of the configured topology and starts expiration. The topology's groups
     * compact-types (type name = handle) and encryption (enabled, key) are handed to clients.
     */
    void Start(HashMap cacheClasses, HashMap topology, String userId, String password) throws ConfigurationException {
        _cacheType = (String) topology.get("type");
        _compactTypes = (HashMap) topology.get("compact-types");
        _encryptionInfo = (HashMap) topology.get("encryption");
        _context = new CacheRuntimeContext(this, new NCacheLogger(_name));
        _context.ExpiryMgr = new ExpirationManager(_context, 1000L * Integer.parseInt((String) topology.getOrDefault("clean-interval", "15")));
        _context.SyncManager = new CacheSyncManager(this, _context);
        CacheBase cacheImpl;
        if ("local-cache".equals(_cacheType)) {
            cacheImpl = new CacheBase(_name, this, _context);
        } else if ("partitioned-replicas-server".equals(_cacheType)) {
            cacheImpl = "async".equals(topology.get("replication-strategy"))
                    ? new AsynchronousPartitionOfReplicasCache(cacheClasses, topology, this, _context, this, userId, password, false)
                    : new PartitionOfReplicasServerCache(cacheClasses, topology, this, _context, this, userId, password, false);
        } else {
            throw new ConfigurationException("Unknown cache type: " + _cacheType);
        }
        _context.setCacheImpl(cacheImpl);
        _context.ExpiryMgr.Start();
        _context.AsyncProc.Start();
        _isRunning = true;
    }

    public String getName() {
        return _name;
    }

    public String getCacheType() {
        return _cacheType;
    }

    public boolean getIsRunning() {
        return _isRunning;
    }

    public boolean getIsCoordinator() {
        return _context.getCacheImpl().getIsCoordinator();
    }

    public CacheRuntimeContext getContext() {
        return _context;
    }

    public ILogger getNCacheLog() {
        return _context.getNCacheLog();
    }

    public long getCount() {
        return _context.getCacheImpl().getCount();
    }

    public Map getCompactRegisteredTypesForJava() {
        return _compactTypes;
    }

    public Map getCompactRegisteredTypesForDotNet() {
        return _compactTypes;
    }

    public Object getEncryptionInfo() {
        return _encryptionInfo;
    }

    /**
     * Whether the address is that of a server of this cache: a node's own address.
     */
    public boolean IsServerNodeIp(Address address) {
        try {
            return address.getIpAddress().isLoopbackAddress() || NetworkInterface.getByInetAddress(address.getIpAddress()) != null;
        } catch (SocketException e) {
            return false;
        }
    }

    public InetAddress getServerJustLeft() {
        return _serverJustLeft;
    }

    public void OnClientConnected(String clientId, String cacheId) throws OperationFailedException {
        if (!_isRunning) {
            throw new OperationFailedException("Cache is not running");
        }
        synchronized (_clients) {
            _clients.add(clientId);
        }
    }

    public void OnClientDisconnected(String clientId, String cacheId) {
        synchronized (_clients) {
            _clients.remove(clientId);
        }
    }

    public void UpdateSocketServerStats(SocketServerStats stats) {
        _socketServerStats = stats;
    }

    /**
     * A bridge makes the cache active or passive: only an active cache replicates to its bridge.
     */
    public void MakeCacheActivePassive(boolean makeActive) {
        _isBridgeActive = makeActive;
    }

    public boolean getIsBridgeActive() {
        return _isBridgeActive;
    }

    public Object Get(Object key) {
        CacheEntry entry = (CacheEntry) _context.getCacheImpl().Get(key, null);
        if (entry == null) {
            return null;
        }
        return entry.getValue() instanceof CallbackEntry ? ((CallbackEntry) entry.getValue()).getValue() : entry.getValue();
    }

    private static CacheEntry MakeEntry(Object value, ExpirationHint expiryHint, CacheSyncDependency syncDependency, EvictionHint evictionHint,
            String group, String subGroup, HashMap queryInfo, BitSet flag, HPTime bridgeOpTimeStamp) {
        CacheEntry entry = new CacheEntry(value, expiryHint, evictionHint);
        entry.setSyncDependency(syncDependency);
        entry.setGroupInfo(group, subGroup);
        entry.setQueryInfo(queryInfo);
        entry.setFlag(flag);
        entry.setBridgeOpTimeStamp(bridgeOpTimeStamp);
        return entry;
    }

    public void Add(Object key, Object value, ExpirationHint expiryHint, CacheSyncDependency syncDependency, EvictionHint evictionHint,
            String group, String subGroup, HashMap queryInfo, BitSet flag, String providerName, String resyncProviderName,
            OperationContext operationContext, HPTime bridgeOpTimeStamp) throws OperationFailedException {
        CacheEntry entry = MakeEntry(value, expiryHint, syncDependency, evictionHint, group, subGroup, queryInfo, flag, bridgeOpTimeStamp);
        CacheAddResult result = _context.getCacheImpl().Add(key, entry, operationContext);
        if (result == CacheAddResult.KeyExists) {
            throw new OperationFailedException("The specified key already exists.");
        } else if (result != CacheAddResult.Success) {
            throw new OperationFailedException("One of the dependency keys does not exist.");
        }
    }

    public void Insert(Object key, Object value, ExpirationHint expiryHint, CacheSyncDependency syncDependency, EvictionHint evictionHint,
            String group, String subGroup, HashMap queryInfo, BitSet flag, OperationContext operationContext, HPTime bridgeOpTimeStamp)
            throws OperationFailedException {
        CacheEntry entry = MakeEntry(value, expiryHint, syncDependency, evictionHint, group, subGroup, queryInfo, flag, bridgeOpTimeStamp);
        if (_context.getCacheImpl().Insert(key, entry, operationContext) == CacheInsResult.DependencyKeyNotExist) {
            throw new OperationFailedException("One of the dependency keys does not exist.");
        }
    }

    public void Insert(Object key, Object value, ExpirationHint expiryHint, CacheSyncDependency syncDependency, EvictionHint evictionHint,
            String group, String subGroup, HashMap queryInfo, BitSet flag, Object lockId, long version, LockAccessType accessType,
            String providerName, String resyncProviderName, OperationContext operationContext) throws OperationFailedException {
        Insert(key, value, expiryHint, syncDependency, evictionHint, group, subGroup, queryInfo, flag, operationContext, null);
    }

    public Object Remove(Object key, OperationContext operationContext) {
        CacheEntry entry = _context.getCacheImpl().Remove(key, ItemRemoveReason.Removed, operationContext);
        return entry == null ? null : entry.getValue();
    }

    public Object Remove(String key, BitSet flag, CallbackEntry cbEntry, Object lockId, long version, LockAccessType accessType,
            String providerName, OperationContext operationContext) {
        return Remove(key, operationContext);
    }

    public void Clear(OperationContext operationContext) {
        _context.getCacheImpl().Clear(operationContext);
    }

    public void AddExpirationHint(Object key, ExpirationHint hint, OperationContext operationContext) throws OperationFailedException {
        _context.getCacheImpl().AddExpirationHint(key, hint);
    }

    public void AddSyncDependency(Object key, CacheSyncDependency dependency, OperationContext operationContext) {
        CacheEntry entry = (CacheEntry) _context.getCacheImpl().Get(key, operationContext);
        if (entry != null) {
            entry.setSyncDependency(dependency);
            _context.SyncManager.AddDependency(key, dependency);
        }
    }

    /**
     * Registers a client's update and removal callbacks on an item.
     */
    public void RegisterKeyNotificationCallback(String key, CallbackInfo updateCallback, CallbackInfo removeCallback, OperationContext operationContext) {
        CacheEntry entry = (CacheEntry) _context.getCacheImpl().Get(key, operationContext);
        if (entry == null) {
            return;
        }
        synchronized (entry) {
            if (!(entry.getValue() instanceof CallbackEntry)) {
                entry.setValue(new CallbackEntry(entry.getValue(), entry.getFlag()));
            }
            CallbackEntry callbacks = (CallbackEntry) entry.getValue();
            if (updateCallback != null) {
                callbacks.AddItemUpdateCallback(updateCallback);
            }
            if (removeCallback != null) {
                callbacks.AddItemRemoveCallback(removeCallback);
            }
        }
    }

    public void UnregisterKeyNotificationCallback(String key, CallbackInfo updateCallback, CallbackInfo removeCallback, OperationContext operationContext) {
        CacheEntry entry = (CacheEntry) _context.getCacheImpl().Get(key, operationContext);
        if (entry != null && entry.getValue() instanceof CallbackEntry) {
            synchronized (entry) {
                ((CallbackEntry) entry.getValue()).getItemUpdateCallbackListener().remove(updateCallback);
                ((CallbackEntry) entry.getValue()).getItemRemoveCallbackListener().remove(removeCallback);
            }
        }
    }

    /**
     * Sends the application's own notification to the clients that registered for it.
     */
    public void SendNotification(Object notifId, Object data) {
        _customNotif.fireEvents(true, notifId, data);
    }

    /**
     * Tells each client whose callback is registered on the removed item.
     */
    public void RaiseCustomRemoveCalbackNotifier(Object key, CallbackEntry cbEntry, ItemRemoveReason reason) {
        for (CallbackInfo callback : cbEntry.getItemRemoveCallbackListener()) {
            _customRemoveNotif.fireEvents(true, key, new Object[]{cbEntry.getValue(), callback}, reason, cbEntry.getFlag());
        }
    }

    @Override
    public void OnItemAdded(Object key, CacheEntry entry, OperationContext operationContext) {
        _itemAdded.fireEvents(true, key);
    }

    @Override
    public void OnItemUpdated(Object key, CacheEntry oldEntry, CacheEntry entry, OperationContext operationContext) {
        if (entry.getValue() instanceof CallbackEntry) {
            for (CallbackInfo callback : ((CallbackEntry) entry.getValue()).getItemUpdateCallbackListener()) {
                _customUpdateNotif.fireEvents(true, key, callback);
            }
        }
        _itemUpdated.fireEvents(true, key);
    }

    @Override
    public void OnItemRemoved(Object key, CacheEntry entry, ItemRemoveReason reason, OperationContext operationContext) {
        if (entry.getValue() instanceof CallbackEntry && !_context.getIsClusteredImpl()) {
            RaiseCustomRemoveCalbackNotifier(key, (CallbackEntry) entry.getValue(), reason);
        }
        _itemRemoved.fireEvents(true, key, entry.getValue(), reason, entry.getFlag());
    }

    @Override
    public void OnCacheCleared(OperationContext operationContext) {
        _cacheCleared.fireEvents(true);
    }

    @Override
    public void OnMemberJoined(Address clusterAddress, Address serverAddress, boolean reconnect) {
        _nodeJoined.fireEvents(true, clusterAddress, serverAddress, reconnect);
    }

    @Override
    public void OnMemberLeft(Address clusterAddress, Address serverAddress) {
        _serverJustLeft = serverAddress == null ? null : serverAddress.getIpAddress();
        _nodeLeft.fireEvents(true, clusterAddress, serverAddress);
    }

    @Override
    public void OnHashmapChanged(NewHashmap newHashmap) {
        _hashmapChanged.fireEvents(true, newHashmap);
    }

    public void addCustomUpdateNotifListner(NEventStart start, NEventEnd end) {
        _customUpdateNotif.addNEventListners(start, end);
    }

    public void removeCustomUpdateNotifListner(NEventStart start) {
        _customUpdateNotif.removeNEventListners(start);
    }

    public void addCustomRemoveNotifListner(NEventStart start, NEventEnd end) {
        _customRemoveNotif.addNEventListners(start, end);
    }

    public void removeCustomRemoveNotifListner(NEventStart start) {
        _customRemoveNotif.removeNEventListners(start);
    }

    public void addActiveQueryListner(NEventStart start, NEventEnd end) {
        _activeQuery.addNEventListners(start, end);
    }

    public void removeActiveQueryListner(NEventStart start) {
        _activeQuery.removeNEventListners(start);
    }

    public void addCacheStoppedListner(NEventStart start, NEventEnd end) {
        _cacheStopped.addNEventListners(start, end);
    }

    public void removeCacheStoppedListner(NEventStart start) {
        _cacheStopped.removeNEventListners(start);
    }

    public void addAsyncOperationCallbackListner(NEventStart start, NEventEnd end) {
        _asyncOperationCallback.addNEventListners(start, end);
    }

    public void removeAsyncOperationCallbackListner(NEventStart start) {
        _asyncOperationCallback.removeNEventListners(start);
    }

    public void addDsUpdatedListner(NEventStart start, NEventEnd end) {
        _dsUpdated.addNEventListners(start, end);
    }

    public void removeDsUpdatedListner(NEventStart start) {
        _dsUpdated.removeNEventListners(start);
    }

    public void addItemAddedListner(NEventStart start, NEventEnd end) {
        _itemAdded.addNEventListners(start, end);
    }

    public void removeItemAddListner(NEventStart start) {
        _itemAdded.removeNEventListners(start);
    }

    public void addItemUpdatedListner(NEventStart start, NEventEnd end) {
        _itemUpdated.addNEventListners(start, end);
    }

    public void removeItemUpdatedListner(NEventStart start) {
        _itemUpdated.removeNEventListners(start);
    }

    public void addItemRemovedListner(NEventStart start, NEventEnd end) {
        _itemRemoved.addNEventListners(start, end);
    }

    public void removeItemRemovedListner(NEventStart start) {
        _itemRemoved.removeNEventListners(start);
    }

    public void addCacheClearedListner(NEventStart start, NEventEnd end) {
        _cacheCleared.addNEventListners(start, end);
    }

    public void removeCacheClearedListner(NEventStart start) {
        _cacheCleared.removeNEventListners(start);
    }

    public void addCustomNotifListner(NEventStart start, NEventEnd end) {
        _customNotif.addNEventListners(start, end);
    }

    public void removeCustomNotifListner(NEventStart start) {
        _customNotif.removeNEventListners(start);
    }

    public void addNodeJoinedListner(NEventStart start, NEventEnd end) {
        _nodeJoined.addNEventListners(start, end);
    }

    public void removeNodeJoinedListner(NEventStart start) {
        _nodeJoined.removeNEventListners(start);
    }

    public void addNodeLeftListner(NEventStart start, NEventEnd end) {
        _nodeLeft.addNEventListners(start, end);
    }

    public void removeNodeLeftListner(NEventStart start) {
        _nodeLeft.removeNEventListners(start);
    }

    public void addHashmapChangedListner(NEventStart start, NEventEnd end) {
        _hashmapChanged.addNEventListners(start, end);
    }

    public void removeHashmapChangedListner(NEventStart start) {
        _hashmapChanged.removeNEventListners(start);
    }

    /**
     * Stops the cache: its clients hear that it stopped, and its items go.
     */
    @Override
    public void dispose() {
        _isRunning = false;
        _cacheStopped.fireEvents(true, _name);
        _context.ExpiryMgr.Stop();
        _context.AsyncProc.Stop();
        _context.SyncManager.dispose();
        _context.getCacheImpl().dispose();
    }
}
