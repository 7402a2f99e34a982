/*
 * Runs one server with the cache events inside this JVM. Tests register notifications over
 * TestClient connections, then trigger changes either with HYBRID_BULK commands from a second
 * connection or by calling the Cache object directly, and read the events in order with next.
 * listeners counts the NEvent subscribers by reflection to show that closed connections
 * unsubscribe. port and cache are static, set once in BeforeAll and shared by every test.
 */
package Quavora.NCache.SocketServer;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Common.DataStructures.BridgeOpCodes;
import Quavora.NCache.Common.DataStructures.NewHashmap;
import Quavora.NCache.Common.Event.NEvent;
import Quavora.NCache.Common.Net.Address;

import com.quavora.ncache.common.protobuf.NodeLeftEventResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol.Response.Type;

import java.net.InetAddress;
import java.util.HashMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EventsTest {

    private static int port;
    private static Cache cache;

    @BeforeAll
    static void start() throws Exception {
        port = Service.start(Service.install(Service.ENTERPRISE), "cache.events=" + Service.local("events"));
        // This must be the same Cache instance the server serves, because direct calls on it are
        // expected to reach the registered clients.
        cache = CacheProvider.getProvider().GetCacheInstanceIgnoreReplica("events", null, null);
    }

    @Test
    void registeredEventsReachTheClientUntilUnregistered() throws Exception {
        try (TestClient client = new TestClient(port); TestClient bridge = new TestClient(port)) {
            client.connect("events", "listener");
            bridge.connect("events", "writer");
            // Each of the eight registrations must be acknowledged with REGISTER_NOTIF before any
            // events are produced.
            for (NotificationsType type : new NotificationsType[]{NotificationsType.RegAddNotif, NotificationsType.RegUpdateNotif,
                NotificationsType.RegRemoveNotif, NotificationsType.RegClearNotif, NotificationsType.RegCustomNotif,
                NotificationsType.RegNodeJoinedNotif, NotificationsType.RegNodeLeftNotif, NotificationsType.RegHashmapChangedNotif}) {
                assertEquals(Type.REGISTER_NOTIF, client.register(type).getResponseType());
            }

            // One bulk adds, updates and removes k, then clears the cache; the events are expected
            // in that order, and the removed event carries the last value 2 with the Removed
            // reason's ordinal.
            bridge.call(Bulk.command(Bulk.op(BridgeOpCodes.Add, "k", Bulk.entry("1")), Bulk.op(BridgeOpCodes.Update, "k", Bulk.entry("2")),
                    Bulk.op(BridgeOpCodes.Remove, "k", null), Bulk.op(BridgeOpCodes.Clear, null, null)));
            assertEquals("k", client.next().getItemAddedEvent().getKey());
            assertEquals("k", client.next().getItemUpdatedEvent().getKey());
            ResponseProtocol.Response removed = client.next();
            assertEquals(ItemRemoveReason.Removed.ordinal(), removed.getItemRemovedEvent().getItemRemoveReason());
            assertEquals("2", removed.getItemRemovedEvent().getValue(0).toStringUtf8());
            assertEquals(Type.CACHE_CLEARED_EVENT, client.next().getResponseType());

            // Sends a one-byte key and a two-byte value; only the value's size is checked.
            cache.SendNotification(new byte[]{1}, new byte[]{2, 3});
            assertEquals(2, client.next().getCustomEvent().getValue().size());
            // Both addresses share one IP and differ only in port; the joined event reports the
            // IP, and the left event reports 9800 from the server address.
            Address cluster = new Address(InetAddress.getByName("127.0.0.5"), 7800);
            Address server = new Address(InetAddress.getByName("127.0.0.5"), 9800);
            cache.OnMemberJoined(cluster, server, false);
            assertEquals("127.0.0.5", client.next().getNodeJoinedEvent().getServerIp());
            cache.OnMemberLeft(cluster, server);
            // The left event arrives as bytes and is parsed into its own message.
            NodeLeftEventResponseProtocol.NodeLeftEventResponse left = NodeLeftEventResponseProtocol.NodeLeftEventResponse.parseFrom(client.next().getNodeLeftEvent());
            assertEquals("9800", left.getServerPort());
            cache.OnHashmapChanged(new NewHashmap(2, new HashMap()));
            assertEquals(Type.HASHMAP_CHANGED_EVENT, client.next().getResponseType());

            // Only the add notification is unregistered, so the next add, which would otherwise
            // raise an event, must produce none.
            client.register(NotificationsType.UnregAddNotif);
            bridge.call(Bulk.command(Bulk.op(BridgeOpCodes.Add, "k2", Bulk.entry("1"))));
            assertNull(client.none(), "no event after unregistering");
        }
    }

    @Test
    void aClosedClientLeavesNoListenerOnTheCache() throws Exception {
        // The baseline counts listeners left by other tests, and removal can lag behind the close,
        // so the count is polled up to 50 times 100 ms apart; using <= also allows for other
        // listeners going away in the meantime.
        int before = listeners();
        for (int i = 0; i < 3; i++) {
            try (TestClient client = new TestClient(port)) {
                client.connect("events", "passing-" + i);
            }
        }
        for (int i = 0; i < 50 && listeners() > before; i++) {
            Thread.sleep(100);
        }
        assertTrue(listeners() <= before);
    }

    /**
     * Adds up the invocation lists of every NEvent-typed field declared on Cache, read from the
     * shared cache; setAccessible opens fields that are not public.
     */
    private static int listeners() throws Exception {
        int count = 0;
        for (java.lang.reflect.Field field : Cache.class.getDeclaredFields()) {
            if (field.getType() == NEvent.class) {
                field.setAccessible(true);
                count += ((NEvent) field.get(cache)).getInvocationList().size();
            }
        }
        return count;
    }

    @Test
    void aStoppingCacheTellsTheClientsThatAskedAndCloses() throws Exception {
        // A separate cache is built from a property string and added under the id stopping, so
        // disposing it leaves the events cache running.
        Cache stopping = Quavora.NCache.Caching.CacheFactory.CreateFromPropertyString(Service.local("stopping"), null, null);
        CacheProvider.getProvider().AddCache("stopping", stopping);
        try (TestClient client = new TestClient(port)) {
            client.connect("stopping", "stopping-listener");
            client.register(NotificationsType.RegCacheStoppedNotif);

            // Disposing is expected to send a cache-stopped event to the client that registered
            // for it, and a later connect must fail with "Cache is not running".
            stopping.dispose();

            ResponseProtocol.Response stopped = client.next();
            assertEquals("stopping", stopped.getCacheStoppedEvent().getCacheId());
            try (TestClient late = new TestClient(port)) {
                assertEquals("Cache is not running", late.connect("stopping", "late").getException().getMessage());
            }
        }
    }
}
