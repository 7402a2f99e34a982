/*
 * Connection to a remote cache that the sync manager reads from and watches per key: Initialize
 * receives the decrypted credentials before any registration, Get returns a value and fills
 * version and flag through RefObject holders, and Dispose releases it.
 */
package Quavora.NCache.Caching.CacheSynchronization;

import Quavora.NCache.Common.BitSet;

import com.quavora.jvcache.runtime.exceptions.GeneralFailureException;
import com.quavora.jvcache.runtime.exceptions.OperationFailedException;

import tangible.RefObject;

public interface ISyncCache
{
	Object Get(String key, RefObject<Long> version, RefObject<BitSet> flag) throws Exception;
	void RegisterSyncKeyNotifications(String key, ISyncCacheEventsListener listener) throws GeneralFailureException, OperationFailedException;
	void UnRegisterSyncKeyNotifications(String key, ISyncCacheEventsListener listener) throws GeneralFailureException, OperationFailedException;
	void Initialize(String userId, String password) throws Exception;
	String getCacheId();
	void setCacheId(String value);
	void Dispose();
}
