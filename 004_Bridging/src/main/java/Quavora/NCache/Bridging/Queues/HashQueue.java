package Quavora.NCache.Bridging.Queues;

import Quavora.NCache.Bridging.Bridge;
import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Common.Logger.ILogger;

/**
 * Keeps only the last operation per key; it takes the place of the earlier one in the order.
 */
public class HashQueue extends Queue {

    public HashQueue(Cache cache, Bridge.StateTransferCorresponder corresponder, ILogger ncacheLog, String bridgeId, boolean perfEnabled) {
        super(cache, corresponder, ncacheLog, bridgeId, perfEnabled, true);
    }
}
