package Quavora.NCache.Bridging.Configuration;

import java.io.Serializable;

/**
 * The bridge's queue: how many operations it holds, and whether only the last operation per key
 * is kept.
 */
public class QueueConfiguration implements Serializable {

    private int _size = 10000;
    private boolean _optimizationEnabled;

    public int getSize() {
        return _size;
    }

    public void setSize(int value) {
        _size = value;
    }

    public boolean getOptimizationEnabled() {
        return _optimizationEnabled;
    }

    public void setOptimizationEnabled(boolean value) {
        _optimizationEnabled = value;
    }
}
