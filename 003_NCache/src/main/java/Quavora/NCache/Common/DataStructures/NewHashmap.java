package Quavora.NCache.Common.DataStructures;

import java.io.Serializable;
import java.util.HashMap;

/**
 * The distribution of a clustered cache's buckets over its nodes, as clients need it.
 */
public class NewHashmap implements Serializable {

    private final long _lastViewId;
    private final HashMap _map;

    public NewHashmap(long lastViewId, HashMap map) {
        _lastViewId = lastViewId;
        _map = map;
    }

    public long getLastViewId() {
        return _lastViewId;
    }

    public HashMap getMap() {
        return _map;
    }
}
