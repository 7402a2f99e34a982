/*
 * The test plays the source cache of a bridge. source opens a TestClient to the bridge service and
 * sends BRIDGE_INIT, and queue then sends operations in BRIDGE_HYBRID_BULK commands. Target caches
 * run either in this JVM, where Service.start makes t1 readable directly through CacheProvider, or
 * in spawned processes that keys reads back with GET_NEXT_CHUNK. startBridge registers and starts
 * bridge b1 over the management port before source connects, because source asserts that the init
 * response starts replication. Targets apply operations asynchronously, so results are polled with
 * await, and each test destroys the processes it spawned in finally.
 */
package Quavora.NCache.SocketServer;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Caching.UserBinaryObject;
import Quavora.NCache.Common.DataStructures.BridgeOpCodes;
import Quavora.NCache.Common.DataStructures.BridgeOperation;
import Quavora.NCache.Management.BridgeManagement.BridgeServer;
import Quavora.NCache.ServiceControl.NBridgeService;

import com.quavora.jvcache.runtime.util.TimeSpan;
import com.quavora.ncache.common.protobuf.BridgeHybridBulkCommandProtocol;
import com.quavora.ncache.common.protobuf.BridgeInitCommandProtocol;
import com.quavora.ncache.common.protobuf.BridgeSignalEndOfStateTransferCommandProtocol;
import com.quavora.ncache.common.protobuf.BridgeSyncTimeProtocol;
import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.EnumerationPointerProtocol;
import com.quavora.ncache.common.protobuf.GetNextChunkCommandProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol.Response;
import com.quavora.ncache.common.protobuf.ResponseProtocol.Response.Type;
import com.quavora.ncache.common.protobuf.SetTransferableKeyListCommandProtocol;
import com.quavora.ncache.serialization.standard.CompactBinaryFormatter;
import com.google.protobuf.ByteString;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.jupiter.api.Test;

/**
 * A bridge service and target cache services as README starts them; the test is the source cache.
 */
class BridgeReplicationTest {

    /**
     * Polls up to 100 times, 100 ms apart, which is about ten seconds; the final check after the
     * loop makes the assertion report the last state, and a condition that is already true causes
     * no sleep.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Each target gets its own home, management port and cache.<id> entry; port is the client port
     * that the bridge's target configuration points at.
     */
    static Process spawnCacheService(int port, String cacheId) throws Exception {
        int management = Service.freePort();
        Path home = BridgeManagementTest.home("jvc-server.properties", "ip=127.0.0.1\nport=" + port + "\nmanagement-port=" + management
                + "\ncache." + cacheId + "=" + Service.local(cacheId) + "\n");
        return Service.spawn(SocketServer.class, home, "127.0.0.1", management);
    }

    /**
     * Sends request id 1 and derives the client and unique ids from srcId, so connecting again
     * with the same srcId presents the same source to the bridge.
     */
    static TestClient source(int port, String bridgeId, String srcId) throws Exception {
        TestClient source = new TestClient(port);
        source.send(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.BRIDGE_INIT).setBridgeInitCommand(
                BridgeInitCommandProtocol.BridgeInitCommand.newBuilder().setRequestId(1).setBridgeId(bridgeId).setClientId(srcId + "-client")
                        .setCacheId(srcId).setSrcUniqueId(srcId)));
        assertTrue(source.next(Type.BRIDGE_INIT).getBridgeInitResponse().getStartReplication());
        return source;
    }

    /**
     * All operations are serialized together as one array and sent as a single bulk entry; the
     * awaited reply only acknowledges the bulk and does not mean the targets have applied it.
     */
    static void queue(TestClient source, BridgeOperation... operations) throws Exception {
        source.send(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.BRIDGE_HYBRID_BULK).setBridgeHybridBulkCommand(
                BridgeHybridBulkCommandProtocol.BridgeHybridBulkCommand.newBuilder().addOperation(ByteString.copyFrom(CompactBinaryFormatter.toByteBuffer(operations, "")))));
        assertNotNull(source.next(Type.BRIDGE_HYBRID_BULK));
    }

    /**
     * Each call opens a new connection with a client id based on nanoTime, so repeated polls never
     * reuse an id; only the keys of that single chunk response are returned.
     */
    static List<String> keys(int port, String cacheId) throws Exception {
        try (TestClient client = new TestClient(port)) {
            client.connect(cacheId, "reader-" + System.nanoTime());
            return client.call(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.GET_NEXT_CHUNK).setIntendedRecipient("reader")
                    .setGetNextChunkCommand(GetNextChunkCommandProtocol.GetNextChunkCommand.newBuilder()
                            .setEnumerationPointer(EnumerationPointerProtocol.EnumerationPointer.newBuilder().setId("e").setChunkId(-1))))
                    .getGetNextChunkResponse().getKeysList();
        }
    }

    @Test
    void replicatesASourcesOperationsToBothTargets() throws Exception {
        int p1 = Service.freePort();
        // t1 runs inside this JVM, so its Cache object can be read directly, while t2 runs in
        // another process and is read over the wire.
        Service.start(Service.install(Service.ENTERPRISE), "port=" + p1, "cache.t1=" + Service.local("t1"));
        Cache t1 = CacheProvider.getProvider().GetCache("t1");
        int p2 = Service.freePort();
        Process target2 = spawnCacheService(p2, "t2");
        int bridgePort = Service.freePort();
        int management = Service.freePort();
        Process bridgeService = Service.spawn(BridgeService.class, BridgeManagementTest.home("jvc-bridge.properties",
                "ip=127.0.0.1\nport=" + bridgePort + "\nmanagement-port=" + management + "\n"), "127.0.0.1", management);
        // Ports p1 and p2 become targets t1 and t2 in that order, matching the cache ids each
        // service was started with.
        try (TestClient source = source(bridgePort, startBridge(management, 1000, p1, p2), "src-1")) {
            queue(source, Bulk.op(BridgeOpCodes.Add, "k1", Bulk.entry("1")), Bulk.op(BridgeOpCodes.Add, "k2", Bulk.entry("2")));
            // After the first queued bulk, the source is expected to receive a
            // START_STATE_TRANSFER_EVENT.
            assertNotNull(source.next(Type.START_STATE_TRANSFER_EVENT));
            // k1 is read only after k2 shows up, since both arrived in the same bulk.
            await(() -> t1.Get("k2") != null);
            assertEquals("1", new String(((UserBinaryObject) t1.Get("k1")).GetFullObject()));
            // keys can throw while the t2 process is still starting, which counts as not yet
            // replicated.
            await(() -> {
                try {
                    return keys(p2, "t2").containsAll(List.of("k1", "k2"));
                } catch (Exception e) {
                    return false;
                }
            });

            source.send(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.BRIDGE_SYNC_TIME)
                    .setBridgeSyncTimeCommand(BridgeSyncTimeProtocol.BridgeSyncTimeCommand.newBuilder()));
            // The sync-time reply holds a compact-serialized Double, compared with the local clock
            // within 5000 ms.
            double bridgeTime = (Double) CompactBinaryFormatter.fromByteBuffer(source.next(Type.BRIDGE_SYNC_TIME).getBridgeSyncTimeResponse().getSerializedInfo().toByteArray(), "");
            assertEquals(System.currentTimeMillis(), bridgeTime, 5000);

            // A key list that does not deserialize must produce an EXCEPTION response, and the
            // same connection must still accept the next command.
            source.send(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.BRIDGE_SET_TRANSFERABLE_KEY_LIST).setBridgeSetTransferableKeyListCommand(
                    SetTransferableKeyListCommandProtocol.SetTransferableKeyListCommand.newBuilder().addKeyList(ByteString.copyFromUtf8("not a key list"))));
            assertNotNull(source.next(Type.EXCEPTION), "an unreadable key list fails");
            ArrayList<String> transferable = new ArrayList<>(List.of("k3"));
            source.send(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.BRIDGE_SET_TRANSFERABLE_KEY_LIST).setBridgeSetTransferableKeyListCommand(
                    SetTransferableKeyListCommandProtocol.SetTransferableKeyListCommand.newBuilder().addKeyList(ByteString.copyFrom(CompactBinaryFormatter.toByteBuffer(transferable, "")))));
            assertNotNull(source.next(Type.BRIDGE_SET_TRANSFERABLE_KEY_LIST));
            // k3 was first declared transferable and is then sent flagged as a state-transfer
            // operation.
            BridgeOperation transferred = Bulk.op(BridgeOpCodes.Update, "k3", Bulk.entry("3"));
            transferred.setIsStateTransferOperation(true);
            queue(source, transferred);
            await(() -> t1.Get("k3") != null);
            // t1 stays passive until the source signals the end of state transfer, and then
            // becomes active.
            assertFalse(t1.getIsBridgeActive(), "passive while the state transfer runs");
            source.send(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.BRIDGE_SIGNAL_END_OF_STATE_TRANSFER)
                    .setBridgeSignlEndOfStateTransferCommand(BridgeSignalEndOfStateTransferCommandProtocol.BridgeSignalEndOfStateTransferCommand.newBuilder()));
            assertNotNull(source.next(Type.BRIDGE_SIGNAL_END_OF_STATE_TRANSFER));
            await(t1::getIsBridgeActive);

            // The clear operation uses this key string as it stands; the source is expected to get
            // an enqueued event and t1 to become empty.
            queue(source, Bulk.op(BridgeOpCodes.Clear, "$!Clear@NCache-1", null));
            assertNotNull(source.next(Type.BRIDGE_ON_CLEAR_OPERATION_ENQUEUED_EVENT));
            await(() -> t1.getCount() == 0);

            // Stopping b1 over the management port is expected to notify the connected source with
            // BRIDGE_STOPPED_EVENT.
            new NBridgeService("127.0.0.1", management, true).GetBridgeServer(new TimeSpan(0, 5)).StopBridge("b1");
            assertNotNull(source.next(Type.BRIDGE_STOPPED_EVENT));
        } finally {
            bridgeService.destroy();
            target2.destroy();
        }
    }

    /**
     * Always uses the id b1, so each test needs its own bridge service process; the bridge is
     * registered, then started, and its id is returned for source.
     */
    static String startBridge(int management, int queueSize, int... targetPorts) throws Exception {
        BridgeServer server = new NBridgeService("127.0.0.1", management, true).GetBridgeServer(new TimeSpan(0, 5));
        server.RegisterBridge(BridgeManagementTest.bridge("b1", queueSize, targetPorts), false, false);
        server.StartBridge("b1", null, null);
        return "b1";
    }

    @Test
    void aSourceThatConnectsAgainHearsEachBridgeEventOnce() throws Exception {
        int bridgePort = Service.freePort();
        int management = Service.freePort();
        Process bridgeService = Service.spawn(BridgeService.class, BridgeManagementTest.home("jvc-bridge.properties",
                "ip=127.0.0.1\nport=" + bridgePort + "\nmanagement-port=" + management + "\n"), "127.0.0.1", management);
        try {
            // The first connection is closed right after init, and the sleep gives the service
            // time to notice the close before the same source connects again.
            source(bridgePort, startBridge(management, 1000), "src-3").close();
            Thread.sleep(500);
            try (TestClient source = source(bridgePort, "b1", "src-3")) {
                queue(source, Bulk.op(BridgeOpCodes.Clear, "$!Clear@NCache-1", null));
                assertNotNull(source.next(Type.BRIDGE_ON_CLEAR_OPERATION_ENQUEUED_EVENT));
                // The test expects next to yield null when nothing more arrives; a second event
                // would mean the closed connection's listener was still attached.
                assertNull(source.next(Type.BRIDGE_ON_CLEAR_OPERATION_ENQUEUED_EVENT), "the closed connection left no listener");
            }
        } finally {
            bridgeService.destroy();
        }
    }

    @Test
    void aFullQueueStopsTheSourceUntilATargetConnects() throws Exception {
        int targetPort = Service.freePort();
        int bridgePort = Service.freePort();
        int management = Service.freePort();
        Process bridgeService = Service.spawn(BridgeService.class, BridgeManagementTest.home("jvc-bridge.properties",
                "ip=127.0.0.1\nport=" + bridgePort + "\nmanagement-port=" + management + "\n"), "127.0.0.1", management);
        Process target = null;
        // Nothing listens on targetPort yet, and the queue holds only 3, so five one-operation
        // bulks are expected to raise QUEUE_FULL_EVENT.
        try (TestClient source = source(bridgePort, startBridge(management, 3, targetPort), "src-2")) {
            for (int i = 0; i < 5; i++) {
                queue(source, Bulk.op(BridgeOpCodes.Add, "q" + i, Bulk.entry("v")));
            }
            assertNotNull(source.next(Type.QUEUE_FULL_EVENT));

            // Starting a cache service on the port the bridge was configured with is expected to
            // produce BRIDGE_FUNCTIONAL_EVENT, after which new operations reach the target again.
            target = spawnCacheService(targetPort, "t1");
            assertNotNull(source.next(Type.BRIDGE_FUNCTIONAL_EVENT));
            queue(source, Bulk.op(BridgeOpCodes.Add, "after", Bulk.entry("v")));
            await(() -> {
                try {
                    return keys(targetPort, "t1").contains("after");
                } catch (Exception e) {
                    return false;
                }
            });
        } finally {
            bridgeService.destroy();
            // target stays null if the test fails before spawning it, so only a started process is
            // destroyed.
            if (target != null) {
                target.destroy();
            }
        }
    }
}
