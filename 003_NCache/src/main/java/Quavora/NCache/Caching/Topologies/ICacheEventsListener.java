/*
 * CacheBase calls these after its store changes and outside its lock: added for a new key, updated
 * with both entries on an overwrite, removed only for a single removal, and cleared once after
 * Clear.
 */
package Quavora.NCache.Caching.Topologies;

import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Caching.OperationContext;

/**
 * Receives the events of a cache's store.
 */
public interface ICacheEventsListener {

    void OnItemAdded(Object key, CacheEntry entry, OperationContext operationContext);

    void OnItemUpdated(Object key, CacheEntry oldEntry, CacheEntry entry, OperationContext operationContext);

    void OnItemRemoved(Object key, CacheEntry entry, ItemRemoveReason reason, OperationContext operationContext);

    void OnCacheCleared(OperationContext operationContext);
}
