package Quavora.NCache.BridgeClient;

/**
 * The link to the bridge went down while a command waited for its answer.
 */
public class ConnectionLostException extends Exception {

    public ConnectionLostException(String message) {
        super(message);
    }
}
