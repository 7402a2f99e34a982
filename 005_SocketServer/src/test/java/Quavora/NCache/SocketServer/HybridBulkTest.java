/*
 * Checks the server's hybrid bulk command against a local cache named "target" that runs in this
 * same process. One service is started for the whole class, and each test sends bridge operations
 * through a TestClient. The test then reads the cache object directly to see what the operations
 * did. The first test covers failed operations, key dependencies, clear and the active/passive
 * switch. The second checks that notifications registered by one connection reach another
 * connection. The third needs a reachable PostgreSQL database and checks that a database
 * dependency removes its item.
 */
package Quavora.NCache.SocketServer;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Caching.CallbackInfo;
import Quavora.NCache.Caching.UserBinaryObject;
import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.AutoExpiration.KeyDependency;
import Quavora.NCache.Caching.AutoExpiration.OleDbCacheDependency;
import Quavora.NCache.Common.DataStructures.BridgeOpCodes;
import Quavora.NCache.Common.DataStructures.BridgeOperation;

import com.quavora.ncache.common.protobuf.BridgeMakeTargetCacheActivePassiveCommandProtocol;
import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;
import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;

import java.util.HashMap;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HybridBulkTest {

    /**
     * Port the service actually listens on; the config asks for port 0, and Service.start returns
     * the port that was bound.
     */
    private static int port;
    /**
     * The same cache the socket commands write to, read directly in process so the checks bypass
     * the client.
     */
    private static Cache target;

    @BeforeAll
    static void start() throws Exception {
        // Installs into a fresh temporary home, then registers cache "target" as a local cache
        // whose clean interval is 1.
        port = Service.start(Service.install(Service.ENTERPRISE), "cache.target=" + Service.local("target"));
        target = CacheProvider.getProvider().GetCacheInstanceIgnoreReplica("target", null, null);
    }

    /**
     * Turns a stored UserBinaryObject back into text using the platform charset, for example the
     * bytes of "10" give "10"; a value of any other type fails the cast.
     */
    private static String text(Object value) {
        return new String(((UserBinaryObject) value).GetFullObject());
    }

    @Test
    void appliesTheOperationsOfABridgeAndReturnsTheFailedOnes() throws Exception {
        try (TestClient bridge = new TestClient(port)) {
            // INITIALIZE must come before any other command, because it binds the connection to
            // cache "target" under client id "bridge-1".
            bridge.connect("target", "bridge-1");
            // Kept in a variable only for readability; an Add with a null entry is expected to
            // fail.
            BridgeOperation broken = Bulk.op(BridgeOpCodes.Add, "broken", null);
            // Eight operations in one command. "a", "b" and "c" are added, "broken" fails, and the
            // second Add of "a" fails because the key exists. "a" is then updated to "10", "b" is
            // removed, and AddHint makes "c" depend on key "a".
            ResponseProtocol.Response response = bridge.call(Bulk.command(
                    Bulk.op(BridgeOpCodes.Add, "a", Bulk.entry("1")),
                    Bulk.op(BridgeOpCodes.Add, "b", Bulk.entry("2")),
                    Bulk.op(BridgeOpCodes.Add, "c", Bulk.entry("3")),
                    broken,
                    Bulk.op(BridgeOpCodes.Add, "a", Bulk.entry("again")),
                    Bulk.op(BridgeOpCodes.Update, "a", Bulk.entry("10")),
                    Bulk.op(BridgeOpCodes.Remove, "b", null),
                    Bulk.op(BridgeOpCodes.AddHint, "c", new KeyDependency("a"))));

            assertEquals(ResponseProtocol.Response.Type.HYBRID_BULK, response.getResponseType());
            // The result is a HashMap keyed by the failed BridgeOperation objects, deserialized
            // from the binary result with CompactBinaryFormatter.
            HashMap failed = (HashMap) CompactBinaryFormatter.fromByteBuffer(response.getHybridBulkResponse().getBinaryResult().toByteArray(), "");
            assertEquals(2, failed.size());
            // The failed operations are compared by key as a set: the null Add on "broken" and the
            // duplicate Add on "a".
            assertEquals(java.util.Set.of("broken", "a"), ((java.util.Set<BridgeOperation>) failed.keySet()).stream().map(BridgeOperation::getKey).collect(java.util.stream.Collectors.toSet()));
            // The rejected second Add leaves "a" alone, so the later Update's "10" is what is
            // stored.
            assertEquals("10", text(target.Get("a")));
            assertNull(target.Get("b"));

            bridge.call(Bulk.command(Bulk.op(BridgeOpCodes.Update, "a", Bulk.entry("11"))));
            // Changing "a" triggers the KeyDependency that AddHint put on "c"; the removal is
            // checked by polling because it need not happen before the call returns.
            assertTrue(waitUntilGone(target, "c"), "c depends on a, which changed");

            // Clear carries neither a key nor a value and must leave the cache empty.
            bridge.call(Bulk.command(Bulk.op(BridgeOpCodes.Clear, null, null)));
            assertEquals(0, target.getCount());

            // This is a separate command outside the bulk command; setMakeCacheActive(false) must
            // flip the in-process cache to passive.
            ResponseProtocol.Response passive = bridge.call(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.BRIDGE_MAKE_TARGET_CACHE_ACTIVE_PASSIVE)
                    .setBridgeMakeTargetCacheActivePassiveCommand(BridgeMakeTargetCacheActivePassiveCommandProtocol.BridgeMakeTargetCacheActivePassiveCommand.newBuilder().setMakeCacheActive(false)));
            assertEquals(ResponseProtocol.Response.Type.BRIDGE_MAKE_TARGET_CACHE_ACTIVE_PASSIVE, passive.getResponseType());
            assertFalse(target.getIsBridgeActive());
        }
    }

    @Test
    void keyNotificationsRegisteredThroughTheBridgeReachTheirClient() throws Exception {
        // Two connections to the same cache: "bridge" writes and "client" receives the callbacks.
        try (TestClient bridge = new TestClient(port); TestClient client = new TestClient(port)) {
            bridge.connect("target", "bridge-2");
            client.connect("target", "client-1");
            // The client id must match the id "client" connected with, so the server can route the
            // callback; ids 3 and 4 come back in the callback responses.
            CallbackInfo onUpdate = new CallbackInfo("client-1", (short) 3);
            CallbackInfo onRemove = new CallbackInfo("client-1", (short) 4);
            // The notification value is an array with the update callback first and the remove
            // callback second, which is why id 3 arrives on update and id 4 on remove.
            bridge.call(Bulk.command(Bulk.op(BridgeOpCodes.Add, "watched", Bulk.entry("v1")),
                    Bulk.op(BridgeOpCodes.RegisterKeyNotification, "watched", new Object[]{onUpdate, onRemove})));

            bridge.call(Bulk.command(Bulk.op(BridgeOpCodes.Update, "watched", Bulk.entry("v2"))));
            // next() returns null after 5 s, so a notification that never arrives makes the
            // following line throw.
            ResponseProtocol.Response updated = client.next();
            assertEquals(ResponseProtocol.Response.Type.ITEM_UPDATED_CALLBACK, updated.getResponseType());
            assertEquals(3, updated.getItemUpdatedCallback().getCallbackId());

            bridge.call(Bulk.command(Bulk.op(BridgeOpCodes.Remove, "watched", null)));
            ResponseProtocol.Response removed = client.next();
            assertEquals(ResponseProtocol.Response.Type.ITEM_REMOVED_CALLBACK, removed.getResponseType());
            assertEquals(4, removed.getItemRemovedCallback().getCallbackId());
            // The removal callback carries the item's last value, "v2", as its first value buffer.
            assertEquals("v2", removed.getItemRemovedCallback().getValue(0).toStringUtf8());
        }
    }

    @Test
    void aDatabaseDependencySentByAClientRemovesItsItemWhenItsRowChanges() throws Exception {
        // Defaults to a local PostgreSQL URL unless the jvc.test.db property overrides it; that
        // database needs a jvc_db_sync table with cache_key and modified columns.
        String url = System.getProperty("jvc.test.db", "jdbc:postgresql://127.0.0.1:5432/jvcache?user=jvcache&password=jvcache");
        try (TestClient client = new TestClient(port); java.sql.Connection db = java.sql.DriverManager.getConnection(url)) {
            client.connect("target", "db-client");
            // Sent by an ordinary client rather than a bridge; the dependency watches the row
            // whose cache_key is "service:product" in the database at the same URL.
            client.call(Bulk.command(Bulk.op(BridgeOpCodes.Add, "product", new CacheEntry(new UserBinaryObject("p".getBytes()), new OleDbCacheDependency(url, "service:product"), null))));
            Thread.sleep(1500);
            // The item has to exist before the row changes; otherwise the later removal check
            // would pass without the dependency doing anything.
            assertNotNull(target.Get("product"));

            try (java.sql.PreparedStatement update = db.prepareStatement("UPDATE jvc_db_sync SET modified = 1 WHERE cache_key = ?")) {
                update.setString(1, "service:product");
                // Exactly one row must match, so the table must already hold a row for
                // "service:product".
                assertEquals(1, update.executeUpdate());
            }
            assertTrue(waitUntilGone(target, "product"));
        }
    }

    /**
     * Polls up to 50 times at 100 ms, so about 5 s. The final check decides the result, so an item
     * that disappears during the last sleep still counts as gone.
     */
    private static boolean waitUntilGone(Cache cache, String key) throws InterruptedException {
        for (int i = 0; i < 50 && cache.Get(key) != null; i++) {
            Thread.sleep(100);
        }
        return cache.Get(key) == null;
    }
}
