package Quavora.NCache.Caching.Topologies;

/**
 * Receives the events of a cache's store.
 */
public interface ICacheEventsListener {
}
