// Stand-in for the partition-of-replicas cluster: a single node that owns every bucket and has
// no replica, so nothing is queued for a replica.
package Quavora.NCache.Caching.Topologies.Clustered;

import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.OpCode;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.Topologies.ICacheEventsListener;
import Quavora.NCache.Caching.Topologies.IClusterEventsListener;
import Quavora.NCache.Common.Net.Address;

import com.quavora.jvcache.runtime.exceptions.OperationFailedException;

import java.util.LinkedHashMap;
import java.util.Map;

public class PartitionOfReplicasServerCache extends ClusterCacheBase {

    /** Keeps the operations for the replica, the latest per key; a clear replaces them all. */
    public static class AsyncItemReplicator {

        private final LinkedHashMap<Object, ReplicationOperation> _queue = new LinkedHashMap<>();

        public synchronized void EnqueueOperation(Object key, ReplicationOperation operation) {
            _queue.remove(key);
            _queue.put(key, operation);
        }

        public synchronized void EnqueueClear(ReplicationOperation operation) {
            _queue.clear();
            _queue.put(null, operation);
        }

        public synchronized Map<Object, ReplicationOperation> getQueue() {
            return new LinkedHashMap<>(_queue);
        }
    }

    /** Every bucket belongs to this node. */
    public static class DistributionManager {

        public int GetBucketId(String key) {
            return Math.floorMod(key.hashCode(), 1000);
        }

        public boolean VerifyPermanentOwnership(int bucketId, Address address) {
            return true;
        }
    }

    public class SubCluster {

        public boolean getIsCoordinator() {
            return getCluster().getIsCoordinator();
        }
    }

    protected Address otherReplica;
    protected AsyncItemReplicator asyncReplicator = new AsyncItemReplicator();
    protected DistributionManager _distributionMgr = new DistributionManager();
    private final SubCluster _subCluster = new SubCluster();

    public PartitionOfReplicasServerCache(Map cacheClasses, Map properties, ICacheEventsListener listener, CacheRuntimeContext context,
            IClusterEventsListener clusterListener, String userId, String password, boolean isStartingAsMirror) {
        super(context.getCacheRoot().getName(), listener, context);
    }

    public SubCluster getCurrentSubCluster() {
        return _subCluster;
    }

    public boolean getRequiresReplication() {
        return otherReplica != null;
    }

    protected void DequeueWriteBehindTask(OpCode opcode, String taskId, String providerName, OperationContext operationContext) throws OperationFailedException {
    }

    public void EnqueueForReplication(Object key, int opCode, Object data, int size, Object[] userPayLoad, long payLoadSize) {
        asyncReplicator.EnqueueOperation(key, GetReplicationOperation(opCode, data, size, userPayLoad, payLoadSize));
    }

    public void EnqueueForReplication(Object key, int opCode, Object data) {
        EnqueueForReplication(key, opCode, data, 20, null, 0);
    }

    protected ReplicationOperation GetReplicationOperation(int opCode, Object data, int size, Object[] userPayLoad, long payLoadSize) {
        return new ReplicationOperation(new Function(opCode, data, false), size, userPayLoad, payLoadSize);
    }

    protected ReplicationOperation GetClearReplicationOperation(int opCode, Object data) {
        return GetReplicationOperation(opCode, data, 0, null, 0);
    }
}
