/*
 * Bit flags for the connection latch; combine values with | to test several states at once.
 */
package Quavora.NCache.BridgeClient.Communication;

public class ConnectionStatus {

    public static final byte Connecting = 1;
    public static final byte Connected = 2;
    public static final byte Disconnected = 4;
}
