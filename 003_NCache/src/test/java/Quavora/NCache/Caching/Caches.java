/*
 * Helpers the tests share: build a cache from a property string, poll a condition up to a
 * deadline, and insert an item with only an expiration hint set.
 */
package Quavora.NCache.Caching;

import java.util.function.BooleanSupplier;

/**
 * Starts caches as the cache service does, from their property strings, and waits for the
 * expiration manager.
 */
public final class Caches {

    public static Cache start(String name, String topology) throws Exception {
        // Uses the name as both cache name and class; for "deps" and a local topology this gives
        // "cache(name='deps';class='deps';)cache-classes(deps=local-cache(clean-interval='1';))".
        return CacheFactory.CreateFromPropertyString("cache(name='" + name + "';class='" + name + "';)cache-classes(" + name + "=" + topology + ")", null, null);
    }

    public static Cache local(String name) throws Exception {
        // The clean interval of '1' lets the tests' 1.5-second sleeps and 5-second waits see
        // expirations happen.
        return start(name, "local-cache(clean-interval='1';)");
    }

    public static boolean waitUntil(BooleanSupplier condition, long millis) throws InterruptedException {
        // The condition is checked before any sleep, so a condition that already holds returns
        // true at once; otherwise it is polled every 100 ms, and false is returned once the
        // deadline passes, up to about 100 ms late.
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(100);
        }
        return true;
    }

    public static OperationContext context() {
        return new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.CacheOperation);
    }

    public static void insert(Cache cache, String key, Object value, Quavora.NCache.Caching.AutoExpiration.ExpirationHint hint) throws Exception {
        // Every argument except key, value and hint is null or 0, with PRESERVE_VERSION and a new
        // context for each call.
        cache.Insert(key, value, hint, null, null, null, null, null, null, null, 0, LockAccessType.PRESERVE_VERSION, null, null, context());
    }
}
