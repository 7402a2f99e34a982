/*
 * Callback taking a coordinator cache ID, a cache list and a per-cache source info map.
 */
package Quavora.NCache.Bridging;

import java.util.ArrayList;
import java.util.HashMap;

public interface CoordinatorChanged {
    void invoke(String coordiantorcacheID, ArrayList cachelst, HashMap cacheSrcInfo);
}
