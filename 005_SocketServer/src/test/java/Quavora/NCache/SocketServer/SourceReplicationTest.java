/*
 * Runs real bridge replication across three parts. The source cache "src" lives in this JVM, while
 * the bridge service and the target cache service "t1" each run in their own process on free
 * ports. Items are written to the source with put, and awaitKeys polls the target's key list until
 * the expected keys are present and the others absent. The tests cover items put before the bridge
 * ran, a bridge restart, and a bridge started after the source. They also cover a source that
 * restarts and a target that only appears after the source has written more than the bridge's
 * queue holds.
 */
package Quavora.NCache.SocketServer;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Caching.CacheFactory;
import Quavora.NCache.Caching.LockAccessType;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Caching.OperationContextOperationType;
import Quavora.NCache.Caching.UserBinaryObject;
import Quavora.NCache.Management.BridgeManagement.BridgeServer;
import Quavora.NCache.ServiceControl.NBridgeService;

import com.quavora.jvcache.runtime.util.TimeSpan;

import java.nio.file.Path;
import java.util.List;
import org.junit.jupiter.api.Test;

/**
 * A source cache with a bridge group, a bridge service and a target cache service, as README
 * starts them.
 */
class SourceReplicationTest {

    /**
     * One context shared by every direct Insert, Remove and Clear, marking each as a cache
     * operation.
     */
    private static final OperationContext CONTEXT = new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.CacheOperation);

    private static void put(Cache cache, String key) throws Exception {
        // Stores the key's own bytes as the value; only the key matters, because awaitKeys checks
        // keys only.
        cache.Insert(key, new UserBinaryObject(key.getBytes()), null, null, null, null, null, null, null, null, 0, LockAccessType.PRESERVE_VERSION, null, null, CONTEXT);
    }

    /** A source cache with a bridge group for bridge b1 at the port, as README writes it. */
    private static Cache source(int bridgePort) throws Exception {
        return CacheFactory.CreateFromPropertyString("cache(name='src';class='src';)cache-classes(src=partitioned-replicas-server("
                + "bridge(id='b1';servers='127.0.0.1';port='" + bridgePort + "';)))", null, null);
    }

    /** The bridge service at the ports, as README starts it. */
    private static Process bridgeService(int bridgePort, int management) throws Exception {
        // Writes jvc-bridge.properties into a new home, then returns only once the management port
        // accepts a connection.
        return Service.spawn(BridgeService.class, BridgeManagementTest.home("jvc-bridge.properties",
                "ip=127.0.0.1\nport=" + bridgePort + "\nmanagement-port=" + management + "\n"), "127.0.0.1", management);
    }

    /**
     * Treats any exception, such as a target that is still starting, as "not yet", so the waiting
     * continues instead of failing.
     */
    private static void awaitKeys(int port, List<String> present, List<String> absent) throws InterruptedException {
        BridgeReplicationTest.await(() -> {
            try {
                List<String> keys = BridgeReplicationTest.keys(port, "t1");
                return keys.containsAll(present) && absent.stream().noneMatch(keys::contains);
            } catch (Exception e) {
                return false;
            }
        });
    }

    @Test
    void aSourceCacheReplicatesThroughTheBridgeAndReconnects() throws Exception {
        Service.install(Service.ENTERPRISE);
        // Target cache service "t1" on a free port.
        int targetPort = Service.freePort();
        Process target = BridgeReplicationTest.spawnCacheService(targetPort, "t1");
        int bridgePort = Service.freePort();
        int management = Service.freePort();
        // The home is made before the first spawn, so the restarted bridge later uses the same
        // home and ports.
        Path bridgeHome = BridgeManagementTest.home("jvc-bridge.properties", "ip=127.0.0.1\nport=" + bridgePort + "\nmanagement-port=" + management + "\n");
        Cache source = source(bridgePort);
        Process bridge = null;
        try {
            // Two items exist before any bridge runs, and they must still reach the target once
            // the bridge starts.
            put(source, "before-1");
            put(source, "before-2");
            bridge = Service.spawn(BridgeService.class, bridgeHome, "127.0.0.1", management);
            BridgeReplicationTest.startBridge(management, 1000, targetPort);
            awaitKeys(targetPort, List.of("before-1", "before-2"), List.of());

            put(source, "added");
            // Re-putting "before-1" is an update; removing "before-2" on the source must remove it
            // on the target too.
            put(source, "before-1");
            source.Remove("before-2", CONTEXT);
            awaitKeys(targetPort, List.of("added", "before-1"), List.of("before-2"));

            // Waiting for the process to exit frees the management port before the bridge is
            // spawned again on it.
            bridge.destroy();
            bridge.waitFor();
            bridge = Service.spawn(BridgeService.class, bridgeHome, "127.0.0.1", management);
            Thread.sleep(8000);
            // This put has to reach the target, which shows that the source joined the restarted
            // bridge.
            put(source, "after-restart");
            awaitKeys(targetPort, List.of("after-restart"), List.of());

            // Clear on the source must empty the target of every key it had received.
            source.Clear(CONTEXT);
            awaitKeys(targetPort, List.of(), List.of("added", "before-1", "after-restart"));
        } finally {
            source.dispose();
            if (bridge != null) {
                bridge.destroy();
            }
            target.destroy();
        }
    }

    @Test
    void aSourceStartedBeforeItsBridgeJoinsItOnceItRuns() throws Exception {
        Service.install(Service.ENTERPRISE);
        int targetPort = Service.freePort();
        Process target = BridgeReplicationTest.spawnCacheService(targetPort, "t1");
        int bridgePort = Service.freePort();
        int management = Service.freePort();
        // The bridge is registered through its management port but not started, and the source is
        // created afterwards.
        Process bridge = bridgeService(bridgePort, management);
        BridgeServer server = new NBridgeService("127.0.0.1", management, true).GetBridgeServer(new TimeSpan(0, 5));
        server.RegisterBridge(BridgeManagementTest.bridge("b1", 1000, targetPort), false, false);
        Cache source = source(bridgePort);
        try {
            // The source runs for 2 s while the bridge is stopped; "late", put after StartBridge,
            // must still arrive.
            Thread.sleep(2000);
            server.StartBridge("b1", null, null);
            put(source, "late");
            awaitKeys(targetPort, List.of("late"), List.of());
        } finally {
            source.dispose();
            bridge.destroy();
            target.destroy();
        }
    }

    @Test
    void aSourceStartedAgainWhileTheBridgeWaitsForItsLastRunReplicates() throws Exception {
        Service.install(Service.ENTERPRISE);
        int targetPort = Service.freePort();
        Process target = BridgeReplicationTest.spawnCacheService(targetPort, "t1");
        int bridgePort = Service.freePort();
        int management = Service.freePort();
        Process bridge = bridgeService(bridgePort, management);
        // Here the bridge runs before the source exists, the reverse of the previous test.
        BridgeReplicationTest.startBridge(management, 1000, targetPort);
        Cache source = source(bridgePort);
        try {
            put(source, "k1");
            awaitKeys(targetPort, List.of("k1"), List.of());
            // Disposing the source ends its first run, and the next call to source() starts a new
            // one under the same name.
            source.dispose();
            // the new run joins while the bridge still waits 5 s for the last one to reconnect
            source = source(bridgePort);
            // Waits 7 s, longer than the 5 s named above, before putting "k4".
            Thread.sleep(7000);
            put(source, "k4");
            awaitKeys(targetPort, List.of("k4"), List.of());
        } finally {
            source.dispose();
            bridge.destroy();
            target.destroy();
        }
    }

    @Test
    void afterAFullQueueTheSourceSendsItsItemsAgain() throws Exception {
        // seven operations on four items: more than the bridge's queue holds while its target is away
        Service.install(Service.ENTERPRISE);
        int targetPort = Service.freePort();
        int bridgePort = Service.freePort();
        int management = Service.freePort();
        Process bridge = bridgeService(bridgePort, management);
        // Passes 5 where the other tests pass 1000, and no target exists yet.
        BridgeReplicationTest.startBridge(management, 5, targetPort);
        Cache source = source(bridgePort);
        Process target = null;
        try {
            // Gives the source time to join the bridge before writing.
            Thread.sleep(4000);
            // Seven puts on four keys: k0 to k2 twice and k3 once.
            for (String key : List.of("k0", "k1", "k2", "k3", "k0", "k1", "k2")) {
                put(source, key);
            }
            Thread.sleep(5000);
            // The target appears only after all the puts; all four keys must arrive on it.
            target = BridgeReplicationTest.spawnCacheService(targetPort, "t1");
            awaitKeys(targetPort, List.of("k0", "k1", "k2", "k3"), List.of());
        } finally {
            source.dispose();
            bridge.destroy();
            // target stays null if the failure came before it was spawned.
            if (target != null) {
                target.destroy();
            }
        }
    }
}
