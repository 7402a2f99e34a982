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
}
