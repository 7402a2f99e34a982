/*
 * Packs one custom remove-callback notification, with its key, callback entry and removal reason,
 * into a task an AsyncProcessor can run later against the parent cluster cache.
 */
package Quavora.NCache.Caching.Topologies.Clustered;

import Quavora.NCache.Caching.CallbackEntry;
import Quavora.NCache.Common.Threading.AsyncProcessor;

public class AsyncBroadcastCustomNotifyRemoval implements AsyncProcessor.IAsyncTask {

    private ClusterCacheBase _parent;
    private Object _key;
    private CallbackEntry _cbEntry;
    /**
     * Starts as Removed, but the only constructor always replaces it with the caller's reason.
     */
    private Quavora.NCache.Caching.ItemRemoveReason _reason = Quavora.NCache.Caching.ItemRemoveReason.Removed;

    public AsyncBroadcastCustomNotifyRemoval(ClusterCacheBase parent, Object key,  CallbackEntry cbEntry, Quavora.NCache.Caching.ItemRemoveReason reason) {
        _parent = parent;
        _key = key;
        _cbEntry = cbEntry;
        _reason = reason;
    }

    public void Process() {
        try {
            // With a null parent the task does nothing; any exception from the notifier is caught
            // and dropped, so Process never throws.
            if (_parent != null) {
                _parent.RaiseCustomRemoveCalbackNotifier(_key, _cbEntry, _reason, false);
            }
        } catch (Exception e) {
        }
    }
}
