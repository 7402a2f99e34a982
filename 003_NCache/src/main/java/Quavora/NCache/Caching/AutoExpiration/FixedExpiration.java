/*
 * Expires the item once the current time reaches the stored absolute time; _ticks is stored and
 * serialized but plays no part in the check.
 */
package Quavora.NCache.Caching.AutoExpiration;

import Quavora.NCache.Caching.CacheRuntimeContext;

import com.quavora.ncache.serialization.core.io.NCacheObjectInput;
import com.quavora.ncache.serialization.core.io.NCacheObjectOutput;

import java.io.IOException;
import java.util.Date;

/**
 * Expires the item at a fixed time.
 */
public class FixedExpiration extends ExpirationHint {

    private Date _absoluteTime;
    private long _ticks;

    public FixedExpiration() {
        _hintType = ExpirationHintType.FixedExpiration;
    }

    public FixedExpiration(Date absoluteTime, long ticks) {
        this();
        _absoluteTime = absoluteTime;
        _ticks = ticks;
    }

    public void setTime(Date absoluteTime) {
        _absoluteTime = absoluteTime;
    }

    @Override
    public boolean CheckExpired(CacheRuntimeContext context) {
        // Expired at or after the stored time, so a time equal to now already counts as expired;
        // with no time set the hint never expires.
        return _absoluteTime != null && !new Date().before(_absoluteTime);
    }

    @Override
    public void serialize(NCacheObjectOutput writer) throws IOException {
        super.serialize(writer);
        // Written after the base fields, in the same order deserialize reads them.
        writer.writeObject(_absoluteTime);
        writer.writeLong(_ticks);
    }

    @Override
    public void deserialize(NCacheObjectInput reader) throws ClassNotFoundException, IOException {
        super.deserialize(reader);
        _absoluteTime = (Date) reader.readObject();
        _ticks = reader.readLong();
    }
}
