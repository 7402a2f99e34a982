/*
 * Converts Dates to and from client ticks, using the epoch and tick size of NCDateTime and
 * TimeSpan.
 */
package com.quavora.jvcache.runtime.util;

import java.util.Date;

public class HelperFxn {

    public static long getUTCTicks(Date date) {
        return date.getTime() * TimeSpan.TicksPerMillisecond + NCDateTime.EpochTicks;
    }

    public static Date getDateFromTicks(long ticks) {
        return new NCDateTime(ticks).getDate();
    }
}
