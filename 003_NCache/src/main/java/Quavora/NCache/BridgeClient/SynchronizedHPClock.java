package Quavora.NCache.BridgeClient;

import Quavora.NCache.Common.Stats.HPTime;

/**
 * The source cache's clock, set to the bridge's clock, with which its operations are stamped.
 */
public class SynchronizedHPClock {

    private HPTime _time;

    public void Start() {
        if (_time == null) {
            _time = new HPTime();
        }
    }

    public HPTime GetCurrentTime() {
        return _time.getCurrentTime();
    }

    /**
     * Moves the clock by the offset that TimeSynchronizer worked out from one of its readings: the
     * base time it gave that reading.
     */
    public void SynchronizeTime(HPTime synchronizedTime) {
        _time.setBaseTime(_time.getBaseTime() + synchronizedTime.getBaseTime());
    }
}
