package Quavora.NCache.Caching.Statistics;

import java.util.ArrayList;
import java.util.Date;

/**
 * Statistics of a clustered cache: since when it runs, and its nodes.
 */
public class ClusterCacheStatistics extends CacheStatistics {

    private final Date _upTime;
    private final ArrayList _nodes;

    public ClusterCacheStatistics(Date upTime, ArrayList nodes) {
        _upTime = upTime;
        _nodes = nodes;
    }

    public Date getUpTime() {
        return _upTime;
    }

    public ArrayList getNodes() {
        return _nodes;
    }
}
