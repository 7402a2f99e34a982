package Quavora.NCache.Caching.Topologies.Clustered;

import Quavora.NCache.Common.DataStructures.BridgeOperation;
import Quavora.NCache.Common.DataStructures.IOptimizedQueueOperation;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A queue that keeps one operation per key, oldest key first: a later operation on a key that is
 * still queued replaces the earlier one in its place.
 */
public class OptimizedQueue {

    private final LinkedHashMap<Object, BridgeOperation> _queue = new LinkedHashMap<>();

    public synchronized void Enqueue(Object key, BridgeOperation operation) {
        _queue.put(key, operation);
    }

    /**
     * The oldest operation, taken out of the queue; null when the queue is empty.
     */
    public synchronized IOptimizedQueueOperation Dequeue() {
        Iterator<BridgeOperation> operations = _queue.values().iterator();
        if (!operations.hasNext()) {
            return null;
        }
        BridgeOperation operation = operations.next();
        operations.remove();
        return operation;
    }

    public synchronized int getCount() {
        return _queue.size();
    }

    public synchronized void Clear() {
        _queue.clear();
    }
}
