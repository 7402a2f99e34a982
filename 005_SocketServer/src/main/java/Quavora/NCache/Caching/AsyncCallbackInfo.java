package Quavora.NCache.Caching;

/**
 * A client's callback for the completion of an asynchronous operation.
 */
public class AsyncCallbackInfo extends CallbackInfo {

    public AsyncCallbackInfo(String client, Object callback) {
        super(client, callback);
    }
}
