package Quavora.NCache.Caching.Topologies;

/**
 * The result of an insert together with the entry it replaced.
 */
public class CacheInsResultWithEntry {
}
