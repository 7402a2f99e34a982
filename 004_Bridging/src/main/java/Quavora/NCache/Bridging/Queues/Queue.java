package Quavora.NCache.Bridging.Queues;

import Quavora.NCache.Bridging.Bridge;
import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Caching.LockAccessType;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Caching.OperationContextOperationType;
import Quavora.NCache.Common.DataStructures.BridgeOperation;
import Quavora.NCache.Common.IDisposable;
import Quavora.NCache.Common.Logger.ILogger;

import com.quavora.jvcache.runtime.exceptions.OperationFailedException;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import tangible.RefObject;

/**
 * The bridge's queue. Each operation waits in the bridge's cache, under a version, until every
 * replicator it was queued for has sent it; a replicator fetches it by key and version. The
 * cache's size bounds the queue: when the cache is full, Enqueue answers NotEnoughSpace.
 */
public abstract class Queue implements IDisposable {

    /** An operation in the bridge's cache and the replicators that still have to send it. */
    static class QueueEntry implements Serializable {

        final BridgeOperation operation;
        final long version;
        final String srcCacheUniqueID;
        final HashSet<Integer> replicators;

        QueueEntry(BridgeOperation operation, long version, String srcCacheUniqueID, Collection<Integer> replicators) {
            this.operation = operation;
            this.version = version;
            this.srcCacheUniqueID = srcCacheUniqueID;
            this.replicators = new HashSet<>(replicators);
        }
    }

    private final Cache _cache;
    protected final ILogger _ncacheLog;
    private final boolean _keyedByOperationKey;
    /** Keys of the operations not yet handed to the replicators, in order. */
    private final LinkedList<Object> _pending = new LinkedList<>();
    private long _version;

    protected Queue(Cache cache, Bridge.StateTransferCorresponder corresponder, ILogger ncacheLog, String bridgeId, boolean perfEnabled,
            boolean keyedByOperationKey) {
        _cache = cache;
        _ncacheLog = ncacheLog;
        _keyedByOperationKey = keyedByOperationKey;
    }

    private static OperationContext Context() {
        return new OperationContext(OperationContextFieldName.OperationType, OperationContextOperationType.CacheOperation);
    }

    public synchronized long getCount() {
        return _pending.size();
    }

    public Cache getCacheInstance() {
        return _cache;
    }

    public synchronized EnqueuResult Enqueue(BridgeOperation operation, Collection<Integer> replicatorIds, String srcCacheUniqueID) {
        long version = ++_version;
        Object key = _keyedByOperationKey ? operation.getKey() : (Object) version;
        try {
            _cache.Insert(key, new QueueEntry(operation, version, srcCacheUniqueID, replicatorIds), null, null, null, null, null, null, null, null, 0,
                    LockAccessType.IGNORE_LOCK, null, null, Context());
        } catch (OperationFailedException e) {
            return EnqueuResult.NotEnoughSpace;
        }
        _pending.remove(key);
        _pending.add(key);
        notifyAll();
        return EnqueuResult.Success;
    }

    /**
     * The next operation to hand to the replicators, with its key, version and source.
     */
    public synchronized BridgeOperation Dequeue(RefObject<Object> cacheKey, RefObject<Long> version, RefObject<String> srcCacheUniqueID) {
        while (!_pending.isEmpty()) {
            Object key = _pending.removeFirst();
            QueueEntry entry = (QueueEntry) _cache.Get(key);
            if (entry != null) {
                cacheKey.argvalue = key;
                version.argvalue = entry.version;
                srcCacheUniqueID.argvalue = entry.srcCacheUniqueID;
                return entry.operation;
            }
        }
        return null;
    }

    public synchronized void WaitForItem(int timeout) throws InterruptedException {
        if (_pending.isEmpty()) {
            wait(timeout);
        }
    }

    /**
     * The operation under the key, unless a newer one replaced it.
     */
    public BridgeOperation FetchOperationFromCache(Object cacheKey, long version) {
        QueueEntry entry = (QueueEntry) _cache.Get(cacheKey);
        return entry != null && entry.version == version ? entry.operation : null;
    }

    /**
     * The replicator sent the operation; the last one to do so removes it. True when removed.
     */
    public synchronized boolean RemoveOperationFromCache(Object cacheKey, int replicatorId, long version, boolean isClearOperation) {
        QueueEntry entry = (QueueEntry) _cache.Get(cacheKey);
        if (entry == null || entry.version != version) {
            return false;
        }
        entry.replicators.remove(replicatorId);
        if (!entry.replicators.isEmpty()) {
            return false;
        }
        _cache.Remove(cacheKey, Context());
        return true;
    }

    /**
     * The replicator has nothing more to send of what is queued.
     */
    public synchronized void ClearReplicatorKeys(int replicatorId) {
        for (Iterator it = _cache.getContext().getCacheImpl().GetEnumerator(); it.hasNext(); ) {
            Map.Entry item = (Map.Entry) it.next();
            RemoveOperationFromCache(item.getKey(), replicatorId, ((QueueEntry) ((Quavora.NCache.Caching.CacheEntry) item.getValue()).getValue()).version, false);
        }
    }

    public synchronized void Clear() {
        _pending.clear();
        _cache.Clear(Context());
    }

    /**
     * A message of the other bridge node. The other node's queue is this node's cache, which the
     * cluster keeps in step; the queue has nothing more to do.
     */
    public void HandleBridgeOperation(InterBridgeOpCodes opcode, Object data) {
    }

    /**
     * A passive node takes the active node's queue; its cache already holds it.
     */
    public void StartStateTransferWithPeerNode() {
    }

    public void UnregisterNotifications() {
    }

    @Override
    public synchronized void dispose() {
        _pending.clear();
        notifyAll();
    }
}
