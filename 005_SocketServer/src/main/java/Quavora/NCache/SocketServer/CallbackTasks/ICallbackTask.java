package Quavora.NCache.SocketServer.CallbackTasks;

/**
 * A callback that the callback queue's consumer sends to its client.
 */
public interface ICallbackTask {

    void Process();
}
