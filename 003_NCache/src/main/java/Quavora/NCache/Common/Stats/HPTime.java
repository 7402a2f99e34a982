package Quavora.NCache.Common.Stats;

import java.io.Serializable;

/**
 * A clock in milliseconds: the local clock moved by a base time. A snapshot taken with
 * getCurrentTime() holds the time itself as its base time.
 */
public class HPTime implements Serializable, Comparable<HPTime> {

    private double _baseTime;

    public HPTime() {
    }

    private HPTime(double baseTime) {
        _baseTime = baseTime;
    }

    public double getBaseTime() {
        return _baseTime;
    }

    public void setBaseTime(double value) {
        _baseTime = value;
    }

    /**
     * The time on this clock now.
     */
    public HPTime getCurrentTime() {
        return new HPTime(System.currentTimeMillis() + _baseTime);
    }

    /**
     * How far this snapshot is ahead of the local clock: the base time that makes a clock show it.
     */
    public double getServerTicks() {
        return _baseTime - System.currentTimeMillis();
    }

    @Override
    public int compareTo(HPTime other) {
        return Double.compare(_baseTime, other._baseTime);
    }
}
