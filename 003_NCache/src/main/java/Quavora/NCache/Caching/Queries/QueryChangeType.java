package Quavora.NCache.Caching.Queries;

/**
 * How an item's change touches a continuous query: the item entered its result, stayed in it
 * with another value, or left it.
 */
public enum QueryChangeType {

    Add,
    Update,
    Remove;

    public int getValue() {
        return ordinal();
    }
}
