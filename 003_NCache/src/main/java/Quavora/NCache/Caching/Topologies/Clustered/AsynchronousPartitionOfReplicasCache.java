/*
 * Partition-of-replicas server cache that sends replication to the other replica through an
 * asynchronous replicator queue. Callers hand operations to the two EnqueueForReplication
 * overloads. These rewrite the trailing OperationContext and then call a private helper, which
 * builds a ReplicationOperation and queues it keyed by the item key. Clears go to a separate clear
 * queue. Write-behind completion is broadcast to all servers for Clear and otherwise queued like
 * any other operation. The inherited asyncReplicator, otherReplica and _distributionMgr fields are
 * read throughout as shared state.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.OpCode;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.OperationContextFieldName;
import Quavora.NCache.Caching.Topologies.ICacheEventsListener;
import Quavora.NCache.Caching.Topologies.IClusterEventsListener;

import com.quavora.jvcache.runtime.exceptions.OperationFailedException;

import java.io.IOException;
import java.util.Map;

public class AsynchronousPartitionOfReplicasCache extends PartitionOfReplicasServerCache {

    public AsynchronousPartitionOfReplicasCache(Map cacheClasses, Map properties, ICacheEventsListener listener, CacheRuntimeContext  context, IClusterEventsListener clusterListener, String userId, String password, boolean isStartingAsMirror) {
        super(cacheClasses, properties, listener, context, clusterListener, userId, password, isStartingAsMirror);
    }

    @Override
    protected void DequeueWriteBehindTask(OpCode opcode, String taskId, String providerName, OperationContext operationContext) throws OperationFailedException {
        // With a null taskId nothing is sent or queued.
        if (taskId == null) {
            return;
        }

        Function func = new Function(OpCodes.WBTCompleted.getValue(), new Object[]{taskId, providerName, operationContext}, true);

        // For Clear the completion function is broadcast to the servers through the cluster, and
        // IOException or ClassNotFoundException is wrapped in OperationFailedException.
        if (opcode == OpCode.Clear) {
            try {
                this.getCluster().BroadcastToServers(func, (byte) 4, false);
            } catch (IOException e) {
                throw new OperationFailedException(e);
            } catch (ClassNotFoundException ex) {
                throw new OperationFailedException(ex);
            }
        } else {
            // Otherwise the completion is queued only when another replica exists, keyed by
            // taskId, with 0x00000005 passed as the size argument.
            if (otherReplica != null) {
                ReplicationOperation operation = GetReplicationOperation(OpCodes.WBTCompleted.getValue(), new Object[]{taskId, providerName, operationContext}, 0x00000005, null, 0);
                asyncReplicator.EnqueueOperation(taskId, operation);
            }
        }
    }

    private void EnqueOperationForReplication(Object key, int opCode, Object data, int size, Object[] userPayLoad, long payLoadSize) {
        // Keys whose bucket this node does not permanently own are skipped, so only the owning
        // node queues them. A null key bypasses the ownership check, and a non-String key throws
        // ClassCastException at the cast.
        if (key != null && !_distributionMgr.VerifyPermanentOwnership(_distributionMgr.GetBucketId((String) key), getCluster().getLocalAddress())) {
            return;
        }

        // Nothing is queued when no async replicator is set.
        if (asyncReplicator != null) {
            ReplicationOperation operation = GetReplicationOperation(opCode, data, size, userPayLoad, payLoadSize);
            asyncReplicator.EnqueueOperation(key, operation);
        }
    }

    private void EnqueOperationForReplication(Object key, Object dependencyKey, int opCode, Object data, int size, Object[] userPayLoad, long payLoadSize, OperationContext operationContext) {
        if (dependencyKey != null && !_distributionMgr.VerifyPermanentOwnership(_distributionMgr.GetBucketId((String) key), getCluster().getLocalAddress())) {
            return;
        }

        if (asyncReplicator != null) {
            ReplicationOperation operation = GetReplicationOperation(opCode, data, size, userPayLoad, payLoadSize);
            asyncReplicator.EnqueueOperation(key, operation);
        }
    }

    /**
     * Requires asyncReplicator to be non-null, because it is dereferenced here without a check.
     */
    private void EnqueClearOperationForReplication(int opCode, Object data) {
        ReplicationOperation operation = GetClearReplicationOperation(opCode, data);
        asyncReplicator.EnqueueClear(operation);
    }

    //   <summary>
    //   Indicates if any replication operation needs to be replicated to other servers.
    //   </summary>
    @Override
    public boolean getRequiresReplication() {
        // True only when a replicator and another replica both exist and this node is coordinator
        // of its current sub-cluster.
        return asyncReplicator != null && otherReplica != null && getCurrentSubCluster().getIsCoordinator();
    }

    //   <summary>
    //   Enqueue Operation for replication.
    //   </summary>
    @Override
    public void EnqueueForReplication(Object key, int opCode, Object data, int size, Object[] userPayLoad, long payLoadSize) {
        // When data is an argument array whose last element is an OperationContext, that slot is
        // replaced in place by a clone with the RaiseCQNotification field removed. An empty array
        // throws ArrayIndexOutOfBoundsException at the last-element lookup.
        if (data instanceof Object[]) {
            OperationContext operationContext;
            Object[] infos = (Object[]) data;
            if (infos[infos.length - 1] instanceof OperationContext) {
                operationContext = (OperationContext) infos[infos.length - 1];
                operationContext = (OperationContext) operationContext.clone();
                if (operationContext != null && operationContext.Contains(OperationContextFieldName.RaiseCQNotification)) {
                    operationContext.RemoveValueByField(OperationContextFieldName.RaiseCQNotification);
                }
                infos[infos.length - 1] = operationContext;
            }
        }

        EnqueOperationForReplication(key, opCode, data, size, userPayLoad, payLoadSize);
    }

    @Override
    public void EnqueueForReplication(Object key, int opCode, Object data) {
        // Rewrites the trailing context in the same way as the six-argument overload before
        // choosing a queue.
        if (data instanceof Object[]) {
            OperationContext operationContext;
            Object[] infos = (Object[]) data;

            if (infos[infos.length - 1] instanceof OperationContext) {
                operationContext = (OperationContext) infos[infos.length - 1];
                operationContext = (OperationContext) operationContext.clone();
                if (operationContext != null && operationContext.Contains(OperationContextFieldName.RaiseCQNotification)) {
                    operationContext.RemoveValueByField(OperationContextFieldName.RaiseCQNotification);
                }
                infos[infos.length - 1] = operationContext;
            }
        }

        // Clear goes to the clear queue without a key; every other opcode uses the keyed helper
        // with a fixed size of 20 and no user payload.
        if (opCode == OpCodes.Clear.getValue()) {
            EnqueClearOperationForReplication(opCode, data);
        } else {
            EnqueOperationForReplication(key, opCode, data, 20, null, 0);
        }
    }
}
