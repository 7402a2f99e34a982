/*
 * Callbacks for bridge events: queue full, bridge functional, state transfer start, heartbeat,
 * bridge stopped and a clear operation being queued.
 */
package Quavora.NCache.BridgeClient.Communication;

public interface IBridgeEventListener {

    void OnQueueFull();

    void OnBridgeFunctional();

    void OnStartStateTransfer();

    void OnHeartBeatReceived();

    void OnBridgeStopped();

    void BridgeOnClearOperationEnqueued();
}
