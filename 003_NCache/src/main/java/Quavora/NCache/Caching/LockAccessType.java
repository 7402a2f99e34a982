/*
 * Two lock access modes: PRESERVE_VERSION and IGNORE_LOCK.
 */
package Quavora.NCache.Caching;

public enum LockAccessType {

    PRESERVE_VERSION,
    IGNORE_LOCK
}
