/*
 * Carries a stream's key and the lock handle it was held under, both fixed at construction, so
 * that another cache can close the same stream.
 */
package Quavora.NCache.Caching.Topologies.Clustered.Operations;

import java.io.Serializable;

/**
 * A stream closed, as another cache replays it.
 */
public class CloseStreamOperation implements Serializable {

    private final String _key;
    private final String _lockHandle;

    public CloseStreamOperation(String key, String lockHandle) {
        _key = key;
        _lockHandle = lockHandle;
    }

    public String getKey() {
        return _key;
    }

    public String getLockHandle() {
        return _lockHandle;
    }
}
