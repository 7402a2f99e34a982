/*
 * Contract for a cache store with single-key and batch add, insert, get, remove and contains
 * operations, plus clear, count, key listing and enumeration. Single-key insert, get and remove
 * take lock inputs, such as a lock id and access type, and return typed results. Batch calls
 * return raw HashMaps. Every lookup and update call takes an OperationContext for per-call
 * options, while count, key listing and enumeration do not.
 */
package Quavora.NCache.Caching.Topologies;

import Quavora.NCache.Caching.AutoExpiration.LockExpiration;
import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CallbackEntry;
import Quavora.NCache.Caching.DataSourceUpdateOptions;
import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Caching.LockAccessType;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Common.Exceptions.SuspectedException;
import Quavora.NCache.Common.Exceptions.TimeoutException;

import com.quavora.jvcache.runtime.exceptions.CacheException;
import com.quavora.jvcache.runtime.exceptions.GeneralFailureException;
import com.quavora.jvcache.runtime.exceptions.LockingException;
import com.quavora.jvcache.runtime.exceptions.OperationFailedException;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import tangible.RefObject;

public interface ICache {
    /**
     * The count is a long and can fail with the same cache exceptions as the data operations.
     */
    long getCount() throws OperationFailedException, CacheException, GeneralFailureException;

    void Clear(CallbackEntry cbEntry, DataSourceUpdateOptions updateDataSource, OperationContext operationContext) throws OperationFailedException, CacheException, LockingException, GeneralFailureException;

    boolean Contains(Object key, OperationContext operationContext) throws OperationFailedException, CacheException, LockingException, GeneralFailureException;

    /**
     * version, lockId and lockDate are out-parameters the implementation may set for the caller to
     * read after the call returns.
     */
    CacheEntry Get(Object key, RefObject<Long> version, RefObject<Object> lockId, RefObject<Date> lockDate, LockExpiration lockExpiration, LockAccessType accessType, Quavora.NCache.Caching.OperationContext operationContext) throws OperationFailedException, CacheException, LockingException, GeneralFailureException;

    /**
     * Add declares CacheException twice alongside SuspectedException and TimeoutException, so
     * callers must handle the cluster exceptions too.
     */
    CacheAddResult Add(Object key, CacheEntry cacheEntry, boolean isUserOperation, OperationContext operationContext) throws OperationFailedException, CacheException, LockingException, GeneralFailureException, CacheException, SuspectedException, TimeoutException;

    CacheInsResultWithEntry Insert(Object key, CacheEntry cacheEntry, boolean isUserOperation, Object lockId, long accessType, LockAccessType lockAccessType, OperationContext operationContext) throws OperationFailedException, CacheException, LockingException, GeneralFailureException;

    CacheEntry Remove(Object key, ItemRemoveReason ir, boolean isUserOperation, Object lockId, long accessType, LockAccessType lockAccessType, OperationContext operationContext) throws OperationFailedException, CacheException, LockingException, GeneralFailureException;

    /**
     * Batch forms return raw HashMaps whose contents this interface does not fix; batch Add and
     * Insert take separate key and entry arrays.
     */
    HashMap Contains(Object[] key, OperationContext operationContext) throws OperationFailedException, CacheException, LockingException, GeneralFailureException;

    /**
     * Only the batch Get also declares ClassNotFoundException, so its callers must handle it in
     * addition to the cache exceptions.
     */
    HashMap Get(Object[] keys, OperationContext operationContext) throws OperationFailedException, CacheException, LockingException, GeneralFailureException, ClassNotFoundException;

    HashMap Add(Object[] keys, CacheEntry[] cacheEntries, boolean isUserOperation, OperationContext operationContext) throws OperationFailedException, CacheException, LockingException, GeneralFailureException;

    HashMap Insert(Object[] keys, CacheEntry[] cacheEntries, boolean isUserOperation, OperationContext operationContext) throws OperationFailedException, CacheException, LockingException, GeneralFailureException;

    HashMap Remove(Object[] keys, ItemRemoveReason ir, boolean isUserOperation, OperationContext operationContext) throws OperationFailedException, CacheException, LockingException, GeneralFailureException;

   /**
    * GetEnumerator returns a raw Iterator, and getKeys below declares no checked exceptions at
    * all.
    */
   Iterator GetEnumerator() throws OperationFailedException, CacheException, LockingException, GeneralFailureException;

    Object[] getKeys();
}
