/*
 * Snapshot holder for one bridge's figures; the id is fixed when constructed, the rest come in
 * through setters, and there are no getters.
 */
package Quavora.NCache.Bridging.Statistics;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

/**
 * A running bridge's numbers: its queue, its cache, its nodes.
 */
public class BridgeStatistics implements Serializable {

    private final String _bridgeId;
    private int _queueCapacity;
    private long _queueCount;
    private long _cacheCount;
    private Date _upTime;
    /**
     * A raw list whose element type this class does not fix.
     */
    private ArrayList _bridgeNodes;

    public BridgeStatistics(String bridgeId) {
        _bridgeId = bridgeId;
    }

    public void setQueueCapacity(int value) {
        _queueCapacity = value;
    }

    public void setQueueCount(long value) {
        _queueCount = value;
    }

    public void setCacheCount(long value) {
        _cacheCount = value;
    }

    public void setUpTime(Date value) {
        _upTime = value;
    }

    public void setBridgeNodes(ArrayList value) {
        _bridgeNodes = value;
    }
}
