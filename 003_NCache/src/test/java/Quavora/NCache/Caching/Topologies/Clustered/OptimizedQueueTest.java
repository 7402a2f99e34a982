/*
 * Tests that OptimizedQueue keeps one operation per key: an Enqueue for a key already queued
 * replaces that operation in its place, and Dequeue returns null once the queue is empty.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Common.DataStructures.BridgeOpCodes;
import Quavora.NCache.Common.DataStructures.BridgeOperation;
import Quavora.NCache.Common.Stats.HPTime;

import org.junit.jupiter.api.Test;

class OptimizedQueueTest {

    @Test
    void aLaterOperationOnAQueuedKeyReplacesTheEarlierInItsPlace() {
        OptimizedQueue queue = new OptimizedQueue();
        BridgeOperation addA = new BridgeOperation(BridgeOpCodes.Add, "a", new HPTime());
        BridgeOperation addB = new BridgeOperation(BridgeOpCodes.Add, "b", new HPTime());
        BridgeOperation removeA = new BridgeOperation(BridgeOpCodes.Remove, "a", new HPTime());

        queue.Enqueue("a", addA);
        queue.Enqueue("b", addB);
        // "a" is already queued, so the count stays 2 and removeA takes the first place that addA
        // held.
        queue.Enqueue("a", removeA);

        assertEquals(2, queue.getCount());
        assertSame(removeA, queue.Dequeue());
        assertSame(addB, queue.Dequeue());
        // After both operations are taken the queue is empty.
        assertNull(queue.Dequeue());
    }
}
