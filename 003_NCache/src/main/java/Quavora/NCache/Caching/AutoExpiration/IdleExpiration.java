/*
 * Sliding expiration hint: CheckExpired reports the item expired once the time since the last
 * recorded access reaches the idle span, and every Reset or UpdateLastAccess moves that access
 * time to now, so each touch restarts the window. serialize writes both values after the base
 * hint's fields, and deserialize reads them back in the same order.
 */
package Quavora.NCache.Caching.AutoExpiration;

import Quavora.NCache.Caching.CacheRuntimeContext;

import com.quavora.jvcache.runtime.exceptions.OperationFailedException;
import com.quavora.jvcache.runtime.util.TimeSpan;
import com.quavora.ncache.serialization.core.io.NCacheObjectInput;
import com.quavora.ncache.serialization.core.io.NCacheObjectOutput;

import java.io.IOException;

/**
 * Expires the item when it has not been read for the sliding time.
 */
public class IdleExpiration extends ExpirationHint {

    private long _idleMillis;
    /**
     * Set when the hint is built, so idle time counts from creation until the first access.
     */
    private long _lastAccess = System.currentTimeMillis();

    public IdleExpiration() {
        _hintType = ExpirationHintType.IdleExpiration;
    }

    public IdleExpiration(TimeSpan idleTime) {
        this();
        _idleMillis = idleTime.getTotalMiliSeconds();
    }

    @Override
    public boolean Reset(CacheRuntimeContext context) throws OperationFailedException {
        UpdateLastAccess();
        return super.Reset(context);
    }

    @Override
    public void UpdateLastAccess() {
        _lastAccess = System.currentTimeMillis();
    }

    @Override
    public boolean CheckExpired(CacheRuntimeContext context) {
        // Example: with a span of 30000 ms and a last access at time t, the item counts as expired
        // from t+30000 on. A span of zero, which the no-argument form keeps until deserialize
        // fills it, reports expired at every check.
        return System.currentTimeMillis() - _lastAccess >= _idleMillis;
    }

    @Override
    public void serialize(NCacheObjectOutput writer) throws IOException {
        super.serialize(writer);
        writer.writeLong(_idleMillis);
        writer.writeLong(_lastAccess);
    }

    @Override
    public void deserialize(NCacheObjectInput reader) throws ClassNotFoundException, IOException {
        super.deserialize(reader);
        _idleMillis = reader.readLong();
        _lastAccess = reader.readLong();
    }
}
