/*
 * Per-source-cache record holding the cache ID and a map from client ID to an Integer reference
 * count. BridgeMembershipController raises that count on each add and lowers it on each remove.
 */
package Quavora.NCache.Bridging;

import java.io.Serializable;
import java.util.HashMap;

public class SrcCacheInfo implements Serializable {

    private String _srcCacheUniqueID;
    private HashMap _clientLst = new HashMap();

    public SrcCacheInfo(String uniqueID) {
        _srcCacheUniqueID = uniqueID;
    }
    
    public final String getSrcCacheUniqueID() {
        return _srcCacheUniqueID;
    }

    public final void setSrcCacheUniqueID(String value) {
        _srcCacheUniqueID = value;
    }

    /**
     * Returns the live map, which the controller mutates in place.
     */
    public final HashMap getClientLst() {
        return _clientLst;
    }

    public final void setClientLst(HashMap value) {
        _clientLst = value;
    }
}
