package Quavora.NCache.Common.Mirroring;

/**
 * A node of a mirror cluster and its mirror.
 */
public class CacheNode {
}
