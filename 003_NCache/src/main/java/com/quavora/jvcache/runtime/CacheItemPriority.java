package com.quavora.jvcache.runtime;

/**
 * How readily the cache gives up an item when it must evict.
 */
public enum CacheItemPriority {

    Default,
    Low,
    BelowNormal,
    Normal,
    AboveNormal,
    High,
    NotRemovable;

    public static CacheItemPriority forValue(int value) {
        return values()[value];
    }
}
