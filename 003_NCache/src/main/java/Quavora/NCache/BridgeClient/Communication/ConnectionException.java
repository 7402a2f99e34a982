package Quavora.NCache.BridgeClient.Communication;

/**
 * Sending to or receiving from the bridge failed.
 */
public class ConnectionException extends Exception {

    public ConnectionException() {
    }

    public ConnectionException(String message) {
        super(message);
    }
}
