package Quavora.NCache.Bridging;

import Quavora.NCache.Common.DataStructures.BridgeOperation;

/**
 * Looks up a bridge operation by key and item version.
 */
public interface GetBridgeOperation {
    BridgeOperation invoke(Object key, long itemVersion);
}
