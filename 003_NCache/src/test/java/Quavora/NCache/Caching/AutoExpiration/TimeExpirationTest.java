/*
 * Checks that TTL, fixed-time and idle expirations each drop an item at its time, that regular
 * reads keep an idle item alive, and that an item with no hint stays.
 */
package Quavora.NCache.Caching.AutoExpiration;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Caching.Caches;

import com.quavora.jvcache.runtime.util.TimeSpan;

import java.util.Date;
import org.junit.jupiter.api.Test;

class TimeExpirationTest {

    private static TimeSpan seconds(int seconds) {
        // Turns whole seconds into TimeSpan ticks: 2 gives 2 * 1000 * TicksPerMillisecond; the
        // 1000L keeps the product in long arithmetic.
        return new TimeSpan(seconds * 1000L * TimeSpan.TicksPerMillisecond);
    }

    @Test
    void itemsExpireAtTheirTime() throws Exception {
        Cache cache = Caches.local("times");
        try {
            Caches.insert(cache, "ttl", "t", new TTLExpiration(seconds(2)));
            Caches.insert(cache, "fixed", "f", new FixedExpiration(new Date(System.currentTimeMillis() + 2000), 0));
            Caches.insert(cache, "idle", "i", new IdleExpiration(seconds(2)));
            Caches.insert(cache, "forever", "e", null);

            // Six reads 500 ms apart span about 3 seconds; each read of "idle" falls within its
            // 2-second idle time, while "ttl" and "fixed" are checked only on the first pass, at
            // about 0.5 s.
            for (int i = 0; i < 6; i++) {
                Thread.sleep(500);
                assertEquals("i", cache.Get("idle"), "read within its idle time");
                if (i == 0) {
                    assertEquals("t", cache.Get("ttl"));
                    assertEquals("f", cache.Get("fixed"));
                }
            }
            // About 3 seconds have passed, beyond the 2 seconds of both the TTL and the fixed
            // time.
            assertNull(cache.Get("ttl"));
            assertNull(cache.Get("fixed"));
            // "idle" is no longer read, so within 5 seconds it expires too, leaving only
            // "forever".
            assertTrue(Caches.waitUntil(() -> cache.getCount() == 1, 5000), "not read for its idle time");
            assertEquals("e", cache.Get("forever"));
        } finally {
            cache.dispose();
        }
    }
}
