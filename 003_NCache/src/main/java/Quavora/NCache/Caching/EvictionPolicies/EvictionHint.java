package Quavora.NCache.Caching.EvictionPolicies;

import java.io.Serializable;

/**
 * What decides which items go first when the cache must evict.
 */
public abstract class EvictionHint implements Serializable {
}
