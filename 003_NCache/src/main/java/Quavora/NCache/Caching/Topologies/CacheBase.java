/*
 * Keeps a node's cache items in one insertion-ordered map and tracks which items depend on which
 * keys, so that an item whose hint depends on other keys is notified when one of those keys is
 * written or removed. Insert refuses the item if a dependency key is missing, disposes the
 * replaced item's hint, stores the entry and records its dependents, then notifies the key's
 * dependents, carries a callback entry forward, moves the cache-sync dependency and tells the
 * listener. Remove, Clear and dispose share one internal removal path that releases the hint and
 * sync dependency and notifies dependents. The lock on this object guards both maps, while hints,
 * SyncManager and the listener are called outside it.
 */
package Quavora.NCache.Caching.Topologies;

import Quavora.NCache.Caching.AutoExpiration.AggregateExpirationHint;
import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;
import Quavora.NCache.Caching.AutoExpiration.KeyDependency;
import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.CallbackEntry;
import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.Statistics.CacheStatistics;
import Quavora.NCache.Common.IDisposable;

import com.quavora.jvcache.runtime.exceptions.OperationFailedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The store of a cache on this node: its items, their expiration hints, and the items that
 * depend on other keys.
 */
public class CacheBase implements IDisposable {

    private final String _name;
    protected final CacheRuntimeContext _context;
    protected final ICacheEventsListener _listener;
    /**
     * Insertion order means GetEnumerator and RemoveAll walk items oldest key first; overwriting a
     * key with put keeps its original position.
     */
    private final LinkedHashMap<Object, CacheEntry> _store = new LinkedHashMap<>();
    /** For each key, the keys of the items that depend on it. */
    private final HashMap<Object, HashSet<Object>> _keyDependents = new HashMap<>();
    /**
     * Starts at 0, which Insert reads as no limit, until setMaxCount sets a positive value.
     */
    private long _maxCount;

    public CacheBase(String name, ICacheEventsListener listener, CacheRuntimeContext context) {
        _name = name;
        _listener = listener;
        _context = context;
    }

    public String getName() {
        return _name;
    }

    public CacheRuntimeContext getContext() {
        return _context;
    }

    public boolean getIsCoordinator() {
        return true;
    }

    /**
     * At most this many items (0: any number); an item more is refused.
     */
    public void setMaxCount(long value) {
        _maxCount = value;
    }

    /**
     * A new, empty CacheStatistics on each call; nothing in this class fills it.
     */
    public CacheStatistics getStatistics() {
        return new CacheStatistics();
    }

    public synchronized long getCount() {
        return _store.size();
    }

    /**
     * Missing dependency keys become Failure, and both Success and SuccessOverwrite from Insert
     * become Success; a full cache throws out of Insert rather than returning a result.
     */
    public CacheAddResult Add(Object key, CacheEntry entry, OperationContext operationContext) throws OperationFailedException {
        synchronized (this) {
            if (_store.containsKey(key)) {
                return CacheAddResult.KeyExists;
            }
        }
        CacheInsResult result = Insert(key, entry, operationContext);
        return result == CacheInsResult.DependencyKeyNotExist ? CacheAddResult.Failure : CacheAddResult.Success;
    }

    public CacheInsResult Insert(Object key, CacheEntry entry, OperationContext operationContext) throws OperationFailedException {
        ExpirationHint hint = entry.getExpirationHint();
        synchronized (this) {
            // The item is refused before anything changes: a hint depending on keys a and b, with
            // only a stored, returns DependencyKeyNotExist and leaves the store untouched.
            for (KeyDependency dependency : KeyDependencies(hint)) {
                for (String dependencyKey : dependency.getCacheKeys()) {
                    if (!_store.containsKey(dependencyKey)) {
                        return CacheInsResult.DependencyKeyNotExist;
                    }
                }
            }
        }
        CacheEntry old;
        synchronized (this) {
            old = _store.get(key);
        }
        // The replaced item's hint is disposed here, because the old entry never goes through
        // Released on an overwrite.
        if (old != null && old.getExpirationHint() != null) {
            old.getExpirationHint().dispose();
        }
        if (hint != null) {
            hint.setCacheKey(String.valueOf(key));
            hint.Reset(_context);
        }
        synchronized (this) {
            // A key already stored may be overwritten even when full: with a max count of 2 and
            // keys a and b stored, inserting a again succeeds but inserting c throws.
            if (_maxCount > 0 && _store.size() >= _maxCount && !_store.containsKey(key)) {
                throw new OperationFailedException("The cache is full.");
            }
            // From here on, old is the entry put actually replaced, not the one read earlier.
            old = _store.put(key, entry);
            AddKeyDependents(key, hint);
        }
        // When the stored value was a CallbackEntry and the new value is plain, the new value goes
        // through the old entry's WithValue so its callbacks survive the overwrite; a new
        // CallbackEntry replaces the old one as given.
        if (old != null && old.getValue() instanceof CallbackEntry && !(entry.getValue() instanceof CallbackEntry)) {
            entry.setValue(((CallbackEntry) old.getValue()).WithValue(entry.getValue(), entry.getFlag()));
        }
        // Items depending on this key are notified on an add as well as on an update.
        KeyChanged(key);
        // A new entry without its own sync dependency inherits the old one, which stays
        // registered; a new dependency replaces the old registration, or is added alone for a new
        // key.
        if (old != null && entry.getSyncDependency() == null) {
            entry.setSyncDependency(old.getSyncDependency());
        } else if (entry.getSyncDependency() != null && _context.SyncManager != null) {
            if (old != null) {
                _context.SyncManager.RemoveDependency(key, old.getSyncDependency());
            }
            _context.SyncManager.AddDependency(key, entry.getSyncDependency());
        }
        if (old == null) {
            _listener.OnItemAdded(key, entry, operationContext);
            return CacheInsResult.Success;
        }
        _listener.OnItemUpdated(key, old, entry, operationContext);
        return CacheInsResult.SuccessOverwrite;
    }

    /**
     * Adds a hint to the item's hints.
     */
    public boolean AddExpirationHint(Object key, ExpirationHint hint) throws OperationFailedException {
        CacheEntry entry;
        synchronized (this) {
            entry = _store.get(key);
        }
        // An unknown key returns false without touching the hint.
        if (entry == null) {
            return false;
        }
        hint.setCacheKey(String.valueOf(key));
        hint.Reset(_context);
        synchronized (this) {
            // Each further hint wraps the current one in a new AggregateExpirationHint, so hints
            // nest as more are added.
            entry.setExpirationHint(entry.getExpirationHint() == null ? hint : new AggregateExpirationHint(entry.getExpirationHint(), hint));
            AddKeyDependents(key, hint);
        }
        return true;
    }

    /**
     * Returns the CacheEntry itself, not its value, which KeyChanged relies on when it casts the
     * result; a hit refreshes the hint's last access time.
     */
    public Object Get(Object key, OperationContext operationContext) {
        CacheEntry entry;
        synchronized (this) {
            entry = _store.get(key);
        }
        if (entry != null && entry.getExpirationHint() != null) {
            entry.getExpirationHint().UpdateLastAccess();
        }
        return entry;
    }

    /**
     * Only an item actually removed raises OnItemRemoved; an unknown key returns null with no
     * event.
     */
    public CacheEntry Remove(Object key, ItemRemoveReason reason, OperationContext operationContext) {
        CacheEntry entry = RemoveInternal(key);
        if (entry != null) {
            _listener.OnItemRemoved(key, entry, reason, operationContext);
        }
        return entry;
    }

    /**
     * The entry leaves the map under the lock; its hint and sync dependency are released and its
     * dependents notified afterwards, outside it.
     */
    private CacheEntry RemoveInternal(Object key) {
        CacheEntry entry;
        synchronized (this) {
            entry = _store.remove(key);
        }
        if (entry != null) {
            Released(key, entry);
            KeyChanged(key);
        }
        return entry;
    }

    /**
     * Items removed this way raise no OnItemRemoved; the listener gets one OnCacheCleared after
     * all are gone.
     */
    public void Clear(OperationContext operationContext) {
        RemoveAll();
        _listener.OnCacheCleared(operationContext);
    }

    private void RemoveAll() {
        ArrayList<Object> keys;
        synchronized (this) {
            // The keys are copied under the lock so that RemoveInternal can change the map while
            // the loop walks the copy.
            keys = new ArrayList<>(_store.keySet());
        }
        for (Object key : keys) {
            RemoveInternal(key);
        }
    }

    /**
     * The items at the time of the call, as Map.Entry of key and CacheEntry.
     */
    public synchronized Iterator GetEnumerator() {
        // The list is fixed at the call, so later inserts or removals neither break this iterator
        // nor appear in it.
        return new ArrayList<>(_store.entrySet()).iterator();
    }

    /**
     * A clustered cache hands the connection string to its other nodes; this node has none.
     */
    public void ReplicateConnectionString(String connectionString, boolean isSql7) {
    }

    @Override
    public void dispose() {
        // Removes every item without any listener event, not even OnCacheCleared.
        RemoveAll();
    }

    /**
     * Both callers hold the lock. An item x whose hint depends on keys a and b is added to the
     * dependent sets of a and b.
     */
    private void AddKeyDependents(Object key, ExpirationHint hint) {
        for (KeyDependency dependency : KeyDependencies(hint)) {
            for (String dependencyKey : dependency.getCacheKeys()) {
                _keyDependents.computeIfAbsent(dependencyKey, k -> new HashSet<>()).add(key);
            }
        }
    }

    /** The items that depend on the key expire. */
    private void KeyChanged(Object key) {
        HashSet<Object> dependents;
        synchronized (this) {
            // The set is taken out of the map, so each dependent hears of one change of the key;
            // to hear of later changes it must be recorded again through Insert or
            // AddExpirationHint.
            dependents = _keyDependents.remove(key);
        }
        if (dependents == null) {
            return;
        }
        for (Object dependent : dependents) {
            // Dependents no longer stored are skipped; reading one through Get also refreshes its
            // hint's last access time.
            CacheEntry entry = (CacheEntry) Get(dependent, null);
            if (entry != null) {
                for (KeyDependency dependency : KeyDependencies(entry.getExpirationHint())) {
                    // Only dependencies naming this key expire: a dependent holding one hint on a
                    // and one on b has just the a hint notified when a changes.
                    if (java.util.Arrays.asList(dependency.getCacheKeys()).contains(key)) {
                        dependency.NotifyExpiration();
                    }
                }
            }
        }
    }

    /** An item left the store: its hint and its cache-sync dependency go. */
    private void Released(Object key, CacheEntry entry) {
        if (entry.getExpirationHint() != null) {
            entry.getExpirationHint().dispose();
        }
        if (entry.getSyncDependency() != null && _context.SyncManager != null) {
            _context.SyncManager.RemoveDependency(key, entry.getSyncDependency());
        }
    }

    /**
     * Looks one level deep, at an aggregate's direct hints or at the hint itself; a null hint
     * gives an empty list, since null is an instance of neither type.
     */
    private static ArrayList<KeyDependency> KeyDependencies(ExpirationHint hint) {
        ArrayList<KeyDependency> dependencies = new ArrayList<>();
        ExpirationHint[] hints = hint instanceof AggregateExpirationHint ? ((AggregateExpirationHint) hint).getHints() : new ExpirationHint[]{hint};
        for (ExpirationHint each : hints) {
            if (each instanceof KeyDependency) {
                dependencies.add((KeyDependency) each);
            }
        }
        return dependencies;
    }
}
