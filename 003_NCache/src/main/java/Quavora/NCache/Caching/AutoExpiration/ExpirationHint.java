/*
 * Base of all expiration hints. It keeps the expired and needs-resync flags in one bit field,
 * along with the item's key and the hint type that subclasses set. DetermineExpiration latches
 * expiry: once NotifyExpiration sets EXPIRED, CheckExpired is no longer consulted until Reset
 * clears the bit. Subclasses override CheckExpired, UpdateLastAccess and DisposeInternal, and they
 * extend serialize and deserialize after the base fields.
 */
package Quavora.NCache.Caching.AutoExpiration;

import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Common.IDisposable;

import com.quavora.jvcache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.serialization.core.io.ICompactSerializable;
import com.quavora.ncache.serialization.core.io.NCacheObjectInput;
import com.quavora.ncache.serialization.core.io.NCacheObjectOutput;

import java.io.IOException;

/**
 * Decides when a cached item expires. The expiration manager calls Reset when the item is
 * stored, then DetermineExpiration on every pass.
 */
public abstract class ExpirationHint implements ICompactSerializable, IDisposable {

    /**
     * Bit flags combined in _bits; with both set, _bits is 3.
     */
    public static final int EXPIRED = 1;
    public static final int NEEDS_RESYNC = 2;

    protected ExpirationHintType _hintType;
    private int _bits;
    private String _cacheKey;

    public ExpirationHintType getHintType() {
        return _hintType;
    }

    public void SetBit(int bit) {
        _bits |= bit;
    }

    public boolean getHasExpired() {
        return (_bits & EXPIRED) != 0;
    }

    public boolean getNeedsReSync() {
        return (_bits & NEEDS_RESYNC) != 0;
    }

    public String getCacheKey() {
        return _cacheKey;
    }

    public void setCacheKey(String value) {
        _cacheKey = value;
    }

    public void NotifyExpiration() {
        SetBit(EXPIRED);
    }

    public boolean Reset(CacheRuntimeContext context) throws OperationFailedException {
        // Clears only EXPIRED, so a NEEDS_RESYNC bit stays set.
        _bits &= ~EXPIRED;
        return true;
    }

    /**
     * Marks the hint expired once CheckExpired says so, and tells whether it has expired.
     */
    public boolean DetermineExpiration(CacheRuntimeContext context) {
        // Once the hint has expired, CheckExpired is skipped, so a costly check runs only until
        // its first positive answer.
        if (!getHasExpired() && CheckExpired(context)) {
            NotifyExpiration();
        }
        return getHasExpired();
    }

    public boolean CheckExpired(CacheRuntimeContext context) {
        return false;
    }

    /**
     * Called when the item is read; sliding expirations start over.
     */
    public void UpdateLastAccess() {
    }

    @Override
    public final void dispose() {
        DisposeInternal();
    }

    protected void DisposeInternal() {
    }

    @Override
    public void serialize(NCacheObjectOutput writer) throws IOException {
        // The bits go first and then the key; deserialize reads them in the same order, and
        // subclasses append their own fields after these.
        writer.writeInt(_bits);
        writer.writeObject(_cacheKey);
    }

    @Override
    public void deserialize(NCacheObjectInput reader) throws ClassNotFoundException, IOException {
        _bits = reader.readInt();
        _cacheKey = (String) reader.readObject();
    }
}
