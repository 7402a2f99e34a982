package Quavora.NCache.BridgeClient;

/**
 * Called once the attempts to reconnect to the bridge are over.
 */
public interface ConnectionEstablishedCallback {

    void invoke();
}
