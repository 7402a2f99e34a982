/*
 * Reasons an item was removed: removed, expired, dependency changed.
 */
package Quavora.NCache.Caching;

public enum ItemRemoveReason {

    Removed,
    Expired,
    DependencyChanged
}
