package Quavora.NCache.Bridging;

import Quavora.NCache.Common.DataStructures.BridgeOperation;

/**
 * Looks up a bridge operation by key and an old operation ID.
 */
public interface GetBridgeOperation {
    BridgeOperation invoke(Object key, long oldOpID);
}
