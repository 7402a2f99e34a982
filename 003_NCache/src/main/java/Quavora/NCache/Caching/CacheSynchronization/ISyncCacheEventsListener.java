/*
 * Callbacks a remote cache raises for watched keys and for cache-wide stop or clear.
 */
package Quavora.NCache.Caching.CacheSynchronization;

public interface ISyncCacheEventsListener
{
	void SyncItemUpdated(String key);
	void SyncItemRemoved(String key);
	void CacheStopped(String cacheId);
	void CacheCleared();
}
