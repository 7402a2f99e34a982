package Quavora.NCache.Bridging.Queues;

/**
 * Messages between the two nodes of a bridge.
 */
public enum InterBridgeOpCodes {

    SetKeyList,
    SignalEndOfStateTransfer,
    SynchronizeTime,
    SetBridgeSrcCaches,
    SetBridgeCoordinator
}
