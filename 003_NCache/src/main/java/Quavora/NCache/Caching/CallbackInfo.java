/*
 * Identifies one client registration by the client's id and the callback's id. Value equality over
 * both fields lets collections find and remove a registration.
 */
package Quavora.NCache.Caching;

import java.io.Serializable;

/**
 * A callback that a client registered: the client's id and the callback's id at the client.
 */
public class CallbackInfo implements Serializable {

    private final String _client;
    private final Object _callback;

    public CallbackInfo(String client, Object callback) {
        _client = client;
        _callback = callback;
    }

    public String getClient() {
        return _client;
    }

    public Object getCallback() {
        return _callback;
    }

    @Override
    public boolean equals(Object obj) {
        // Null-safe on both fields; hashCode hashes the same two fields, so they stay consistent.
        return obj instanceof CallbackInfo && java.util.Objects.equals(_client, ((CallbackInfo) obj)._client)
                && java.util.Objects.equals(_callback, ((CallbackInfo) obj)._callback);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(_client, _callback);
    }
}
