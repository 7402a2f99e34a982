package Quavora.NCache.Caching.Topologies;

/**
 * Receives the membership events of a clustered cache.
 */
public interface IClusterEventsListener {
}
