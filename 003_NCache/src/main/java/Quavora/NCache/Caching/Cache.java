/*
 * Puts one topology store behind a single entry point. Start reads the topology map, builds the
 * runtime context with its expiration and sync managers, picks a local, mirror or partitioned
 * store, optionally starts a bridge replicator, and only then marks the cache running. Client
 * calls (get, add, insert, remove, streams, continuous queries, enumeration) go to the store held
 * in the context. The store reports back through OnItemAdded, OnItemUpdated, OnItemRemoved and the
 * cluster callbacks, which evaluate the registered continuous queries, fire this class's events
 * and queue operations for the bridge. Stream handles, enumerations, clients and continuous
 * queries each sit in their own collection, locked on that collection.
 */
package Quavora.NCache.Caching;

import Quavora.NCache.BridgeClient.BridgeReplicator;
import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;
import Quavora.NCache.Caching.AutoExpiration.ExpirationManager;
import Quavora.NCache.Caching.CacheSynchronization.CacheSyncDependency;
import Quavora.NCache.Caching.CacheSynchronization.CacheSyncManager;
import Quavora.NCache.Caching.EvictionPolicies.EvictionHint;
import Quavora.NCache.Caching.Queries.CQCallbackInfo;
import Quavora.NCache.Caching.Queries.ContinuousQuery;
import Quavora.NCache.Caching.Queries.QueryChangeType;
import Quavora.NCache.Caching.Queries.QueryResultSet;
import Quavora.NCache.Caching.Topologies.CacheAddResult;
import Quavora.NCache.Caching.Topologies.CacheBase;
import Quavora.NCache.Caching.Topologies.CacheInsResult;
import Quavora.NCache.Caching.Topologies.ICacheEventsListener;
import Quavora.NCache.Caching.Topologies.IClusterEventsListener;
import Quavora.NCache.Caching.Statistics.CacheStatistics;
import Quavora.NCache.Caching.Topologies.Clustered.AsynchronousPartitionOfReplicasCache;
import Quavora.NCache.Caching.Topologies.Clustered.ClusterCacheBase;
import Quavora.NCache.Caching.Topologies.Clustered.PartitionOfReplicasServerCache;
import Quavora.NCache.Common.BitSet;
import Quavora.NCache.Common.DataStructures.BridgeOpCodes;
import Quavora.NCache.Common.DataStructures.BridgeOperation;
import Quavora.NCache.Common.DataStructures.EnumerationDataChunk;
import Quavora.NCache.Common.DataStructures.EnumerationPointer;
import Quavora.NCache.Common.DataStructures.NewHashmap;
import Quavora.NCache.Common.DataStructures.VirtualArray;
import Quavora.NCache.Common.Enum.StreamModes;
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
import com.quavora.jvcache.runtime.exceptions.StreamException;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.HashMap;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import tangible.RefObject;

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
    /**
     * Set only at the end of a successful Start and cleared by dispose; OnClientConnected rejects
     * clients while it is false.
     */
    private boolean _isRunning;
    /**
     * Starts as active, so a configured bridge receives operations until
     * MakeCacheActivePassive(false) is called.
     */
    private boolean _isBridgeActive = true;
    /**
     * Stays null unless the topology has a bridge group; ReplicateToBridge and dispose check for
     * null.
     */
    private BridgeReplicator _bridgeReplicator;
    private HashMap _compactTypes;
    private HashMap _encryptionInfo;
    /**
     * The IP address from the latest OnMemberLeft; null when that report carried no server
     * address.
     */
    private InetAddress _serverJustLeft;
    /**
     * Client ids added by OnClientConnected; being a set, repeated connects of one id count once.
     * Guarded by locking the set itself.
     */
    private final HashSet<String> _clients = new HashSet<>();
    private SocketServerStats _socketServerStats;
    private HashMap _queryIndexes;
    /**
     * One entry per distinct query and value pair, each holding its own clients; every access
     * locks the list.
     */
    private final ArrayList<ContinuousQuery> _continuousQueries = new ArrayList<>();
    /** The open handles of each stream item and their modes; they go with the item. */
    private final WeakHashMap<CacheEntry, HashMap<String, StreamModes>> _streamHandles = new WeakHashMap<>();
    /** The enumerations in progress, by pointer id: what is left of their snapshot. */
    private final HashMap<String, Iterator> _enumerators = new HashMap<>();
    /**
     * Most keys a single GetNextChunk returns; for example, 2500 keys come back as chunks of 1000,
     * 1000 and 500.
     */
    private static final int EnumerationChunkSize = 1000;

    /**
     * Each event below takes listeners as an NEventStart and NEventEnd pair through its add
     * method, and its remove method drops them by the NEventStart alone.
     */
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

    /**
     * Package-private constructor that only records the name; _context stays null until Start, so
     * the getters that read it need Start to have run.
     */
    Cache(String name) {
        _name = name;
    }

    /**
     * Creates the store of the configured topology and starts expiration. The topology's groups
     * compact-types (type name = handle) and encryption (enabled, key) are handed to clients;
     * query-indexes (type name = (id, attributes)) serves continuous queries. A bridge group
     * (id, servers, port) starts the replicator that sends the cache's operations to that bridge.
     */
    void Start(HashMap cacheClasses, HashMap topology, String userId, String password) throws ConfigurationException {
        // Each of these groups may be missing, which leaves its field null; only the type decides
        // which store is built.
        _cacheType = (String) topology.get("type");
        _compactTypes = (HashMap) topology.get("compact-types");
        _encryptionInfo = (HashMap) topology.get("encryption");
        _queryIndexes = (HashMap) topology.get("query-indexes");
        // A fresh context for each Start, logging under the cache name; the managers and the store
        // below are all reached through it.
        _context = new CacheRuntimeContext(this, new NCacheLogger(_name));
        // The clean interval is given in seconds as a string, defaulting to "15", and turned into
        // milliseconds: "15" gives 15000. A non-numeric value throws NumberFormatException.
        _context.ExpiryMgr = new ExpirationManager(_context, 1000L * Integer.parseInt((String) topology.getOrDefault("clean-interval", "15")));
        // Both managers are set on the context before the store is built.
        _context.SyncManager = new CacheSyncManager(this, _context);
        CacheBase cacheImpl;
        // "local-cache" gives CacheBase, "mirror-server" gives ClusterCacheBase and
        // "partitioned-replicas-server" gives a partition-of-replicas store; any other type, a
        // missing one included, throws.
        if ("local-cache".equals(_cacheType)) {
            cacheImpl = new CacheBase(_name, this, _context);
        } else if ("mirror-server".equals(_cacheType)) {
            cacheImpl = new ClusterCacheBase(_name, this, _context);
        } else if ("partitioned-replicas-server".equals(_cacheType)) {
            // Only the exact string "async" selects the asynchronous store; a missing or different
            // strategy gives the synchronous one.
            cacheImpl = "async".equals(topology.get("replication-strategy"))
                    ? new AsynchronousPartitionOfReplicasCache(cacheClasses, topology, this, _context, this, userId, password, false)
                    : new PartitionOfReplicasServerCache(cacheClasses, topology, this, _context, this, userId, password, false);
        } else {
            throw new ConfigurationException("Unknown cache type: " + _cacheType);
        }
        // Stored before the bridge setup so the store is in the context before the replicator is
        // built on it.
        _context.setCacheImpl(cacheImpl);
        // A bridge group that is missing or not a HashMap leaves _bridgeReplicator null, which
        // turns replication off.
        if (topology.get("bridge") instanceof HashMap) {
            _bridgeReplicator = new BridgeReplicator(_context.getNCacheLog(), cacheImpl);
            try {
                _bridgeReplicator.Initialize((HashMap) topology.get("bridge"));
            } catch (Exception e) {
                // Any initialization failure becomes a ConfigurationException carrying only its
                // message. The cache then stays not running, although the store is already in the
                // context.
                throw new ConfigurationException(e.getMessage());
            }
            _bridgeReplicator.Start();
            // The replicator is started before its state transfer is begun.
            _bridgeReplicator.StartStateTransfer();
        }
        // Background processing starts last, and _isRunning is set after it, so an exception
        // anywhere above leaves the cache not running.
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

    public CacheStatistics getStatistics() {
        return _context.getCacheImpl().getStatistics();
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
        // Connections attempted before Start completes, or after dispose, fail here.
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

    /**
     * Only the latest statistics are kept; each call replaces the previous ones.
     */
    public void UpdateSocketServerStats(SocketServerStats stats) {
        _socketServerStats = stats;
    }

    /**
     * A bridge makes the cache active or passive: only an active cache replicates to its bridge.
     */
    public void MakeCacheActivePassive(boolean makeActive) {
        // Only the flag changes: operations skipped while the cache is passive are not queued
        // later.
        _isBridgeActive = makeActive;
    }

    public boolean getIsBridgeActive() {
        return _isBridgeActive;
    }

    /**
     * Hands an operation to the bridge, stamped with the bridge's clock: only on an active cache,
     * and not one that came from the bridge.
     */
    private void ReplicateToBridge(BridgeOpCodes opCode, Object key, CacheEntry entry, OperationContext operationContext) {
        // A null operation context counts as a local operation and is replicated; only a context
        // whose operation type is BridgeOperation is held back.
        if (_bridgeReplicator == null || !_isBridgeActive || (operationContext != null
                && operationContext.GetValueByField(OperationContextFieldName.OperationType) == OperationContextOperationType.BridgeOperation)) {
            return;
        }
        // One timestamp is taken and used for both the entry and the queued operation, so the two
        // agree.
        HPTime timeStamp = _bridgeReplicator.getSynchronizedHPClock().GetCurrentTime();
        if (entry != null) {
            entry.setBridgeOpTimeStamp(timeStamp);
        }
        // Operations without an entry, such as Remove and Clear, are queued with size 0.
        _bridgeReplicator.EnqueueOperation(new BridgeOperation(opCode, (String) key, entry, entry == null ? 0 : entry.getSize(), timeStamp));
    }

    public Object Get(Object key) {
        // Read without an operation context; a missing key gives null.
        CacheEntry entry = (CacheEntry) _context.getCacheImpl().Get(key, null);
        if (entry == null) {
            return null;
        }
        // An item with registered callbacks holds its value inside a CallbackEntry, so the wrapper
        // is removed before the value is returned.
        return entry.getValue() instanceof CallbackEntry ? ((CallbackEntry) entry.getValue()).getValue() : entry.getValue();
    }

    /**
     * Builds the entry that Add, both Insert forms and a write-mode OpenStream store: the value
     * with its expiration and eviction hints, then sync dependency, group and subgroup, query
     * info, flag and bridge timestamp. Any of these may be null, as OpenStream passes them.
     */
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
        // KeyExists fails with its own message; any other result that is not Success is reported
        // as a missing dependency key.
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
        // Only DependencyKeyNotExist fails the call; any other result counts as done, whether the
        // item was added or overwritten.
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
        // The reason is Removed for every call; a missing key returns null. The stored value is
        // returned as it is, without the CallbackEntry unwrapping that Get does.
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
        // A missing key is ignored. Otherwise the dependency is both set on the entry and
        // registered with the SyncManager under the key.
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
        // A missing key registers nothing and raises no error.
        CacheEntry entry = (CacheEntry) _context.getCacheImpl().Get(key, operationContext);
        if (entry == null) {
            return;
        }
        // Locking the entry keeps concurrent registrations from wrapping the value twice or losing
        // a callback; later registrations add to the same CallbackEntry.
        synchronized (entry) {
            if (!(entry.getValue() instanceof CallbackEntry)) {
                // The first registration replaces the value with a CallbackEntry holding the old
                // value and flag; Get, streams and queries look through it.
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
        // Only a wrapped value has callbacks to drop; the wrapper stays even when both lists end
        // up empty.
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
        // Fires one event per remove callback, each carrying the value and that single callback,
        // so an item with two callbacks fires twice.
        for (CallbackInfo callback : cbEntry.getItemRemoveCallbackListener()) {
            _customRemoveNotif.fireEvents(true, key, new Object[]{cbEntry.getValue(), callback}, reason, cbEntry.getFlag());
        }
    }

    /**
     * Opens a stream on the item under a new lock handle; see the other form.
     */
    public String OpenStream(String key, StreamModes mode, String group, String subGroup, ExpirationHint expHint, EvictionHint evictionHint,
            OperationContext operationContext) throws OperationFailedException, StreamException {
        // A random UUID string serves as the handle, so each call gets a fresh handle.
        String lockHandle = UUID.randomUUID().toString();
        OpenStream(key, lockHandle, mode, group, subGroup, expHint, evictionHint, operationContext);
        return lockHandle;
    }

    /**
     * Opens a stream on the item under the lock handle. A writer creates the item, empty, with the
     * group and hints when it does not exist, and holds the stream alone; readers share it; a
     * reader without lock neither waits for nor blocks anyone.
     */
    public void OpenStream(String key, String lockHandle, StreamModes mode, String group, String subGroup, ExpirationHint expHint,
            EvictionHint evictionHint, OperationContext operationContext) throws OperationFailedException, StreamException {
        if (mode == StreamModes.Write) {
            // The Add result is not checked: when the key exists, the existing item is used. A new
            // item starts as an empty VirtualArray with no sync dependency, query info, flag or
            // bridge timestamp.
            _context.getCacheImpl().Add(key, MakeEntry(new VirtualArray(), expHint, null, evictionHint, group, subGroup, null, null, null), operationContext);
        }
        CacheEntry entry = (CacheEntry) _context.getCacheImpl().Get(key, operationContext);
        // An item whose unwrapped value is not a VirtualArray, such as a plain string stored under
        // the key, is rejected as not being a stream.
        if (entry == null || !(Unwrapped(entry) instanceof VirtualArray)) {
            throw new StreamException("No stream exists with the key " + key);
        }
        synchronized (_streamHandles) {
            // Handles are tracked per entry object rather than per key, in a weak map, so they
            // disappear once the entry is no longer referenced.
            HashMap<String, StreamModes> handles = _streamHandles.computeIfAbsent(entry, e -> new HashMap<>());
            for (StreamModes held : handles.values()) {
                // A conflict needs both sides to hold locking modes with at least one of them
                // Write. For example, Read beside Read passes, Read beside an open Write throws,
                // and ReadWithoutLock never conflicts.
                if (mode != StreamModes.ReadWithoutLock && held != StreamModes.ReadWithoutLock && (mode == StreamModes.Write || held == StreamModes.Write)) {
                    throw new StreamException("The stream " + key + " is locked");
                }
            }
            // Reusing a handle already open on this entry replaces its mode.
            handles.put(lockHandle, mode);
        }
    }

    public void CloseStream(String key, String lockHandle, OperationContext operationContext) throws StreamException {
        // Checks that the handle is open on this item; an unknown handle throws StreamException
        // before anything is removed.
        CacheEntry entry = StreamEntry(key, lockHandle, false);
        synchronized (_streamHandles) {
            // Closing only drops the handle; the item and its data stay in the cache.
            _streamHandles.get(entry).remove(lockHandle);
        }
    }

    /**
     * Writes length bytes of the buffer from srcOffset at dstOffset in the stream; only its writer
     * may.
     */
    public void WriteToStream(String key, String lockHandle, byte[] buffer, int srcOffset, int dstOffset, int length, OperationContext operationContext)
            throws StreamException {
        // Only a Write handle passes StreamEntry here. Locking the array keeps this copy from
        // interleaving with reads or writes on the same data.
        VirtualArray data = (VirtualArray) Unwrapped(StreamEntry(key, lockHandle, true));
        synchronized (data) {
            data.CopyData(buffer, srcOffset, dstOffset, length);
        }
    }

    /**
     * Reads at most length bytes of the stream from offset into buffer; returns how many.
     */
    public int ReadFromStream(RefObject<VirtualArray> buffer, String key, String lockHandle, int offset, int length, OperationContext operationContext)
            throws StreamException {
        VirtualArray data = (VirtualArray) Unwrapped(StreamEntry(key, lockHandle, false));
        synchronized (data) {
            // The bytes read go back through the RefObject, and their size is the count this
            // method returns.
            buffer.argvalue = data.Read(offset, length);
        }
        return buffer.argvalue.getSize();
    }

    /** The stream item that the handle is open on; a writer's handle when write is true. */
    private CacheEntry StreamEntry(String key, String lockHandle, boolean write) throws StreamException {
        // Looked up without an operation context. A missing item, an entry with no handles and an
        // unknown handle all end in the same exception below.
        CacheEntry entry = (CacheEntry) _context.getCacheImpl().Get(key, null);
        StreamModes mode;
        synchronized (_streamHandles) {
            HashMap<String, StreamModes> handles = entry == null ? null : _streamHandles.get(entry);
            mode = handles == null ? null : handles.get(lockHandle);
        }
        // Any open handle may read, but a handle opened for reading is rejected for writing.
        if (mode == null || (write && mode != StreamModes.Write)) {
            throw new StreamException("The lock handle is not valid for the stream " + key);
        }
        return entry;
    }

    private static Object Unwrapped(CacheEntry entry) {
        return entry.getValue() instanceof CallbackEntry ? ((CallbackEntry) entry.getValue()).getValue() : entry.getValue();
    }

    /**
     * Registers a continuous query for the client (see ContinuousQuery for its form) and returns
     * its id; the same query with the same values is shared by the clients that register it.
     */
    public String RegisterCQ(String query, Map values, String clientUniqueId, String clientId, boolean notifyAdd, boolean notifyUpdate,
            boolean notifyRemove, OperationContext operationContext) throws OperationFailedException {
        // Only the id is returned; when another client already registered the same query, that
        // query's id comes back.
        return Register(query, values, clientUniqueId, clientId, notifyAdd, notifyUpdate, notifyRemove).getId();
    }

    /**
     * Registers the query and returns the keys it matches now.
     */
    public QueryResultSet SearchCQ(String query, Map values, String clientUniqueId, String clientId, boolean notifyAdd, boolean notifyUpdate,
            boolean notifyRemove, OperationContext operationContext) throws OperationFailedException {
        return Search(Register(query, values, clientUniqueId, clientId, notifyAdd, notifyUpdate, notifyRemove), false);
    }

    /**
     * Registers the query and returns the keys and values it matches now.
     */
    public QueryResultSet SearchEntriesCQ(String query, Map values, String clientUniqueId, String clientId, boolean notifyAdd, boolean notifyUpdate,
            boolean notifyRemove, OperationContext operationContext) throws OperationFailedException {
        return Search(Register(query, values, clientUniqueId, clientId, notifyAdd, notifyUpdate, notifyRemove), true);
    }

    public void UnRegisterCQ(String serverUniqueId, String clientUniqueId, String clientId) {
        synchronized (_continuousQueries) {
            // A query leaves the list only when its id matches and RemoveClient returns true for
            // this client.
            for (Iterator<ContinuousQuery> queries = _continuousQueries.iterator(); queries.hasNext(); ) {
                ContinuousQuery query = queries.next();
                if (query.getId().equals(serverUniqueId) && query.RemoveClient(clientId, clientUniqueId)) {
                    queries.remove();
                }
            }
        }
    }

    private ContinuousQuery Register(String query, Map values, String clientUniqueId, String clientId, boolean notifyAdd, boolean notifyUpdate,
            boolean notifyRemove) throws OperationFailedException {
        // Parsing happens before the lock, so a query that fails to parse throws before the list
        // is touched. The parsed copy is discarded when an equal query is already registered.
        ContinuousQuery parsed = new ContinuousQuery(query, values, _queryIndexes);
        synchronized (_continuousQueries) {
            // IsSameAs compares the query text and values, so a second client sending the same
            // pair joins the existing query object and shares its id.
            ContinuousQuery registered = _continuousQueries.stream().filter(q -> q.IsSameAs(query, values)).findFirst().orElse(parsed);
            if (registered == parsed) {
                _continuousQueries.add(parsed);
            }
            // The client is added in both cases, with its own add, update and remove flags.
            registered.AddClient(clientId, clientUniqueId, notifyAdd, notifyUpdate, notifyRemove);
            return registered;
        }
    }

    private QueryResultSet Search(ContinuousQuery query, boolean withValues) {
        QueryResultSet result = new QueryResultSet(query.getId(), withValues);
        // Scans every item of the store. Each match is added with its unwrapped value, whether or
        // not withValues is set.
        for (Iterator items = _context.getCacheImpl().GetEnumerator(); items.hasNext(); ) {
            Map.Entry item = (Map.Entry) items.next();
            if (query.Matches((CacheEntry) item.getValue())) {
                result.Add(item.getKey(), Unwrapped((CacheEntry) item.getValue()));
            }
        }
        return result;
    }

    /**
     * Tells the listeners of active queries which queries the item entered, stayed in or left.
     */
    private void RaiseActiveQueryChanges(Object key, CacheEntry oldEntry, CacheEntry entry) {
        // Changes are gathered under the query lock and fired after the lock is released, so
        // listeners run without holding it.
        EnumMap<QueryChangeType, ArrayList<CQCallbackInfo>> changes = new EnumMap<>(QueryChangeType.class);
        synchronized (_continuousQueries) {
            for (ContinuousQuery query : _continuousQueries) {
                boolean was = query.Matches(oldEntry);
                boolean is = query.Matches(entry);
                // Matched before and after gives Update, before only gives Remove, after only
                // gives Add, and neither gives nothing. For an add the old entry is null, and for
                // a removal the new one is.
                QueryChangeType change = was ? (is ? QueryChangeType.Update : QueryChangeType.Remove) : (is ? QueryChangeType.Add : null);
                // A query whose GetCallbackInfo returns null for the change is left out of the
                // events.
                CQCallbackInfo info = change == null ? null : query.GetCallbackInfo(change);
                if (info != null) {
                    changes.computeIfAbsent(change, c -> new ArrayList<>()).add(info);
                }
            }
        }
        // One event per change type, carrying the callback info of every query with that change.
        // For example, an update that leaves one query and stays in two fires a Remove event with
        // one info and an Update event with two.
        changes.forEach((change, infos) -> _activeQuery.fireEvents(true, key, change, infos));
    }

    /**
     * The next chunk of keys of the enumeration the pointer names. The first call takes a snapshot
     * of the keys (a pointer without id gets one); the last chunk comes with the pointer
     * disposable, and a disposable pointer given frees the enumeration.
     */
    public EnumerationDataChunk GetNextChunk(EnumerationPointer pointer, OperationContext operationContext) {
        ArrayList<String> keys = new ArrayList<>();
        synchronized (_enumerators) {
            // A disposable pointer ends its enumeration at once and returns an empty chunk,
            // whatever keys were left.
            if (pointer.isDisposable()) {
                _enumerators.remove(pointer.getId());
                return new EnumerationDataChunk(keys, pointer);
            }
            // A null or empty id starts a new enumeration under a fresh UUID, which is written
            // back into the pointer for later calls.
            if (pointer.getId() == null || pointer.getId().isEmpty()) {
                pointer.setId(UUID.randomUUID().toString());
            }
            Iterator items = _enumerators.get(pointer.getId());
            // On the first call for an id, the store's iterator is kept and the chunk id is set to
            // -1, so the increment below numbers the first chunk 0.
            if (items == null) {
                items = _context.getCacheImpl().GetEnumerator();
                _enumerators.put(pointer.getId(), items);
                pointer.setChunkId(-1);
            }
            // With 2500 keys, three calls return 1000, 1000 and 500 keys with chunk ids 0, 1 and
            // 2; the third call drains the iterator.
            while (items.hasNext() && keys.size() < EnumerationChunkSize) {
                // Each key goes out as String.valueOf of the store key.
                keys.add(String.valueOf(((Map.Entry) items.next()).getKey()));
            }
            pointer.setChunkId(pointer.getChunkId() + 1);
            // A drained iterator is dropped and the pointer marked disposable in the same call.
            // With exactly 2000 keys, the second chunk already comes back disposable, and no empty
            // third chunk follows.
            if (!items.hasNext()) {
                _enumerators.remove(pointer.getId());
                pointer.setDisposable(true);
            }
        }
        return new EnumerationDataChunk(keys, pointer);
    }

    @Override
    public void OnItemAdded(Object key, CacheEntry entry, OperationContext operationContext) {
        // Order on add: continuous queries first, then item-added listeners, then the bridge,
        // which also stamps the entry with the bridge time.
        RaiseActiveQueryChanges(key, null, entry);
        _itemAdded.fireEvents(true, key);
        ReplicateToBridge(BridgeOpCodes.Add, key, entry, operationContext);
    }

    @Override
    public void OnItemUpdated(Object key, CacheEntry oldEntry, CacheEntry entry, OperationContext operationContext) {
        // Per-item update callbacks fire only when the new entry's value is wrapped, one event per
        // registered callback.
        if (entry.getValue() instanceof CallbackEntry) {
            for (CallbackInfo callback : ((CallbackEntry) entry.getValue()).getItemUpdateCallbackListener()) {
                _customUpdateNotif.fireEvents(true, key, callback);
            }
        }
        RaiseActiveQueryChanges(key, oldEntry, entry);
        _itemUpdated.fireEvents(true, key);
        ReplicateToBridge(BridgeOpCodes.Update, key, entry, operationContext);
    }

    @Override
    public void OnItemRemoved(Object key, CacheEntry entry, ItemRemoveReason reason, OperationContext operationContext) {
        // Per-item remove callbacks are raised from this path only when the store is not
        // clustered.
        if (entry.getValue() instanceof CallbackEntry && !_context.getIsClusteredImpl()) {
            RaiseCustomRemoveCalbackNotifier(key, (CallbackEntry) entry.getValue(), reason);
        }
        RaiseActiveQueryChanges(key, entry, null);
        // The value is passed as stored, so it may still be the CallbackEntry wrapper.
        _itemRemoved.fireEvents(true, key, entry.getValue(), reason, entry.getFlag());
        // Removals are queued without an entry, so no timestamp is set on the removed entry.
        ReplicateToBridge(BridgeOpCodes.Remove, key, null, operationContext);
    }

    @Override
    public void OnCacheCleared(OperationContext operationContext) {
        _cacheCleared.fireEvents(true);
        // A clear is queued with neither a key nor an entry.
        ReplicateToBridge(BridgeOpCodes.Clear, null, null, operationContext);
    }

    @Override
    public void OnMemberJoined(Address clusterAddress, Address serverAddress, boolean reconnect) {
        _nodeJoined.fireEvents(true, clusterAddress, serverAddress, reconnect);
    }

    @Override
    public void OnMemberLeft(Address clusterAddress, Address serverAddress) {
        // Only the IP address of the server is kept, overwriting the one recorded at the previous
        // departure.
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
        // Cleared first, so new client connections fail while shutdown is in progress.
        _isRunning = false;
        if (_bridgeReplicator != null) {
            _bridgeReplicator.dispose();
        }
        // Listeners hear of the stop before the managers and the store shut down.
        _cacheStopped.fireEvents(true, _name);
        _context.ExpiryMgr.Stop();
        _context.AsyncProc.Stop();
        _context.SyncManager.dispose();
        // The store is disposed last, after the managers that work on it have stopped.
        _context.getCacheImpl().dispose();
    }
}
