package Quavora.NCache.SocketServer.EventTask;

/**
 * An event that the callback queue's consumer sends to its client.
 */
public interface IEventTask {

    void Process();
}
