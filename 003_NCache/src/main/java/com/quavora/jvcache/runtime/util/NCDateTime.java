/*
 * Converts between client ticks and java.util.Date. Ticks are a Date's epoch milliseconds times
 * 10,000 plus EpochTicks, and getDate reverses that. A UTC calendar built once from the ticks
 * answers the field getters.
 */
package com.quavora.jvcache.runtime.util;

import com.quavora.jvcache.runtime.exceptions.ArgumentException;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * A date as the clients send it: ticks of 100 nanoseconds since 0001-01-01 00:00, UTC.
 */
public class NCDateTime {

    /** Ticks from 0001-01-01 to 1970-01-01. */
    public static final long EpochTicks = 621355968000000000L;

    private final long _ticks;
    private final Calendar _calendar;

    public NCDateTime(Date date) throws ArgumentException {
        if (date == null) {
            throw new ArgumentException("date");
        }
        // Example: the Unix epoch, getTime() 0, gives exactly EpochTicks; each further millisecond
        // adds 10,000 ticks.
        _ticks = date.getTime() * TimeSpan.TicksPerMillisecond + EpochTicks;
        _calendar = calendar();
    }

    public NCDateTime(long ticks) {
        _ticks = ticks;
        _calendar = calendar();
    }

    private Calendar calendar() {
        GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        // Moving the Julian-Gregorian cutover to the earliest possible date makes the calendar
        // Gregorian for every year, so early dates count days the way the ticks do.
        calendar.setGregorianChange(new Date(Long.MIN_VALUE));
        calendar.setTimeInMillis(getDate().getTime());
        return calendar;
    }

    public long getTicks() {
        return _ticks;
    }

    public Date getDate() {
        // floorDiv rounds down for times before 1970: EpochTicks - 1 gives -1 ms, not 0. Fractions
        // of a millisecond are dropped.
        return new Date(Math.floorDiv(_ticks - EpochTicks, TimeSpan.TicksPerMillisecond));
    }

    /**
     * The same wall-clock time, read in the local time zone.
     */
    public Date getLocalizedDate() {
        Date date = getDate();
        // Subtracts the zone's offset at that instant. At UTC+2, 12:00 UTC becomes 10:00 UTC,
        // which prints as 12:00 local.
        return new Date(date.getTime() - TimeZone.getDefault().getOffset(date.getTime()));
    }

    public int getMilliseconds() {
        return _calendar.get(Calendar.MILLISECOND);
    }

    public int getSeconds() {
        return _calendar.get(Calendar.SECOND);
    }

    public int getMinutes() {
        return _calendar.get(Calendar.MINUTE);
    }

    public int getHours() {
        return _calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getDay() {
        return _calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getYear() {
        return _calendar.get(Calendar.YEAR);
    }
}
