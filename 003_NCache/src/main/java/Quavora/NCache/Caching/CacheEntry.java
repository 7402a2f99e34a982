/*
 * Holds one cached value together with the data the cache keeps about it: its expiration and
 * eviction hints, sync dependency, group, query attributes, flags, version and bridge timestamp.
 * Every member is a plain field with a getter and setter, except that the group is built from two
 * strings and the size is computed on demand. Nothing ties the setters together, so any field can
 * be set in any order.
 */
package Quavora.NCache.Caching;

import Quavora.NCache.Caching.AutoExpiration.ExpirationHint;
import Quavora.NCache.Caching.CacheSynchronization.CacheSyncDependency;
import Quavora.NCache.Caching.EvictionPolicies.EvictionHint;
import Quavora.NCache.Common.BitSet;
import Quavora.NCache.Common.Stats.HPTime;

import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;

import java.io.IOException;
import java.io.Serializable;
import java.util.HashMap;

/**
 * A cached value and what the cache keeps with it.
 */
public class CacheEntry implements Serializable {

    private Object _value;
    private ExpirationHint _expirationHint;
    private EvictionHint _evictionHint;
    private CacheSyncDependency _syncDependency;
    private GroupInfo _groupInfo;
    /**
     * Keyed by a query index's handle id; each value is a list of attribute values in the index's
     * order, which ContinuousQuery.Matches reads by position.
     */
    private HashMap _queryInfo;
    private BitSet _flag;
    /**
     * Starts at 0 and changes only through setVersion.
     */
    private long _version;
    private HPTime _bridgeOpTimeStamp;

    /**
     * Sets only the value and the two hints; the dependency, group, query info, flag and timestamp
     * stay null and the version stays 0.
     */
    public CacheEntry(Object value, ExpirationHint expirationHint, EvictionHint evictionHint) {
        _value = value;
        _expirationHint = expirationHint;
        _evictionHint = evictionHint;
    }

    public Object getValue() {
        return _value;
    }

    public void setValue(Object value) {
        _value = value;
    }

    public ExpirationHint getExpirationHint() {
        return _expirationHint;
    }

    public void setExpirationHint(ExpirationHint value) {
        _expirationHint = value;
    }

    public EvictionHint getEvictionHint() {
        return _evictionHint;
    }

    public CacheSyncDependency getSyncDependency() {
        return _syncDependency;
    }

    public void setSyncDependency(CacheSyncDependency value) {
        _syncDependency = value;
    }

    public GroupInfo getGroupInfo() {
        return _groupInfo;
    }

    public void setGroupInfo(String group, String subGroup) {
        // A null group clears the group info even when a subgroup is given: setGroupInfo(null,
        // "a") leaves it null, while setGroupInfo("g", null) keeps "g" with no subgroup.
        _groupInfo = group == null ? null : new GroupInfo(group, subGroup);
    }

    public HashMap getQueryInfo() {
        return _queryInfo;
    }

    public void setQueryInfo(HashMap value) {
        _queryInfo = value;
    }

    public BitSet getFlag() {
        return _flag;
    }

    public void setFlag(BitSet value) {
        _flag = value;
    }

    public HPTime getBridgeOpTimeStamp() {
        return _bridgeOpTimeStamp;
    }

    public void setBridgeOpTimeStamp(HPTime value) {
        _bridgeOpTimeStamp = value;
    }

    /**
     * The size of the value in bytes, as it is serialized; 0 for a value that cannot be.
     */
    public int getSize() {
        // Serializes the whole value on every call, so the cost grows with the value's size; an
        // IOException gives 0 rather than failing the caller.
        try {
            return CompactBinaryFormatter.toByteBuffer(_value, "").length;
        } catch (IOException e) {
            return 0;
        }
    }

    public long getVersion() {
        return _version;
    }

    public void setVersion(long value) {
        _version = value;
    }
}
