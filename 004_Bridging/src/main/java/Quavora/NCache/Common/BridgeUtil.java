package Quavora.NCache.Common;

public class BridgeUtil {

    /** The status of a target cache in a bridge's configuration. */
    public enum BridgeCacheStatus {
        active,
        passive
    }
}
