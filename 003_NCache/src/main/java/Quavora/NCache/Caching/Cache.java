package Quavora.NCache.Caching;

import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;
import Quavora.NCache.Caching.AutoExpiration.ExpirationManager;
import Quavora.NCache.Caching.CacheSynchronization.CacheSyncDependency;
import Quavora.NCache.Caching.CacheSynchronization.CacheSyncManager;
import Quavora.NCache.Caching.EvictionPolicies.EvictionHint;
import Quavora.NCache.Caching.Topologies.CacheBase;
import Quavora.NCache.Caching.Topologies.CacheInsResult;
import Quavora.NCache.Caching.Topologies.ICacheEventsListener;
import Quavora.NCache.Caching.Topologies.IClusterEventsListener;
import Quavora.NCache.Caching.Topologies.Clustered.AsynchronousPartitionOfReplicasCache;
import Quavora.NCache.Caching.Topologies.Clustered.PartitionOfReplicasServerCache;
import Quavora.NCache.Common.BitSet;
import Quavora.NCache.Common.Event.NEvent;
import Quavora.NCache.Common.Event.NEventEnd;
import Quavora.NCache.Common.Event.NEventStart;
import Quavora.NCache.Common.IDisposable;
import Quavora.NCache.Common.Logger.ILogger;
import Quavora.NCache.Common.Logger.NCacheLogger;

import com.quavora.jvcache.runtime.exceptions.ConfigurationException;
import com.quavora.jvcache.runtime.exceptions.OperationFailedException;

import java.util.HashMap;

/**
 * A named cache: the entry point of every cache operation. CacheFactory creates and starts it.
 */
public class Cache implements ICacheEventsListener, IClusterEventsListener, IDisposable {

    private final String _name;
    private String _cacheType;
    private CacheRuntimeContext _context;
    private boolean _isRunning;
    private final NEvent _customRemoveNotif = new NEvent("Cache.CustomRemoveNotif", null);

    Cache(String name) {
        _name = name;
    }

    /**
     * Creates the store of the configured topology and starts expiration.
     */
    void Start(HashMap cacheClasses, HashMap topology, String userId, String password) throws ConfigurationException {
        _cacheType = (String) topology.get("type");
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

    public CacheRuntimeContext getContext() {
        return _context;
    }

    public ILogger getNCacheLog() {
        return _context.getNCacheLog();
    }

    public long getCount() {
        return _context.getCacheImpl().getCount();
    }

    public Object Get(Object key) {
        CacheEntry entry = (CacheEntry) _context.getCacheImpl().Get(key, null);
        return entry == null ? null : entry.getValue();
    }

    public void Insert(Object key, Object value, ExpirationHint expiryHint, CacheSyncDependency syncDependency, EvictionHint evictionHint,
            String group, String subGroup, HashMap queryInfo, BitSet flag, Object lockId, long version, LockAccessType accessType,
            String providerName, String resyncProviderName, OperationContext operationContext) throws OperationFailedException {
        CacheEntry entry = new CacheEntry(value, expiryHint, evictionHint);
        entry.setSyncDependency(syncDependency);
        entry.setGroupInfo(group, subGroup);
        entry.setQueryInfo(queryInfo);
        entry.setFlag(flag);
        entry.setVersion(version);
        if (_context.getCacheImpl().Insert(key, entry, operationContext) == CacheInsResult.DependencyKeyNotExist) {
            throw new OperationFailedException("One of the dependency keys does not exist.");
        }
    }

    public Object Remove(Object key, OperationContext operationContext) {
        CacheEntry entry = _context.getCacheImpl().Remove(key, ItemRemoveReason.Removed, operationContext);
        return entry == null ? null : entry.getValue();
    }

    public void Clear(OperationContext operationContext) {
        _context.getCacheImpl().Clear(operationContext);
    }

    public void addCustomRemoveNotifListner(NEventStart start, NEventEnd end) {
        _customRemoveNotif.addNEventListners(start, end);
    }

    public void removeCustomRemoveNotifListner(NEventStart start) {
        _customRemoveNotif.removeNEventListners(start);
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
    public void dispose() {
        _isRunning = false;
        _context.ExpiryMgr.Stop();
        _context.AsyncProc.Stop();
        _context.SyncManager.dispose();
        _context.getCacheImpl().dispose();
    }
}
