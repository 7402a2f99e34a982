/*
 * Tests continuous queries on a local cache whose query index 7 covers the Name and Price of
 * com.acme.Product. A listener records each event as text, and the test checks what a search
 * finds, that equal queries share one id, which clients each add, update and removal reaches, and
 * what unregistering changes.
 */
package Quavora.NCache.Caching;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Caching.Queries.CQCallbackInfo;
import Quavora.NCache.Caching.Queries.QueryChangeType;
import Quavora.NCache.Caching.Queries.QueryResultSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.jupiter.api.Test;

class ContinuousQueryTest {

    /**
     * Takes three values: a lower and an upper price bound and a name to exclude; with Price [10,
     * 100] and Name "nib" it matches 10 < Price < 100 with any name but "nib".
     */
    private static final String Query = "SELECT com.acme.Product WHERE this.Price > ? AND this.Price < ? AND this.Name != ?";

    private static void insert(Cache cache, String key, String name, String price) throws Exception {
        HashMap queryInfo = new HashMap();
        // Query info is keyed by the index id 7, with values in the index's attribute order, Name
        // then Price; prices go in as strings.
        queryInfo.put(7, new ArrayList<>(Arrays.asList(name, price)));
        cache.Insert(key, key + "-value", null, null, null, null, null, queryInfo, null, Caches.context(), null);
    }

    /** What each event told: key, change, and per query its id and clients. */
    private static String told(Object[] args) {
        // args[0] is the key, args[1] the change and args[2] the list of CQCallbackInfo, giving
        // for example "p1 Add <id>[client-1, client-2]".
        StringBuilder text = new StringBuilder(args[0] + " " + args[1]);
        for (CQCallbackInfo info : (List<CQCallbackInfo>) args[2]) {
            text.append(" ").append(info.getCQId()).append(info.getClientIds());
        }
        return text.toString();
    }

    @Test
    void aRegisteredQueryFindsItsItemsAndTellsItsClientsWhatEntersStaysAndLeaves() throws Exception {
        Cache cache = Caches.start("cq", "local-cache(clean-interval='1';query-indexes(com.acme.Product(id='7';attributes='Name, Price';)))");
        try {
            List<String> events = new ArrayList<>();
            cache.addActiveQueryListner(args -> events.add(told(args)), null);
            insert(cache, "p1", "pen", "5");
            insert(cache, "p2", "ink", "50");
            insert(cache, "p3", "nib", "50");
            Map values = new HashMap();
            values.put("Price", new ArrayList<>(Arrays.asList(10, 100)));
            values.put("Name", "nib");

            QueryResultSet found = cache.SearchEntriesCQ(Query, values, "q1", "client-1", true, true, true, Caches.context());
            // p1 at 5 is below the lower bound and p3 has the excluded name "nib", so only p2 at
            // 50 matches.
            assertEquals(List.of("p2"), found.getKeys());
            assertEquals(List.of("p2-value"), found.getValues());
            // The same query with equal values gets the id already given to "q1".
            assertEquals(found.getCQId(), cache.RegisterCQ(Query, new HashMap(values), "q2", "client-2", true, false, false, Caches.context()));
            // With these flags the result set carries no values.
            assertNull(cache.SearchCQ(Query, values, "q3", "client-3", false, false, false, Caches.context()).getValues());

            // p1 enters at 20 and both clients are told; p2 stays at 60 and only client-1 is told
            // of the update; p1 leaves at 500, p4 enters and is removed, and client-2 hears only
            // of the entries.
            insert(cache, "p1", "pen", "20");
            insert(cache, "p2", "ink", "60");
            insert(cache, "p1", "pen", "500");
            insert(cache, "p4", "cap", "30");
            cache.Remove("p4", Caches.context());
            String id = found.getCQId();
            assertEquals(List.of("p1 Add " + id + "[client-1, client-2]", "p2 Update " + id + "[client-1]", "p1 Remove " + id + "[client-1]",
                    "p4 Add " + id + "[client-1, client-2]", "p4 Remove " + id + "[client-1]"), events);

            events.clear();
            // After client-1 unregisters, events for the shared id reach only client-2.
            cache.UnRegisterCQ(id, "q1", "client-1");
            insert(cache, "p5", "cap", "30");
            assertEquals(List.of("p5 Add " + id + "[client-2]"), events);
            // The cache has no query index for this type, and registering a query on it is
            // expected to throw.
            assertThrows(Exception.class, () -> cache.RegisterCQ("SELECT com.acme.Order", values, "q4", "client-1", true, true, true, Caches.context()));
        } finally {
            cache.dispose();
        }
    }
}
