/*
 * An eviction hint that carries a single item priority, fixed at construction.
 */
package Quavora.NCache.Caching.EvictionPolicies;

import com.quavora.jvcache.runtime.CacheItemPriority;

/**
 * Evicts the items of lower priority first.
 */
public class PriorityEvictionHint extends EvictionHint {

    private final CacheItemPriority _priority;

    public PriorityEvictionHint(CacheItemPriority priority) {
        _priority = priority;
    }

    public CacheItemPriority getPriority() {
        return _priority;
    }
}
