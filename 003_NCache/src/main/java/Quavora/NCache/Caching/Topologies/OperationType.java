/*
 * Kinds of data change with integer codes by ordinal: Add is 0, Insert 1, Delete 2.
 */
package Quavora.NCache.Caching.Topologies;

public enum OperationType {
    Add,
    Insert,
    Delete;

    public int getValue() {
        return this.ordinal();
    }

    public static OperationType forValue(int value) {
        return values()[value];
    }
}
