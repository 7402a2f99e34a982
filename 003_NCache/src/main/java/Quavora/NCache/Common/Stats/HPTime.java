package Quavora.NCache.Common.Stats;

import java.io.Serializable;

/**
 * A clock in milliseconds: the local clock moved by a base time (an offset). getCurrentTime()
 * reads it: the reading holds the time, carries the clock's offset, and reads again the same way.
 */
public class HPTime implements Serializable, Comparable<HPTime> {

    private double _baseTime;
    private Double _reading;

    public HPTime() {
    }

    private HPTime(double baseTime, double reading) {
        _baseTime = baseTime;
        _reading = reading;
    }

    /**
     * The time a reading shows, or the offset of a clock.
     */
    public double getBaseTime() {
        return _reading != null ? _reading : _baseTime;
    }

    /**
     * Makes this a clock with the offset.
     */
    public void setBaseTime(double value) {
        _baseTime = value;
        _reading = null;
    }

    public HPTime getCurrentTime() {
        return new HPTime(_baseTime, System.currentTimeMillis() + _baseTime);
    }

    /**
     * The offset from the local clock: what a clock set to this time must add.
     */
    public double getServerTicks() {
        return _baseTime;
    }

    @Override
    public int compareTo(HPTime other) {
        return Double.compare(getBaseTime(), other.getBaseTime());
    }
}
