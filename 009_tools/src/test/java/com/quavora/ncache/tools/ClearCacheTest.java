/*
 * Starts an enterprise service with a local cache named orders that holds one item. The clear tool
 * then runs three times: declined at the prompt, forced, and for a cache that does not exist.
 */
package com.quavora.ncache.tools;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Caching.LockAccessType;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.SocketServer.CacheProvider;
import Quavora.NCache.SocketServer.Service;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;

class ClearCacheTest {

    @Test
    void clearsTheNamedCacheOnlyWhenConfirmed() throws Exception {
        Path home = Service.install(Service.ENTERPRISE);
        Service.start(home, "management-port=" + Service.freePort(), "cache.orders=" + Service.local("orders"));
        Cache orders = CacheProvider.getProvider().GetCache("orders");
        orders.Insert("k", "v", null, null, null, null, null, null, null, null, 0, LockAccessType.PRESERVE_VERSION, null, null, new OperationContext());

        // The n given on standard input declines, so the count must still be 1.
        String kept = Service.run(home, "n\n", ClearCache.class, "orders");
        assertTrue(kept.contains("Do you really want to clear cache 'orders'?") && kept.contains("was not cleared"), kept);
        assertEquals(1, orders.getCount());

        // -F skips the prompt, so no input is needed and the one item is gone.
        String cleared = Service.run(home, "", ClearCache.class, "orders", "-F", "-G");
        assertTrue(cleared.contains("Cache 'orders' cleared."), cleared);
        assertEquals(0, orders.getCount());

        String unknown = Service.run(home, "", ClearCache.class, "nothing", "-F");
        // The unknown cache makes the service throw a ManagementException, and the tool prints
        // that exception's message as an error.
        assertTrue(unknown.contains("nothing is not running on this server"), unknown);
    }
}
