/*
 * Queue variant that keys each entry by its version number, so later operations never replace
 * earlier ones.
 */
package Quavora.NCache.Bridging.Queues;

import Quavora.NCache.Bridging.Bridge;
import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Common.Logger.ILogger;

/**
 * Keeps every operation, in order.
 */
public class LinearQueue extends Queue {

    public LinearQueue(Cache cache, Bridge.StateTransferCorresponder corresponder, ILogger ncacheLog, String bridgeId, boolean perfEnabled) {
        // False tells Queue to key by version, not by operation key.
        super(cache, corresponder, ncacheLog, bridgeId, perfEnabled, false);
    }
}
