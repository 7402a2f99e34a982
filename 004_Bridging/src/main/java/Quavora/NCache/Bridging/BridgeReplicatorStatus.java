/*
 * Status codes are distinct powers of two, so they can combine as bit flags.
 */
package Quavora.NCache.Bridging;

public class BridgeReplicatorStatus {
    public static final int UNINITIALIZED = 1;
    public static final int INITIALIZED = 2;
    public static final int DISCONNECTED = 4;
    public static final int CONNECTED = 8;
}
