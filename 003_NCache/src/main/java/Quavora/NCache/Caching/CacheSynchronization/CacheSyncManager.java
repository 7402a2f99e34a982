/*
 * Keeps local cache items in step with items in other, remote caches: each local key can depend on
 * one remote key, and that remote cache's notifications update or remove the local copies.
 * AddDependency records each pairing in two maps keyed by SyncItem (remote key plus lowercase
 * cache id): one maps to the list of local keys depending on it, the other to its
 * DependencyStatus, and both are guarded by the _dependenciesStatus monitor. A remote cache is
 * kept in _synCaches after its first successful Initialize, with one SyncEventListener per cache
 * id. That listener turns remote update, removal, stop and clear events into Synchronize or
 * RemoveDependentItems calls. While this node is not the DB sync coordinator, dependencies are
 * parked in _inactiveDependencies and replayed by ActivateDependencies, which run() also invokes.
 */
package Quavora.NCache.Caching.CacheSynchronization;

import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.LockAccessType;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Caching.OperationContextOperationType;
import Quavora.NCache.Caching.Topologies.CacheAddResult;
import Quavora.NCache.Caching.Topologies.CacheInsResult;
import Quavora.NCache.Common.BitSet;
import Quavora.NCache.Common.EncryptionUtil;
import Quavora.NCache.Common.IDisposable;
import Quavora.NCache.Common.Logger.ILogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import tangible.RefObject;

public class CacheSyncManager implements IDisposable, Runnable
{
    /**
     * Lets ActivateDependencies run on its own thread through the Runnable contract.
     */
    @Override
    public void run()
    {
        ActivateDependencies();
    }

    /**
     * Maps a remote cache id, lowercased by CacheSyncDependency.getCacheId, to its ISyncCache; an
     * id is added only after Initialize succeeds.
     */
    private Map _synCaches = Collections.synchronizedMap(new HashMap());
    /**
     * Maps each watched remote key's SyncItem to its DependencyStatus; this map's monitor also
     * guards _dependenciesKeyMap, so change either map only inside synchronized
     * (_dependenciesStatus).
     */
    private HashMap _dependenciesStatus = new HashMap();
    /**
     * Maps a SyncItem to an ArrayList of the local keys that depend on that remote key; SyncItem
     * equality ignores the local key, so all local keys on one remote key share one entry.
     */
    private HashMap _dependenciesKeyMap = new HashMap();
    /**
     * Maps a cache id to its single SyncEventListener, which is reused for every key registered on
     * that remote cache.
     */
    private Map _listeners = Collections.synchronizedMap(new HashMap());
    private Cache _cache;
    /**
     * Decrypted credentials, passed to Initialize each time a remote cache is used for the first
     * time.
     */
    private String _userId;
    private String _password;
    private CacheRuntimeContext _context;

    private ILogger getNCacheLog()
    {
        return _cache.getNCacheLog();
    }

    /**
     * Holds dependencies added while this node is not the coordinator, by local key, until
     * ActivateDependencies replays them.
     */
    private HashMap _inactiveDependencies = new HashMap();

    public final HashMap getInactiveDependencies()
    {
        return _inactiveDependencies;
    }

    public CacheSyncManager(Cache cache, CacheRuntimeContext context)
    {
        _cache = cache;
        _context = context;
    }

    public void SetSecurityCredentials(byte[] userId, byte[] password)
    {
        // Both values are kept decrypted and handed to ISyncCache.Initialize for each remote cache
        // added afterwards, so set them before the first AddDependency.
        _userId = EncryptionUtil.Decrypt(userId);
        _password = EncryptionUtil.Decrypt(password);
    }

    /**
     * Bulk form: keys and entries are parallel arrays matched by index, and entries without a sync
     * dependency are skipped.
     */
    public final void AddDependency(Object[] keys, CacheEntry[] entries)
    {
        for (int i = 0 ; i < keys.length ; i++)
        {
            if (entries[i].getSyncDependency() != null)
            {
                AddDependency(keys[i], entries[i].getSyncDependency());
            }
        }
    }

    /**
     * Disposes each remote cache, then empties the four tracking maps; local cache items and
     * _inactiveDependencies are left as they are. An exception is logged and skips every step
     * after it.
     */
    public final void Clear()
    {
        try
        {
            if (_synCaches != null)
            {
                // Takes a snapshot so the loop does not walk the synchronized map's live values
                // view.
                Object[] caches = new Object[_synCaches.values().size()];
                System.arraycopy(_synCaches.values().toArray(), 0, caches, 0, _synCaches.values().toArray().length);
                if (caches != null)
                {
                    for (Object syncCacheObject : caches)
                    {
                        ISyncCache syncCache = (ISyncCache) syncCacheObject;
                        // With removeFromCache false, no local items are removed here, and with
                        // unregisterCallbacks true, the remote cache stays in the map; Dispose on
                        // the next line releases it.
                        RemoveDependentItems(syncCache.getCacheId(), true, false);
                        syncCache.Dispose();
                    }
                }
            }
            // Each map is cleared under its own monitor, matching the locking the other methods
            // use.
            synchronized (_synCaches)
            {
                _synCaches.clear();
            }
            synchronized (_dependenciesStatus)
            {
                _dependenciesStatus.clear();
            }
            synchronized (_listeners)
            {
                _listeners.clear();
            }
            synchronized (_dependenciesKeyMap)
            {
                _dependenciesKeyMap.clear();
            }
        }
        catch (Exception e)
        {
            _cache.getNCacheLog().Error("CacheSyncManager:", e.toString());
        }
    }

    /**
     * Rolls back dependencies added for a bulk operation. A key's dependency is removed only if
     * failedKeys holds a CacheAddResult other than Success, or a CacheInsResult other than Success
     * and SuccessOverwrite; keys missing from failedKeys keep theirs. Example: {k1:
     * SuccessOverwrite, k2: any non-Success add result} removes only k2's dependency.
     */
    public final void RemoveDependency(Object[] keys, CacheEntry[] entries, Map failedKeys)
    {
        for (int i = 0 ; i < keys.length ; i++)
        {
            if (entries[i].getSyncDependency() != null && failedKeys.containsKey(keys[i]))
            {
                if (failedKeys.get(keys[i]) instanceof CacheAddResult)
                {
                    if (((CacheAddResult) failedKeys.get(keys[i])) != CacheAddResult.Success)
                    {
                        RemoveDependency(keys[i], entries[i].getSyncDependency());
                    }
                }
                else if ((failedKeys.get(keys[i]) instanceof CacheInsResult) && ((CacheInsResult) failedKeys.get(keys[i])) != CacheInsResult.Success && ((CacheInsResult) failedKeys.get(keys[i])) != CacheInsResult.SuccessOverwrite)
                {
                    RemoveDependency(keys[i], entries[i].getSyncDependency());
                }
            }
        }
    }

    /**
     * On the coordinator, this links the local key to the dependency's remote key and cache;
     * elsewhere, it parks the dependency. A dependency whose cache id is null or empty is ignored.
     */
    public final void AddDependency(Object key, CacheSyncDependency dependency)
    {
        if (_context.getIsDbSyncCoordinator())
        {
            ISyncCache syncCache = dependency.getSyncCache();
            SyncEventListener listener = null;
            if (dependency != null && dependency.getCacheId() != null && !dependency.getCacheId().isEmpty())
            {
                synchronized (_dependenciesStatus)
                {
                    // Lookup key for both maps; it is equal for every local key that depends on
                    // the same remote key in the same cache.
                    SyncItem syncItem = new SyncItem(key, dependency.getKey(), dependency.getCacheId());
                    ArrayList dependentKeys = null;

                    // The first local key for a remote key creates the list, and later keys are
                    // appended once each, so repeating a call with the same local key leaves the
                    // list unchanged.
                    if (!_dependenciesKeyMap.containsKey(syncItem))
                    {
                        dependentKeys = new ArrayList();
                        dependentKeys.add(syncItem.getThisKey());
                        _dependenciesKeyMap.put(syncItem, dependentKeys);
                    }
                    else
                    {
                        dependentKeys = (ArrayList) ((_dependenciesKeyMap.get(syncItem) instanceof ArrayList) ? _dependenciesKeyMap.get(syncItem) : null);

                        if (!dependentKeys.contains(syncItem.getThisKey()))
                        {
                            dependentKeys.add(syncItem.getThisKey());
                        }
                    }

                    // A remote key that is already tracked keeps its current status instead of
                    // being reset to Unchanged.
                    if (!_dependenciesStatus.containsKey(syncItem))
                    {
                        _dependenciesStatus.put(syncItem, DependencyStatus.Unchanged);
                    }
                    // An initialized remote cache is reused along with its listener, so a
                    // dependency's own ISyncCache is used only when it is the first for that cache
                    // id.
                    if (_synCaches.containsKey(dependency.getCacheId()))
                    {
                        listener = (SyncEventListener) ((_listeners.get(dependency.getCacheId()) instanceof SyncEventListener) ? _listeners.get(dependency.getCacheId()) : null);
                        syncCache = (ISyncCache) ((_synCaches.get(dependency.getCacheId()) instanceof ISyncCache) ? _synCaches.get(dependency.getCacheId()) : null);
                    }
                    else
                    {
                        try
                        {
                            // Called while holding the _dependenciesStatus monitor, so other
                            // updates to the two maps wait until it returns.
                            syncCache.Initialize(_userId, _password);
                        }
                        catch (Exception ex)
                        {
                            // The cache is not kept, so the next dependency on this id initializes
                            // it again; this key is no longer tracked.
                            getNCacheLog().Error("CacheSyncManager:", ex.toString());
                            // Only this local key is dropped; the remote key's entries go only
                            // when no other local key is still listed.
                            dependentKeys.remove(syncItem.getThisKey());
                            if (dependentKeys.isEmpty())
                            {
                                _dependenciesKeyMap.remove(syncItem);
                                _dependenciesStatus.remove(syncItem);
                            }
                            return;
                        }
                        // Stored only after a successful Initialize, under the lowercase id.
                        _synCaches.put(dependency.getCacheId(), syncCache);
                        if (_listeners.containsKey(dependency.getCacheId()))
                        {
                            listener = (SyncEventListener) ((_listeners.get(dependency.getCacheId()) instanceof SyncEventListener) ? _listeners.get(dependency.getCacheId()) : null);
                        }
                        else
                        {
                            // One listener per cache id, shared by every remote key registered on
                            // that cache.
                            listener = new SyncEventListener(dependency.getCacheId(), this);
                            _listeners.put(dependency.getCacheId(), listener);
                        }
                    }
                    // Register for notifications only once per remote key
                    if (dependentKeys != null && dependentKeys.size() < 2)
                    {
                        // Example: local key a on remote key r makes the list [a] and registers;
                        // then b on r makes [a, b] and skips registration, because the listener
                        // already covers r.
                        try
                        {
                            syncCache.RegisterSyncKeyNotifications((String) syncItem.getKey(), listener);
                        }
                        catch (Exception ex)
                        {
                            // The remote key is no longer tracked, so the next dependency on it
                            // registers again.
                            getNCacheLog().Error("CacheSyncManager:", ex.toString());
                            _dependenciesKeyMap.remove(syncItem);
                            _dependenciesStatus.remove(syncItem);
                        }
                    }
                }
            }
        }
        else
        {
            // Not the coordinator: only the first dependency seen for each local key is kept until
            // ActivateDependencies replays it.
            if (!_inactiveDependencies.containsKey(key))
            {
                _inactiveDependencies.put(key, dependency);
            }
        }
    }

    /**
     * Detaches a local key from its remote key. On the coordinator, the remote key stays watched
     * while other local keys still depend on it, and the last one removes its status and
     * unregisters the listener. Elsewhere, this only drops the parked entry. Errors are logged,
     * not thrown.
     */
    public final void RemoveDependency(Object key, CacheSyncDependency dependency)
    {
        if (_context.getIsDbSyncCoordinator())
        {
            if (dependency == null)
            {
                return;
            }

            try
            {
                CacheSyncManager.SyncItem item = new CacheSyncManager.SyncItem(key, dependency.getKey(), dependency.getCacheId());

                synchronized (_dependenciesStatus)
                {
                    if (this._dependenciesKeyMap.containsKey(item))
                    {
                        ArrayList dependentKeys = (ArrayList) ((_dependenciesKeyMap.get(item) instanceof ArrayList) ? _dependenciesKeyMap.get(item) : null);
                        if (dependentKeys != null)
                        {
                            // Removes the local key by value; if it was not listed, the size check
                            // below still decides.
                            dependentKeys.remove(key);
                            if (dependentKeys.size() > 0)
                            {
                                return;
                            }
                        }
                        _dependenciesKeyMap.remove(item);
                    }
                    if (!_dependenciesStatus.containsKey(item))
                    {
                        return;
                    }
                    _dependenciesStatus.remove(item);
                }
                // Unregistration runs after the lock is released, since it calls the remote cache.
                ISyncCache syncCache = (ISyncCache) ((_synCaches.get(item.getCacheId()) instanceof ISyncCache) ? _synCaches.get(item.getCacheId()) : null);
                ISyncCacheEventsListener listener = (ISyncCacheEventsListener) ((_listeners.get(item.getCacheId()) instanceof ISyncCacheEventsListener) ? _listeners.get(item.getCacheId()) : null);
                if (syncCache != null && listener != null)
                {
                    syncCache.UnRegisterSyncKeyNotifications((String) item.getKey(), listener);
                }
            }
            catch (Exception die)
            {
                getNCacheLog().Error("CacheSyncManager:", die.toString());
            }
        }
        else
        {
            if (dependency != null)
            {
                _inactiveDependencies.remove(key);
            }
        }
    }

    /**
     * Reads the current value of the remote key and fills version and flag through the RefObject
     * holders. Returns null if item is null, if no cache is stored for its id, or if Get throws,
     * which is logged.
     */
    private Object GetItemFromSyncCache(CacheSyncManager.SyncItem item, RefObject<Long> version, RefObject<BitSet> flag)
    {
        if (item != null)
        {
            ISyncCache cache = (ISyncCache) ((_synCaches.get(item.getCacheId()) instanceof ISyncCache) ? _synCaches.get(item.getCacheId()) : null);
            if (cache != null)
            {
                try
                {
                    return cache.Get((String) item.getKey(), version, flag);
                }
                catch (Exception e)
                {
                    getNCacheLog().Error("CacheSyncManager:", e.toString());
                }
            }
        }
        return null;
    }

    /**
     * An untracked remote key reports Expired, the same default CacheSyncDependency.GetStatus uses
     * when it has no manager.
     */
    public final DependencyStatus GetDependencyStatus(CacheSyncManager.SyncItem syncItem)
    {
        DependencyStatus status = DependencyStatus.Expired;
        if (_dependenciesStatus.containsKey(syncItem))
        {

            status = (DependencyStatus) _dependenciesStatus.get(syncItem);
        }
        return status;
    }

    /**
     * Entry point for listener events. SetItemStatus returns false for remote keys no longer
     * tracked, so such events are ignored. Expired drops tracking and removes every dependent
     * local item; HasChanged copies the remote value into each dependent local key.
     */
    public final void Synchronize(CacheSyncManager.SyncItem syncItem, DependencyStatus status)
    {
        if (SetItemStatus(syncItem, status))
        {
            switch (status)
            {
                case Expired:
                    RemoveSyncItem(syncItem, true);
                    break;

                case HasChanged:
                    if (_cache != null)
                    {
                        long version = 0;
                        BitSet flag = new BitSet();
                        // The RefObject holders let GetItemFromSyncCache return version and flag
                        // alongside the value.
                        RefObject<Long> tempRef_version = new RefObject<Long>(version);
                        RefObject<BitSet> tempRef_flag = new RefObject<BitSet>(flag);
                        Object updateItem = GetItemFromSyncCache(syncItem, tempRef_version, tempRef_flag);
                        version = tempRef_version.argvalue;
                        flag = tempRef_flag.argvalue;
                        // If the remote read yields null, nothing is inserted and the status stays
                        // HasChanged.
                        if (updateItem != null)
                        {
                            ArrayList dependentKeys = null;
                            synchronized (_dependenciesStatus)
                            {
                                if (_dependenciesKeyMap.get(syncItem) instanceof ArrayList)
                                {
                                    // Copies the list under the lock, so the inserts below run
                                    // without holding it and are unaffected by concurrent adds or
                                    // removes.
                                    dependentKeys = new ArrayList((ArrayList) _dependenciesKeyMap.get(syncItem));
                                }
                            }
                            try
                            {
                                if (dependentKeys != null)
                                {
                                    for (Object key : dependentKeys)
                                    {
                                        // Inserts the remote value and flag under each local key,
                                        // passing the remote version with
                                        // LockAccessType.PRESERVE_VERSION.
                                        _cache.Insert(key, updateItem, null, null, null, null, null, null, flag, null, version, LockAccessType.PRESERVE_VERSION, null, null, new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.CacheOperation));
                                    }
                                }
                                // The status is reset only after every insert has succeeded.
                                SetItemStatus(syncItem, DependencyStatus.Unchanged);
                            }
                            catch (Exception exception)
                            {
                                // Any failed insert drops the dependency and removes all dependent
                                // local items, including ones already updated.
                                RemoveSyncItem(syncItem, true);
                            }
                        }
                    }
                    break;
            }

        }
    }

    /**
     * Handles a whole remote cache going away. unregisterCallbacks false disposes the remote cache
     * and drops it from _synCaches; removeFromCache true removes each watched remote key of that
     * cache along with its local dependents. Example: CacheStopped passes (false, true),
     * CacheCleared passes (true, true) and dispose passes (false, false).
     */
    public final void RemoveDependentItems(String cacheId, boolean unregisterCallbacks, boolean removeFromCache)
    {
        Object[] keys = null;
        synchronized (_dependenciesStatus)
        {
            if (!unregisterCallbacks)
            {
                // Cache ids are stored lowercase, so the argument is lowercased before lookup.
                ISyncCache syncCache = (ISyncCache) ((_synCaches.get(cacheId.toLowerCase()) instanceof ISyncCache) ? _synCaches.get(cacheId.toLowerCase()) : null);
                if (syncCache != null)
                {
                    syncCache.Dispose();
                    _synCaches.remove(cacheId.toLowerCase());
                }
            }
            if (removeFromCache && _dependenciesStatus.size() > 0)
            {
                // Snapshot of all tracked SyncItems, taken under the lock; RemoveSyncItem takes
                // the lock itself and calls into the cache, so it runs after the lock is released.
                keys = new Object[_dependenciesStatus.keySet().size()];

                System.arraycopy(_dependenciesStatus.keySet().toArray(), 0, keys, 0, _dependenciesStatus.keySet().toArray().length);
            }
        }

        if (keys != null)
        {
            for (Object itemObj : keys)
            {
                CacheSyncManager.SyncItem item = (CacheSyncManager.SyncItem) itemObj;
                // Keeps only this cache's items from the snapshot; other caches' dependencies are
                // untouched.
                if (cacheId.toLowerCase().equals(item.getCacheId()))
                {
                    // If the remote cache was disposed above, it is no longer in _synCaches, so
                    // RemoveSyncItem finds nothing to unregister from.
                    RemoveSyncItem(item, unregisterCallbacks);
                }
            }
        }
    }

    /**
     * Forgets a remote key and removes every local key that depends on it from the local cache.
     * Tracking is dropped under the lock before the removes, so later Synchronize calls for this
     * key have no effect. An exception is logged and skips the keys after it.
     */
    private void RemoveSyncItem(CacheSyncManager.SyncItem item, boolean unregisterCallbacks)
    {
        if (_cache != null)
        {
            try
            {
                ArrayList dependentKeys = null;
                synchronized (_dependenciesStatus)
                {
                    _dependenciesStatus.remove(item);

                    if (_dependenciesKeyMap.containsKey(item))
                    {
                        dependentKeys = (ArrayList) ((_dependenciesKeyMap.get(item) instanceof ArrayList) ? _dependenciesKeyMap.get(item) : null);
                    }
                    _dependenciesKeyMap.remove(item);
                }
                ISyncCache syncCache = (ISyncCache) ((_synCaches.get(item.getCacheId()) instanceof ISyncCache) ? _synCaches.get(item.getCacheId()) : null);
                ISyncCacheEventsListener listener = (ISyncCacheEventsListener) ((_listeners.get(item.getCacheId()) instanceof ISyncCacheEventsListener) ? _listeners.get(item.getCacheId()) : null);
                // With unregisterCallbacks false, the remote call is skipped.
                if (syncCache != null && listener != null && unregisterCallbacks)
                {
                    syncCache.UnRegisterSyncKeyNotifications((String) item.getKey(), listener);
                }
                if (dependentKeys != null)
                {
                    for (Object key : dependentKeys)
                    {
                        _cache.Remove(key, new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.CacheOperation));
                    }
                }
            }
            catch (Exception die)
            {
                getNCacheLog().Error("CacheSyncManager:", die.toString());
            }
        }
    }

    /**
     * Updates the status only for remote keys still tracked and reports whether it did so; it
     * never adds an entry.
     */
    private boolean SetItemStatus(CacheSyncManager.SyncItem syncItem, DependencyStatus status)
    {
        boolean statusSet = false;
        synchronized (_dependenciesStatus)
        {
            if (_dependenciesStatus.containsKey(syncItem))
            {
                _dependenciesStatus.put(syncItem, status);
                statusSet = true;
            }
        }
        return statusSet;
    }

    /**
     * Passes each remote cache with a non-null id to RemoveDependentItems(id, false, false), which
     * disposes it and drops it from _synCaches without removing local items, then empties three
     * maps. _listeners and _inactiveDependencies are not cleared here.
     */
    @Override
    public final void dispose()
    {
        if (_synCaches != null)
        {
            Object[] caches = new Object[_synCaches.values().size()];
            System.arraycopy(_synCaches.values().toArray(), 0, caches, 0, _synCaches.values().size());
            if (caches != null)
            {
                for (Object syncCacheObj : caches)
                {
                    ISyncCache syncCache = (ISyncCache) syncCacheObj;
                    if (syncCache.getCacheId() != null)
                    {
                        RemoveDependentItems(syncCache.getCacheId(), false, false);
                    }
                }
            }
            _synCaches.clear();
            _dependenciesKeyMap.clear();
            _dependenciesStatus.clear();
        }
    }

    /**
     * Replays each parked dependency through AddDependency, then empties the map; an exception is
     * logged.
     */
    public final void ActivateDependencies()
    {
        try
        {
            synchronized (_inactiveDependencies)
            {
                for (Iterator<Map.Entry<Object, CacheSyncDependency>> e = _inactiveDependencies.entrySet().iterator() ; e.hasNext() ; )
                {
                    Map.Entry<Object, CacheSyncDependency> pair = e.next();
                    CacheSyncDependency dependency = pair.getValue();
                    AddDependency(pair.getKey(), dependency);
                }
                _inactiveDependencies.clear();
            }
        }
        catch (Exception e)
        {
            getNCacheLog().Error("CacheSyncManager.ActivateDependencies()", e.toString());
        }
    }

    /**
     * Identity of one watched remote key: equality and hash use only the cache id and remote key,
     * never the local key, so items that listeners build with the two-argument constructor find
     * the entries AddDependency created. Constructors store the cache id as given; only setCacheId
     * lowercases it.
     */
    public static class SyncItem
    {
        private Object _key;
        private Object _thisKey;
        private String _cacheId;

        public SyncItem(Object key, String cacheid)
        {
            _key = key;
            _cacheId = cacheid;
        }

        public SyncItem(Object thisKey, Object key, String cacheid)
        {
            _key = key;
            _cacheId = cacheid;
            _thisKey = thisKey;
        }

        public final Object getKey()
        {
            return _key;
        }

        public final void setKey(Object value)
        {
            _key = value;
        }

        public final Object getThisKey()
        {
            return _thisKey;
        }

        public final void setThisKey(Object value)
        {
            _thisKey = value;
        }

        public final String getCacheId()
        {
            return _cacheId;
        }

        public final void setCacheId(String value)
        {
            if (value != null)
            {
                _cacheId = value.toLowerCase();
            }
            else
            {
                _cacheId = value;
            }
        }

        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof SyncItem)
            {
                CacheSyncManager.SyncItem other = (CacheSyncManager.SyncItem) obj;
                // Keys are compared as strings, which are the same names passed to
                // RegisterSyncKeyNotifications.
                if (other._cacheId.equals(_cacheId))
                {
                    String key = (String) ((other._key instanceof String) ? other._key : null);
                    String key2 = (String) ((_key instanceof String) ? _key : null);
                    if (key.equals(key2))
                    {
                        return true;
                    }
                }
            }
            return false;
        }

        @Override
        public int hashCode()
        {
            if (_cacheId != null && _key != null)
            {
                // Example: cache id remote with key r hashes as the string remoter, consistent
                // with equals on the same pair.
                return (_cacheId + _key).hashCode();
            }
            // Falls back to the identity hash when either part is null.
            return super.hashCode();
        }
    }

    /**
     * One per remote cache id; turns that cache's callbacks into calls on the owning manager,
     * pairing each key with the stored cache id.
     */
    private static class SyncEventListener implements ISyncCacheEventsListener
    {
        private String _cacheid;
        private CacheSyncManager _synchronizer;

        public SyncEventListener(String cacheId, CacheSyncManager synchronizer)
        {
            _cacheid = cacheId;
            _synchronizer = synchronizer;
        }

        @Override
        public boolean equals(Object obj)
        {
            // Two listeners match when their cache ids match.
            if (obj instanceof SyncEventListener && _cacheid.equals(((SyncEventListener) obj)._cacheid))
            {
                return true;
            }
            return false;
        }

        @Override
        public final void SyncItemUpdated(String key)
        {
            if (_synchronizer != null)
            {
                _synchronizer.Synchronize(new CacheSyncManager.SyncItem(key, _cacheid), DependencyStatus.HasChanged);
            }
        }

        @Override
        public final void SyncItemRemoved(String key)
        {
            if (_synchronizer != null)
            {
                _synchronizer.Synchronize(new CacheSyncManager.SyncItem(key, _cacheid), DependencyStatus.Expired);
            }
        }

        @Override
        public final void CacheStopped(String cacheId)
        {
            // The remote cache is disposed and dropped, and all its dependent local items are
            // removed; the stored id is used, not the cacheId argument.
            if (_synchronizer != null)
            {
                _synchronizer.RemoveDependentItems(_cacheid, false, true);
            }
        }

        @Override
        public final void CacheCleared()
        {
            // After a remote clear, the cache connection is kept, but each watched key is
            // unregistered and its dependent local items are removed.
            if (_synchronizer != null)
            {
                _synchronizer.RemoveDependentItems(_cacheid, true, true);
            }
        }
    }
}
