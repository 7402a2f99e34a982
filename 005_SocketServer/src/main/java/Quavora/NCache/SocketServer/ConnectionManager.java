/*
 * Runs the server side of the client protocol. Start opens a listening socket and an acceptor
 * thread, which gives each accepted connection its own reader thread. Start also launches one
 * consumer thread for the callback queue. Readers parse length-framed commands, hand them to
 * CommandManager and write back the packets it returns. The consumer runs queued tasks, which
 * reach clients through SendToClient and the connection table. Both readers and SendToClient write
 * through AssureSend, and every field is static and shared by these threads.
 */
package Quavora.NCache.SocketServer;

import Quavora.NCache.SocketServer.CallbackTasks.ICallbackTask;
import Quavora.NCache.SocketServer.EventTask.IEventTask;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * Accepts client connections, reads each client's commands, and sends what the callback queue
 * holds for the clients.
 */
public class ConnectionManager {

    /** The connected clients by client id. */
    public static final HashMap ConnectionTable = new HashMap();
    /**
     * Holds the tasks for the consumer thread. Code that adds to it must hold the list's monitor
     * and notify it, because the consumer waits on that monitor while the list is empty.
     */
    private static final LinkedList _callbackQueue = new LinkedList();
    /**
     * Holds the port actually bound, so a requested port of 0 reports the free port the system
     * chose.
     */
    private static int _serverPort;
    private static ServerSocket _serverSocket;
    private static Thread _callbackThread;

    public static LinkedList getCallbackQueue() {
        return _callbackQueue;
    }

    public static int getServerPort() {
        return _serverPort;
    }

    /**
     * Listens on the address and port (0: any free port) until Stop.
     */
    public static synchronized void Start(InetAddress bindAddress, int port) throws IOException {
        // Allows a backlog of 50 pending connections. A null address listens on all local
        // addresses.
        _serverSocket = new ServerSocket(port, 50, bindAddress);
        _serverPort = _serverSocket.getLocalPort();
        // The lambda captures this local rather than the field. A later Start that replaces the
        // field leaves this acceptor tied to its own socket, and the acceptor ends when that
        // socket closes.
        final ServerSocket serverSocket = _serverSocket;
        Thread acceptor = new Thread(() -> {
            // An accept failure while the socket is still open is ignored and retried. Once Stop
            // closes the socket, this condition ends the thread.
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    Thread reader = new Thread(() -> ReceiveCommands(new ClientManager(socket)), "ClientReader");
                    // Daemon threads do not keep the JVM alive.
                    reader.setDaemon(true);
                    reader.start();
                } catch (IOException e) {
                }
            }
        }, "ConnectionManager.Accept");
        acceptor.setDaemon(true);
        acceptor.start();
        // Only one consumer is ever started, even across repeated Start calls, because this field
        // is never cleared.
        if (_callbackThread == null) {
            _callbackThread = new Thread(ConnectionManager::ProcessCallbacks, "ConnectionManager.Callbacks");
            _callbackThread.setDaemon(true);
            _callbackThread.start();
        }
    }

    /**
     * Closes only the listener. Readers for clients already connected, and the consumer, keep
     * running.
     */
    public static synchronized void Stop() throws IOException {
        if (_serverSocket != null) {
            _serverSocket.close();
        }
    }

    private static void ReceiveCommands(ClientManager clientManager) {
        try {
            DataInputStream input = new DataInputStream(clientManager.getClientSocket().getInputStream());
            // The header is LENGTH_HEADER ASCII digits padded with spaces. Trimming and parsing
            // give the payload size, e.g. "42        " announces a 42-byte command.
            byte[] header = new byte[ResponseHelper.LENGTH_HEADER];
            while (true) {
                // readFully blocks until every byte arrives. A closed stream throws EOFException,
                // which ends the loop.
                input.readFully(header);
                byte[] data = new byte[Integer.parseInt(new String(header, StandardCharsets.US_ASCII).trim())];
                input.readFully(data);
                CommandProtocol.Command command = CommandProtocol.Command.parseFrom(data);
                for (byte[] packet : CommandManager.ProcessCommand(clientManager, command)) {
                    AssureSend(clientManager, packet);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Any read, parse or processing failure, including a malformed length header, disposes
            // the client and ends this thread.
            clientManager.dispose();
        }
    }

    /**
     * Runs the queued callback and event tasks, one after another.
     */
    private static void ProcessCallbacks() {
        while (true) {
            Object task;
            // The queue is only touched under its own monitor. The inner loop re-checks emptiness
            // after every wake-up.
            synchronized (_callbackQueue) {
                while (_callbackQueue.isEmpty()) {
                    try {
                        _callbackQueue.wait();
                    } catch (InterruptedException e) {
                        // An interrupt ends the consumer for good.
                        return;
                    }
                }
                task = _callbackQueue.poll();
            }
            // The task runs outside the lock, so producers are not blocked while it sends. Objects
            // of any other type are taken off and dropped.
            try {
                if (task instanceof ICallbackTask) {
                    ((ICallbackTask) task).Process();
                } else if (task instanceof IEventTask) {
                    ((IEventTask) task).Process();
                }
            } catch (RuntimeException e) {
                // A failing task is logged, and the loop goes on to the next one.
                SocketServer.getLogger().getNCacheLog().Error("ConnectionManager.ProcessCallbacks", e.toString());
            }
        }
    }

    /**
     * Sends all the bytes to the client; a client that cannot be reached is let go.
     */
    public static void AssureSend(ClientManager clientManager, byte[] buffer) {
        try {
            OutputStream output = clientManager.getClientSocket().getOutputStream();
            // Locking on the client keeps a reader's reply and a pushed event from interleaving
            // their bytes on the same socket.
            synchronized (clientManager) {
                output.write(buffer);
                output.flush();
            }
        } catch (IOException e) {
            // A write failure disposes the client without telling the caller.
            clientManager.dispose();
        }
    }

    /**
     * Sends the response to the connected client with the id, if it is still connected.
     */
    public static void SendToClient(String clientId, ResponseProtocol.Response response) {
        ClientManager clientManager;
        // Lookups hold the table's monitor, so code that changes the table needs the same monitor
        // for a lookup to see a consistent map.
        synchronized (ConnectionTable) {
            clientManager = (ClientManager) ConnectionTable.get(clientId);
        }
        // If the id is no longer in the table, the response is dropped without notice.
        if (clientManager != null) {
            AssureSend(clientManager, ResponseHelper.SerializeResponse(response));
        }
    }
}
