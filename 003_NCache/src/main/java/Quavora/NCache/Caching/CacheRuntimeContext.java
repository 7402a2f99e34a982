/*
 * Gathers the shared parts of one cache: its root, its store implementation, the expiration and
 * sync managers, an async processor and a logger. The store is set later through setCacheImpl, so
 * the clustering and coordinator queries depend on that call.
 */
package Quavora.NCache.Caching;

import Quavora.NCache.Caching.AutoExpiration.ExpirationManager;
import Quavora.NCache.Caching.CacheSynchronization.CacheSyncManager;
import Quavora.NCache.Caching.Topologies.CacheBase;
import Quavora.NCache.Caching.Topologies.Clustered.ClusterCacheBase;
import Quavora.NCache.Common.Logger.ILogger;
import Quavora.NCache.Common.Threading.AsyncProcessor;

/**
 * What the parts of one cache share: its store, its expiration manager, its log.
 */
public class CacheRuntimeContext {

    public ExpirationManager ExpiryMgr;
    public CacheSyncManager SyncManager;
    public final AsyncProcessor AsyncProc = new AsyncProcessor();
    private CacheBase _cacheImpl;
    private final Cache _cacheRoot;
    private final ILogger _ncacheLog;

    public CacheRuntimeContext(Cache cacheRoot, ILogger ncacheLog) {
        _cacheRoot = cacheRoot;
        _ncacheLog = ncacheLog;
    }

    public Cache getCacheRoot() {
        return _cacheRoot;
    }

    public CacheBase getCacheImpl() {
        return _cacheImpl;
    }

    public void setCacheImpl(CacheBase value) {
        _cacheImpl = value;
    }

    public ILogger getNCacheLog() {
        return _ncacheLog;
    }

    public boolean getIsClusteredImpl() {
        // Returns false while no implementation is set, since instanceof on null is false.
        return _cacheImpl instanceof ClusterCacheBase;
    }

    /**
     * The node that watches databases and other caches for the whole cache.
     */
    public boolean getIsDbSyncCoordinator() {
        // Calls the implementation directly, so it fails if setCacheImpl has not run.
        return _cacheImpl.getIsCoordinator();
    }

    public boolean getIsBridgeTargetCache() {
        // Always false here.
        return false;
    }
}
