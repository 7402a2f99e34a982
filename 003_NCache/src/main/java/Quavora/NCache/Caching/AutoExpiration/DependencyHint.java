/*
 * Base for hints that expire on an outside change. Subclasses only report getHasChanged, and
 * CheckExpired ignores changes until the delay in _startAfter has passed. The delay is serialized
 * after the base fields.
 */
package Quavora.NCache.Caching.AutoExpiration;

import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Common.AppUtil;

import com.quavora.jvcache.runtime.exceptions.ArgumentException;
import com.quavora.ncache.serialization.core.io.NCacheObjectInput;
import com.quavora.ncache.serialization.core.io.NCacheObjectOutput;

import java.io.IOException;
import java.util.Date;

/**
 * A hint that expires the item when something it depends on changes, from _startAfter on.
 */
public abstract class DependencyHint extends ExpirationHint {

    /** Seconds, as AppUtil.DiffSeconds counts them, before which a change does not count. */
    protected int _startAfter;

    public DependencyHint() {
    }

    public DependencyHint(Date startAfter) {
        try {
            // If AppUtil cannot convert the date, the delay stays at 0 and changes count at once.
            _startAfter = AppUtil.DiffSeconds(startAfter);
        } catch (ArgumentException e) {
            _startAfter = 0;
        }
    }

    public abstract boolean getHasChanged();

    @Override
    public boolean CheckExpired(CacheRuntimeContext context) {
        try {
            // If the current time cannot be converted, the delay check is skipped and
            // getHasChanged decides.
            if (_startAfter > AppUtil.DiffSeconds(new Date())) {
                return false;
            }
        } catch (ArgumentException e) {
        }
        return getHasChanged();
    }

    @Override
    public void serialize(NCacheObjectOutput writer) throws IOException {
        super.serialize(writer);
        writer.writeInt(_startAfter);
    }

    @Override
    public void deserialize(NCacheObjectInput reader) throws ClassNotFoundException, IOException {
        super.deserialize(reader);
        _startAfter = reader.readInt();
    }
}
