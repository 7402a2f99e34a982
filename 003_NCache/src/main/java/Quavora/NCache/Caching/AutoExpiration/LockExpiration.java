package Quavora.NCache.Caching.AutoExpiration;

/**
 * How long a lock on an item lasts.
 */
public class LockExpiration {
}
