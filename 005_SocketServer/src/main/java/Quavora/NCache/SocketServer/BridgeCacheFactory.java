/*
 * Builds bridge caches on request: each Create call constructs a new BridgeCache for the given
 * cache ID, server and port and returns it through the IBridgeCache interface.
 */
package Quavora.NCache.SocketServer;

import Quavora.NCache.Bridging.IBridgeCache;
import Quavora.NCache.Bridging.IBridgeCacheFactory;

import com.quavora.jvcache.web.caching.BridgeCache;

/**
 * Factory that creates bridge caches.
 */
public class BridgeCacheFactory implements IBridgeCacheFactory {

    @Override
    public final IBridgeCache Create(String cacheId, String server, int port) {
        BridgeCache bridgeCache = new BridgeCache(cacheId, server, port);
        return bridgeCache;
    }
    
}
