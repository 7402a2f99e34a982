/*
 * Tests that an item inserted with a CacheSyncDependency follows a key in another cache.
 * RemoteCache is an in-memory ISyncCache whose listeners map shows which remote keys are being
 * watched, and the tests call those listeners directly to deliver update and removal notices. The
 * cases cover updates and removal, a local key re-inserted with a different remote key, and a
 * remote cache whose Initialize fails at first.
 */
package Quavora.NCache.Caching.CacheSynchronization;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Caching.Caches;
import Quavora.NCache.Caching.LockAccessType;
import Quavora.NCache.Common.BitSet;

import com.quavora.jvcache.runtime.exceptions.OperationFailedException;

import java.util.HashMap;
import org.junit.jupiter.api.Test;

import tangible.RefObject;

class CacheSyncManagerTest {

    /** The other cache, as a client library hands it in. */
    static class RemoteCache implements ISyncCache {

        /**
         * The remote values, which Get reads and the tests change before sending a notice.
         */
        final HashMap<String, Object> items = new HashMap<>();
        /**
         * One listener per remote key; registering the same key again replaces the earlier
         * listener.
         */
        final HashMap<String, ISyncCacheEventsListener> listeners = new HashMap<>();
        private String cacheId = "remote";
        /**
         * Set to false by a test to make Initialize throw.
         */
        boolean reachable = true;
        private boolean initialized;

        @Override
        public Object Get(String key, RefObject<Long> version, RefObject<BitSet> flag) {
            // The version is 7 whatever the key; flag is left as given.
            version.argvalue = 7L;
            return items.get(key);
        }

        @Override
        public void RegisterSyncKeyNotifications(String key, ISyncCacheEventsListener listener) throws OperationFailedException {
            // Throwing here unless Initialize succeeded lets a test see whether the cache started
            // the remote before registering.
            if (!initialized) {
                throw new OperationFailedException("not initialized");
            }
            listeners.put(key, listener);
        }

        @Override
        public void UnRegisterSyncKeyNotifications(String key, ISyncCacheEventsListener listener) {
            // Removes by key alone, whichever listener is passed.
            listeners.remove(key);
        }

        @Override
        public void Initialize(String userId, String password) throws OperationFailedException {
            if (!reachable) {
                throw new OperationFailedException("unreachable");
            }
            initialized = true;
        }

        @Override
        public String getCacheId() {
            return cacheId;
        }

        @Override
        public void setCacheId(String value) {
            cacheId = value;
        }

        @Override
        public void Dispose() {
        }
    }

    @Test
    void keepsTheLocalItemInStepWithTheRemoteOne() throws Exception {
        Cache cache = Caches.local("sync");
        RemoteCache remote = new RemoteCache();
        try {
            remote.items.put("price", "10");
            // The CacheSyncDependency goes in its own argument, with no expiration hint, and links
            // "local-price" to the remote key "price".
            cache.Insert("local-price", "10", null, new CacheSyncDependency("Remote", "price", remote), null, null, null, null, null, null, 0,
                    LockAccessType.PRESERVE_VERSION, null, null, Caches.context());
            // The insert itself registered a listener for the remote key.
            assertTrue(remote.listeners.containsKey("price"));

            remote.items.put("price", "11");
            // An update notice makes the cache read the remote value again, so the local item
            // becomes "11".
            remote.listeners.get("price").SyncItemUpdated("price");
            assertEquals("11", cache.Get("local-price"));
            remote.items.put("price", "12");
            remote.listeners.get("price").SyncItemUpdated("price");
            assertEquals("12", cache.Get("local-price"));

            remote.items.remove("price");
            // A removal notice drops the local item (206) and also unregisters the remote key
            // (207).
            remote.listeners.get("price").SyncItemRemoved("price");
            assertNull(cache.Get("local-price"));
            assertFalse(remote.listeners.containsKey("price"));
        } finally {
            cache.dispose();
        }
    }

    @Test
    void anItemStoredAgainFollowsOnlyItsNewRemoteKey() throws Exception {
        Cache cache = Caches.local("relinked");
        RemoteCache remote = new RemoteCache();
        try {
            remote.items.put("price", "10");
            remote.items.put("cost", "3");
            for (String remoteKey : new String[]{"price", "cost"}) {
                // The same local key is inserted twice, first following "price" and then "cost".
                cache.Insert("local", remote.items.get(remoteKey), null, new CacheSyncDependency("Remote", remoteKey, remote), null, null, null, null, null, null, 0,
                        LockAccessType.PRESERVE_VERSION, null, null, Caches.context());
            }
            ISyncCacheEventsListener listener = remote.listeners.get("cost");
            // Only "cost" is still registered, so the second insert unregistered "price".
            assertEquals(java.util.Set.of("cost"), remote.listeners.keySet());

            // With the local item removed, a later notice through the old listener must not bring
            // it back.
            cache.Remove("local", Caches.context());
            remote.items.put("price", "11");
            listener.SyncItemUpdated("price");
            assertNull(cache.Get("local"));
        } finally {
            cache.dispose();
        }
    }

    @Test
    void aRemoteCacheThatCouldNotStartIsStartedByTheNextDependency() throws Exception {
        Cache cache = Caches.local("retried");
        RemoteCache remote = new RemoteCache();
        try {
            // Initialize fails for the "first" insert; the test expects that insert to finish
            // without throwing, after which the remote becomes reachable for "second".
            remote.reachable = false;
            for (String key : new String[]{"first", "second"}) {
                cache.Insert(key, "10", null, new CacheSyncDependency("Remote", "price", remote), null, null, null, null, null, null, 0,
                        LockAccessType.PRESERVE_VERSION, null, null, Caches.context());
                remote.reachable = true;
            }

            remote.items.put("price", "11");
            // The listener exists only because the "second" insert initialized the remote and
            // registered "price".
            remote.listeners.get("price").SyncItemUpdated("price");
            assertEquals("11", cache.Get("second"));
        } finally {
            cache.dispose();
        }
    }
}
