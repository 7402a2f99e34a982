/*
 * Callback receiving the cache list and the source info map.
 */
package Quavora.NCache.Bridging;

import java.util.ArrayList;
import java.util.HashMap;

public interface NewSrcCacheConnected {
    void invoke(ArrayList cachelst,HashMap cacheSrcInfo);
}
