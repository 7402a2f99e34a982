/*
 * Outcomes of inserting into a cache, covering overwrite, eviction, lock, version and dependency
 * cases, with integer codes taken from ordinal.
 */
package Quavora.NCache.Caching.Topologies;

public enum CacheInsResult {
    Success,
    SuccessOverwrite,
    SuccessNearEvicition,
    SuccessOverwriteNearEviction,
    NeedsEviction,
    Failure,
    BucketTransfered,
    IncompatibleGroup,
    NeedsEvictionNotRemove,
    ItemLocked,
    VersionMismatch,
    FullTimeout,
    PartialTimeout,
    DependencyKeyNotExist,
    DependencyKeyError;

    public int getValue() {
        return this.ordinal();
    }

    /**
     * For example, forValue(2) yields SuccessNearEvicition; any value outside 0 to 14 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static CacheInsResult forValue(int value) {
        return values()[value];
    }
}
