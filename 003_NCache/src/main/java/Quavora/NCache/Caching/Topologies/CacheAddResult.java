/*
 * Outcomes of adding an item to a cache, converted to and from integer codes by declaration
 * position.
 */
package Quavora.NCache.Caching.Topologies;

public enum CacheAddResult {
    Success,
    SuccessNearEviction,
    KeyExists,
    NeedsEviction,
    Failure,
    BucketTransfered,
    FullTimeout,
    PartialTimeout;

    public int getValue() {
        return this.ordinal();
    }

    /**
     * Reordering the constants changes every code; a negative or too-large value throws
     * ArrayIndexOutOfBoundsException.
     */
    public static CacheAddResult forValue(int value) {
        return values()[value];
    }
}
