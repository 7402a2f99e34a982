/*
 * Turns a relative time-to-live into an absolute expiry instant. It adds the span's parts to the
 * current local calendar time and stores the result through FixedExpiration.setTime.
 */
package Quavora.NCache.Caching.AutoExpiration;

import com.quavora.jvcache.runtime.util.NCDateTime;
import com.quavora.jvcache.runtime.util.TimeSpan;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Time-To-Live based expiration policy for a cached object.
 */
public class TTLExpiration extends FixedExpiration implements Serializable {

    /**
     * constructor
     */
    public TTLExpiration(TimeSpan ttl) {
        NCDateTime ncDate = new NCDateTime(ttl.getTotalTicks());
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MILLISECOND, ncDate.getMilliseconds());
        cal.add(Calendar.SECOND, ncDate.getSeconds());
        cal.add(Calendar.MINUTE, ncDate.getMinutes());
        cal.add(Calendar.HOUR_OF_DAY, ncDate.getHours());
        // Whole days come from integer division of total ticks by the ticks in one day, so a
        // 36-hour span adds 1 day here.
        cal.add(Calendar.DAY_OF_MONTH, (int) (ttl.getTotalTicks() / (24 * 3600 * 1000 * TimeSpan.TicksPerMillisecond)));
        super.setTime(cal.getTime());
        _hintType = ExpirationHintType.TTLExpiration;
    }

    public TTLExpiration() 
    {
        _hintType = ExpirationHintType.TTLExpiration;

    }
}
