package Quavora.NCache.Caching.AutoExpiration;

import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Common.AppUtil;

import com.quavora.jvcache.runtime.exceptions.ArgumentException;
import com.quavora.jvcache.runtime.exceptions.OperationFailedException;
import com.quavora.jvcache.runtime.util.HelperFxn;
import com.quavora.ncache.serialization.core.io.ICompactSerializable;
import com.quavora.ncache.serialization.core.io.NCacheObjectInput;
import com.quavora.ncache.serialization.core.io.NCacheObjectOutput;

import java.io.IOException;
import java.io.Serializable;
import java.util.Date;

/**
 *  Specify the key dependency, which defines the expiration policy of a cache based on changes to a other cache key.
 */
public class KeyDependency extends DependencyHint implements ICompactSerializable, Serializable {

    /**
     * The Key List, containing all keys, whose change invalidates the associated cache item.
     */
    private String[] _cacheKeys;

    /**
     * Converted with HelperFxn.getUTCTicks, without the fallback used in FileDependency.
     */
    private long _startAfterTicks;

    /**
     * Constructor creates a new, empty instance of KeyDependency class.
     */
    public KeyDependency() 
    {
        _hintType = ExpirationHintType.KeyDependency;
    }

    /**
     * Without an explicit start the dependency counts from construction time.
     */
    public KeyDependency(String key)
    {
        this(new String[]
                {
                    key
                }, new Date());
        _hintType = ExpirationHintType.KeyDependency;

    }

    
    public KeyDependency(String key, Date startAfter)
    {
        this(new String[]
                {
                    key
                }, startAfter);
        _hintType = ExpirationHintType.KeyDependency;

    }

    public KeyDependency(String[] key)
    {
        this(key, new Date());
        _hintType = ExpirationHintType.KeyDependency;

    }

    public KeyDependency(String[] key, Date startAfter)
    {

        super(startAfter);
        _hintType = ExpirationHintType.KeyDependency;

        _cacheKeys = key;
        _startAfterTicks = HelperFxn.getUTCTicks(startAfter);
    }

    /**
     * get the list of cache keys which are dependency based on this dependancy.
     *
     *
     */
    public final String[] getCacheKeys()
    {
        return _cacheKeys;
    }

    public final long getStartAfterTicks()
    {
        return _startAfterTicks;
    }

    /**
     * For Key Based Dependency the item is not considered expired while the StartAfter time lies in the future.
     * Once it has been reached, the expired state of the dependency is returned.
     *
     */
    @Override

    public boolean DetermineExpiration(CacheRuntimeContext context) 
    {
        // While the base start offset in seconds is greater than AppUtil.DiffSeconds for now, the
        // item is not treated as expired. If DiffSeconds throws ArgumentException, this start
        // check is skipped and the base expired state decides.
        Integer flag = null;

        try {
            flag = Integer.compare(_startAfter, AppUtil.DiffSeconds(new Date()));
            if (flag > 0) {
                return false;
            }

        } catch (ArgumentException ae) {
        }

        return getHasExpired();
    }

    /**
     * functionality remains the same as DetermineExpiration
     *
     */
    @Override

    public boolean CheckExpired(CacheRuntimeContext context) {
        // Shares its rule with DetermineExpiration, so both paths give the same answer.
        return DetermineExpiration(context);
    }

    /**
     * Resets the base dependency.
     */
    @Override

    public boolean Reset(CacheRuntimeContext context) throws OperationFailedException {
        return super.Reset(context);
    }

    /**
     * Never reports a change by itself; expiry is seen only through getHasExpired.
     */
    @Override
    public boolean getHasChanged() 
    {
        return false;
    }

    /**
     * Get dependency as formatted string
     */
    @Override

    public String toString() {
        // Example: keys k1 and k2 with ticks 7 give KEYDEPENDENCY "k1"k2"STARTAFTER"7" plus CRLF.
        String toString = "KEYDEPENDENCY " + "\"";

        for (int i = 0; i < _cacheKeys.length; i++) {

            toString = toString + _cacheKeys[i] + "\"";
        }

        toString = toString + "STARTAFTER" + "\"" + _startAfterTicks + "\"" + "\r\n";

        return toString;
    }

    /**
     * load object contents from stream
     *
     */
    @Override
    public void deserialize(NCacheObjectInput reader) throws ClassNotFoundException, IOException {
        // Read order must match serialize: base state, keys, then ticks.
        super.deserialize(reader);

        _cacheKeys = ((String[]) reader.readObject());
        _startAfterTicks = reader.readLong();
    }

    /**
     * write object contents into stream
     *
     */
    @Override
    public void serialize(NCacheObjectOutput writer) throws IOException {
        super.serialize(writer);
        writer.writeObject(_cacheKeys);
        writer.writeLong(_startAfterTicks);
    }
}
