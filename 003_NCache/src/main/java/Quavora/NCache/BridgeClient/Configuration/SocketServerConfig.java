/*
 * Holds a socket server's port and timing settings, each starting at its DEFAULT_ value.
 * ClientConfiguration multiplies the timeout, connection timeout and retry interval by 1000, so
 * those three are in seconds. The retries value is a count.
 */
package Quavora.NCache.BridgeClient.Configuration;

public class SocketServerConfig {

    public static final int DEFAULT_PORT = 9900;
    /**
     * Defaults in seconds are 1 to connect, 90 per operation and 1 between retries, with one
     * retry.
     */
    public static final int DEFAULT_CON_TIMEOUT = 1;
    public static final int DEFAULT_OP_TIMEOUT = 90;
    public static final int DEFAULT_RETRIES = 1;
    public static final int DEFAULT_RETRY_INTERVAL = 1;
    protected int _port = DEFAULT_PORT;
    protected int _conTimeout = DEFAULT_CON_TIMEOUT;
    protected int _timeout = DEFAULT_OP_TIMEOUT;
    protected int _retries = DEFAULT_RETRIES;
    protected int _retryInterval = DEFAULT_RETRY_INTERVAL;

    public final int getPort() {
        return _port;
    }

    public final void setPort(int value) {
        _port = value;
    }

    public final int getConnectionTimeout() {
        return _conTimeout;
    }

    public final void setConnectionTimeout(int value) {
        _conTimeout = value;
    }

    public final int getTimeout() {
        return _timeout;
    }

    public final void setTimeout(int value) {
        _timeout = value;
    }

    public final int getNumOfRetries() {
        return _retries;
    }

    public final void setNumOfRetries(int value) {
        _retries = value;
    }

    public final int getRetryInterval() {
        return _retryInterval;
    }

    public final void setRetryInterval(int value) {
        _retryInterval = value;
    }
}
