/*
 * Combines several expiration hints into one and flattens nested aggregates into a single list.
 * Key changes, resets, access updates and disposal are passed on to every child. The aggregate
 * counts as expired as soon as any child's DetermineExpiration reports expiry. The child list is
 * written and read as one object after the base fields.
 */
package Quavora.NCache.Caching.AutoExpiration;

import Quavora.NCache.Caching.CacheRuntimeContext;

import com.quavora.jvcache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.serialization.core.io.NCacheObjectInput;
import com.quavora.ncache.serialization.core.io.NCacheObjectOutput;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Several hints on one item: the item expires when any of them expires.
 */
public class AggregateExpirationHint extends ExpirationHint {

    private ArrayList<ExpirationHint> _hints = new ArrayList<>();

    public AggregateExpirationHint() {
        _hintType = ExpirationHintType.AggregateExpirationHint;
    }

    public AggregateExpirationHint(ExpirationHint first, ExpirationHint second) {
        this();
        Add(first);
        Add(second);
    }

    public void Add(ExpirationHint hint) {
        // Nested aggregates are flattened by taking over their children, so adding an aggregate of
        // two hints adds two entries, not one.
        if (hint instanceof AggregateExpirationHint) {
            _hints.addAll(((AggregateExpirationHint) hint)._hints);
        } else {
            _hints.add(hint);
        }
    }

    public ExpirationHint[] getHints() {
        return _hints.toArray(new ExpirationHint[0]);
    }

    @Override
    public void setCacheKey(String value) {
        super.setCacheKey(value);
        for (ExpirationHint hint : _hints) {
            hint.setCacheKey(value);
        }
    }

    @Override
    public boolean Reset(CacheRuntimeContext context) throws OperationFailedException {
        // Clears the aggregate's own expired bit and then each child's; the children's return
        // values are ignored, and true is always returned.
        super.Reset(context);
        for (ExpirationHint hint : _hints) {
            hint.Reset(context);
        }
        return true;
    }

    @Override
    public boolean CheckExpired(CacheRuntimeContext context) {
        // Stops at the first expired child, so later children are not checked on that pass; an
        // empty list never expires.
        for (ExpirationHint hint : _hints) {
            if (hint.DetermineExpiration(context)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void UpdateLastAccess() {
        for (ExpirationHint hint : _hints) {
            hint.UpdateLastAccess();
        }
    }

    @Override
    protected void DisposeInternal() {
        for (ExpirationHint hint : _hints) {
            hint.dispose();
        }
    }

    @Override
    public void serialize(NCacheObjectOutput writer) throws IOException {
        super.serialize(writer);
        writer.writeObject(_hints);
    }

    @Override
    public void deserialize(NCacheObjectInput reader) throws ClassNotFoundException, IOException {
        super.deserialize(reader);
        // Replaces the whole child list with the one read back from the stream.
        _hints = (ArrayList<ExpirationHint>) reader.readObject();
    }
}
