/*
 * Outcomes of trying to lock a bucket, with integer codes by ordinal, so AlreadyLocked is 2.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

public enum BucketLockResult {
    LockAcquired,
    OwnerChanged,
    AlreadyLocked;

    public int getValue() {
        return this.ordinal();
    }

    public static BucketLockResult forValue(int value) {
        return values()[value];
    }
}
