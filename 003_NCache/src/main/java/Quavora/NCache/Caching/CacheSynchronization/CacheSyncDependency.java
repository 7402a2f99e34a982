package Quavora.NCache.Caching.CacheSynchronization;

import com.quavora.ncache.serialization.core.io.ICompactSerializable;
import com.quavora.ncache.serialization.core.io.NCacheObjectInput;
import com.quavora.ncache.serialization.core.io.NCacheObjectOutput;

import java.io.IOException;
import java.io.Serializable;

/** 
 Provides the Clustering Caches with the ability to specify that a cache item has a dependency on another cache item hosted in another cache. 
 
*/
public class CacheSyncDependency implements ICompactSerializable ,Serializable
{
	private String _key;
	private String _cacheId;
	private ISyncCache _cache;
	
	public CacheSyncDependency()
	{
	}
	
/** 
 Initializes the object with the key of the remote cache item (to which a dependency is required), and the cache where that item resides. 
 
 @param cacheId The remote cache on which this cache item is dependent
 @param key The remote cache item (in a cache specified by cacheId) on which a dependency is required
 @param cache The object that implements the ISyncCache interface
*/
	public CacheSyncDependency(String cacheId, String key, ISyncCache cache)
	{
		_key = key;
		_cacheId = cacheId;
		_cache = cache;
	}


/** 
 Returns or sets the remote cache item on which this cache item has a dependency. 
*/
	public final String getKey()
	{
		return _key;
	}
	public final void setKey(String value)
	{
		_key = value;
	}

/** 
 Returns or sets the cache identifier for the target remote cache item. The identifier is returned in lower case. 
*/
	public final String getCacheId()
	{
		// The id is lowercased on read only, so lookups built from this getter match the
		// lowercased keys the manager stores.
		return _cacheId != null ? _cacheId.toLowerCase() : null;
	}
	public final void setCacheId(String value)
	{
		_cacheId = value;
	}

	public final ISyncCache getSyncCache()
	{
		return _cache;
	}
	public final void setSyncCache(ISyncCache value)
	{
		_cache = value;
	}

/** 
 Retrieves the status of the dependency. 
 
 @return The status of the dependency as one of the values of 
 DependencyStatus
 .
*/
	public final DependencyStatus GetStatus(CacheSyncManager synchronizer)
	{
		// With no synchronizer the dependency counts as Expired.
		DependencyStatus status = DependencyStatus.Expired;
		if (synchronizer != null)
		{
			// A SyncItem without a local key still finds the tracked entry, because SyncItem
			// equality uses only the remote key and cache id.
			status = synchronizer.GetDependencyStatus(new CacheSyncManager.SyncItem(getKey(), getCacheId()));
		}
		return status;
	}

	@Override
	public final void deserialize(NCacheObjectInput reader) throws ClassNotFoundException, IOException
	{
		// The read order must match serialize: cache id, key, cache. A value of the wrong type is
		// read as null.
		Object tempVar = reader.readObject();
		_cacheId = (String)((tempVar instanceof String) ? tempVar : null);
		Object tempVar2 = reader.readObject();
		_key = (String)((tempVar2 instanceof String) ? tempVar2 : null);
		Object tempVar3 = reader.readObject();
		_cache = (ISyncCache)((tempVar3 instanceof ISyncCache) ? tempVar3 : null);
	}

	@Override
	public final void serialize(NCacheObjectOutput writer) throws IOException
	{
		// The order here is the order deserialize expects.
		writer.writeObject(_cacheId);
		writer.writeObject(_key);
		writer.writeObject(_cache);
	}
}
