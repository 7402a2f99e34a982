// Stand-in for the cluster layer that links cache nodes: a single node that is always the
// coordinator and has no peers. Operations act on this node's store; a broadcast reaches only
// this node. The mirror-server topology (the two bridge nodes) is this single node too.
package Quavora.NCache.Caching.Topologies.Clustered;

import Quavora.NCache.Caching.CacheEntry;
import Quavora.NCache.Caching.CacheRuntimeContext;
import Quavora.NCache.Caching.CallbackEntry;
import Quavora.NCache.Caching.ItemRemoveReason;
import Quavora.NCache.Caching.OperationContext;
import Quavora.NCache.Caching.Statistics.CacheStatistics;
import Quavora.NCache.Caching.Statistics.ClusterCacheStatistics;
import Quavora.NCache.Caching.Topologies.CacheBase;
import Quavora.NCache.Caching.Topologies.ICacheEventsListener;
import Quavora.NCache.Cluster.Message;
import Quavora.NCache.Common.Net.Address;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import tangible.RefObject;

public class ClusterCacheBase extends CacheBase implements IClusterEventSink {

    public enum OpCodes {
        Clear,
        WBTCompleted;

        public int getValue() {
            return ordinal();
        }
    }

    /** The cluster of this node alone. */
    public class Cluster {

        private final Address _localAddress = new Address(InetAddress.getLoopbackAddress(), 0);

        public boolean getIsCoordinator() {
            return true;
        }

        public Address getLocalAddress() {
            return _localAddress;
        }

        public Object BroadcastToServers(Function func, byte mode, boolean isAsync) throws IOException, ClassNotFoundException {
            return HandleClusterMessage(_localAddress, func);
        }
    }

    private final Cluster _cluster = new Cluster();
    private final Date _startedAt = new Date();
    /** Names this cache's cluster to a bridge; made when the cluster forms. */
    private final String _bridgeSourceCacheId = UUID.randomUUID().toString();

    public ClusterCacheBase(String name, ICacheEventsListener listener, CacheRuntimeContext context) {
        super(name, listener, context);
    }

    public Cluster getCluster() {
        return _cluster;
    }

    public String getBridgeSourceCacheId() {
        return getName() + ":" + _bridgeSourceCacheId;
    }

    /**
     * After the coordinator sent a clear to the bridge the other nodes go on replicating; this
     * node has none.
     */
    public void ContinueReplcationToBridge(boolean continueReplication) {
    }

    @Override
    public boolean getIsCoordinator() {
        return _cluster.getIsCoordinator();
    }

    @Override
    public CacheStatistics getStatistics() {
        return new ClusterCacheStatistics(_startedAt, new ArrayList(List.of(_cluster.getLocalAddress())));
    }

    /**
     * The clients' removal callbacks are raised on the cache's async processor.
     */
    @Override
    public CacheEntry Remove(Object key, ItemRemoveReason reason, OperationContext operationContext) {
        CacheEntry entry = super.Remove(key, reason, operationContext);
        if (entry != null && entry.getValue() instanceof CallbackEntry) {
            _context.AsyncProc.Enqueue(new AsyncBroadcastCustomNotifyRemoval(this, key, (CallbackEntry) entry.getValue(), reason));
        }
        return entry;
    }

    public void RaiseCustomRemoveCalbackNotifier(Object key, CallbackEntry cbEntry, ItemRemoveReason reason, boolean async) {
        _context.getCacheRoot().RaiseCustomRemoveCalbackNotifier(key, cbEntry, reason);
    }

    /** No function of another node is handled here. */
    @Override
    public Object HandleClusterMessage(Address src, Function func) {
        return null;
    }

    @Override
    public Object HandleClusterMessage(Address src, Function func, RefObject<Address> replicatedTo, RefObject<Message> seqMessage) {
        return HandleClusterMessage(src, func);
    }
}
