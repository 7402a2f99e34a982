package Quavora.NCache.Caching;

/**
 * Counters of a socket server that serves a cache.
 */
public class SocketServerStats {
}
