/*
 * A single switch for performance counters on the bridge, off by default.
 */
package Quavora.NCache.Bridging.Configuration;

import java.io.Serializable;

public class PerfCounterConfiguration implements Serializable {

    private boolean _perfEnabled;

    public boolean getPerfEnabled() {
        return _perfEnabled;
    }

    public void setPerfEnabled(boolean value) {
        _perfEnabled = value;
    }
}
