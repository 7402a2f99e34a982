/*
 * Holds everything another cache needs to reopen a stream, all fixed at construction: its key, the
 * lock handle to open it under, the mode, group and subgroup, and the expiration and eviction
 * hints. Serializing an operation also serializes the mode and both hints.
 */
package Quavora.NCache.Caching.Topologies.Clustered.Operations;

import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;
import Quavora.NCache.Caching.EvictionPolicies.EvictionHint;
import Quavora.NCache.Common.Enum.StreamModes;

import java.io.Serializable;

/**
 * A stream opened under a known lock handle, as another cache replays it.
 */
public class OpenStreamOperation implements Serializable {

    private final String _key;
    private final String _lockHandle;
    private final StreamModes _mode;
    private final String _group;
    private final String _subGroup;
    /**
     * Both hint objects are written with this operation, so each must be serializable, or writing
     * fails with NotSerializableException.
     */
    private final ExpirationHint _expirationHint;
    private final EvictionHint _evictionHint;

    public OpenStreamOperation(String key, String lockHandle, StreamModes mode, String group, String subGroup, ExpirationHint expirationHint,
            EvictionHint evictionHint) {
        _key = key;
        _lockHandle = lockHandle;
        _mode = mode;
        _group = group;
        _subGroup = subGroup;
        _expirationHint = expirationHint;
        _evictionHint = evictionHint;
    }

    public String getKey() {
        return _key;
    }

    public String getLockHandle() {
        return _lockHandle;
    }

    public StreamModes getMode() {
        return _mode;
    }

    public String getGroup() {
        return _group;
    }

    public String getSubGroup() {
        return _subGroup;
    }

    public ExpirationHint getExpirationHint() {
        return _expirationHint;
    }

    public EvictionHint getEvictionHint() {
        return _evictionHint;
    }
}
