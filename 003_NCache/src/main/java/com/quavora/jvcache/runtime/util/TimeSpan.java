/*
 * Holds a duration as ticks of 100 ns. It builds one from minutes and seconds or from the gap
 * between two Dates, and gives back whole milliseconds.
 */
package com.quavora.jvcache.runtime.util;

import java.io.Serializable;
import java.util.Date;

/**
 * A length of time in ticks of 100 nanoseconds.
 */
public class TimeSpan implements Serializable {

    public static final long TicksPerMillisecond = 10000L;

    private long _ticks;

    public TimeSpan() {
    }

    public TimeSpan(long ticks) {
        _ticks = ticks;
    }

    public TimeSpan(int minutes, int seconds) {
        // Example: 1 min 30 s is 90,000 ms, or 900,000,000 ticks; the 60L keeps the arithmetic in
        // long.
        this((minutes * 60L + seconds) * 1000 * TicksPerMillisecond);
    }

    public static TimeSpan Subtract(Date later, Date earlier) {
        return new TimeSpan((later.getTime() - earlier.getTime()) * TicksPerMillisecond);
    }

    public long getTotalTicks() {
        return _ticks;
    }

    public long getTotalMiliSeconds() {
        // Integer division drops partial milliseconds and rounds toward zero.
        return _ticks / TicksPerMillisecond;
    }
}
