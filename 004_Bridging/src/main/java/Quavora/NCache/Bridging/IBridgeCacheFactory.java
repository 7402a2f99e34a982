/*
 * Factory contract building an IBridgeCache from a target cache ID, server and port.
 */
package Quavora.NCache.Bridging;

public interface IBridgeCacheFactory {

    IBridgeCache Create(String targetCacheUniqueId, String cacheServer, int bridgePort);
}
