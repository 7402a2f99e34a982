/*
 * Tests the asynchronous partitioned-replicas topology: its replication queue keeps one operation
 * per key, the last one, with a context stripped of RaiseCQNotification, and a Clear replaces
 * everything queued. A second test checks that removing an item raises the removal callback stored
 * on it, on another thread.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Caching.Caches;
import Quavora.NCache.Caching.CallbackEntry;
import Quavora.NCache.Caching.CallbackInfo;
import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Common.BitSet;

import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class AsynchronousPartitionOfReplicasCacheTest {

    @Test
    void queuesKeyedOperationsForTheReplicaAndAClearReplacesThem() throws Exception {
        Cache cache = Caches.start("por", "partitioned-replicas-server(replication-strategy='async';clean-interval='1';)");
        try {
            // Reaches the topology object behind the cache, to enqueue directly and read
            // asyncReplicator's queue.
            AsynchronousPartitionOfReplicasCache replicas = (AsynchronousPartitionOfReplicasCache) cache.getContext().getCacheImpl();
            // The caller's context carries RaiseCQNotification, so the test can see whether queued
            // operations keep it.
            OperationContext context = new OperationContext(OperationContextFieldName.RaiseCQNotification, true);

            replicas.EnqueueForReplication("k1", 5, new Object[]{"v1", context});
            replicas.EnqueueForReplication("k2", 5, new Object[]{"v2", context}, 30, null, 0);
            // A second operation on "k1" replaces the first, so two keys stay queued and "k1"
            // holds "v3".
            replicas.EnqueueForReplication("k1", 5, new Object[]{"v3", context});
            Map<Object, ReplicationOperation> queued = replicas.asyncReplicator.getQueue();
            assertEquals(2, queued.size());
            assertEquals("v3", ((Object[]) queued.get("k1").getOperation().getOperand())[0]);
            for (String key : new String[]{"k1", "k2"}) {
                // The queued contexts lack RaiseCQNotification while the caller's context still
                // has it (505), so the queue holds contexts other than the caller's.
                assertFalse(((OperationContext) ((Object[]) queued.get(key).getOperation().getOperand())[1]).Contains(OperationContextFieldName.RaiseCQNotification));
            }
            assertTrue(context.Contains(OperationContextFieldName.RaiseCQNotification));

            // A Clear goes with a null key and replaces every queued operation, leaving one entry
            // keyed by null.
            replicas.EnqueueForReplication(null, ClusterCacheBase.OpCodes.Clear.getValue(), null);
            queued = replicas.asyncReplicator.getQueue();
            assertEquals(1, queued.size());
            assertEquals(ClusterCacheBase.OpCodes.Clear.getValue(), queued.get(null).getOperation().getOpcode());
        } finally {
            cache.dispose();
        }
    }

    @Test
    void removingAnItemRaisesItsRemovalCallbackAsynchronously() throws Exception {
        Cache cache = Caches.start("por2", "partitioned-replicas-server(replication-strategy='async';)");
        try {
            // Room for one raised callback, which is all the test waits for.
            BlockingQueue<Object[]> raised = new ArrayBlockingQueue<>(1);
            cache.addCustomRemoveNotifListner(args -> raised.add(args), null);
            CallbackEntry entry = new CallbackEntry("value", new BitSet());
            CallbackInfo callback = new CallbackInfo("client-1", (short) 4);
            // The callback for "client-1" is stored on the entry itself, which is inserted as the
            // item's value.
            entry.AddItemRemoveCallback(callback);
            Caches.insert(cache, "key", entry, null);

            cache.Remove("key", Caches.context());

            // The callback is raised asynchronously, so the test waits up to 5 seconds for it.
            Object[] args = raised.poll(5, TimeUnit.SECONDS);
            assertNotNull(args);
            assertEquals("key", args[0]);
            // The second argument pairs the item's value with the stored callback info.
            assertArrayEquals(new Object[]{"value", callback}, (Object[]) args[1]);
            assertEquals(ItemRemoveReason.Removed, args[2]);
        } finally {
            cache.dispose();
        }
    }
}
