/*
 * Test client that talks to the server over TCP. Each command goes out as a framed request with a
 * new request id, and a daemon thread reads framed responses into a queue. The queue mixes replies
 * with pushed notifications in arrival order. call pairs a command with the next queued response,
 * not with its request id. next and none wait with different timeouts, and next(type) sets aside
 * responses of other types for later calls of next(type).
 */
package Quavora.NCache.SocketServer;

import Util.ResponseHelper;

import com.quavora.ncache.common.protobuf.CommandProtocol;
import com.quavora.ncache.common.protobuf.InitializeCommandProtocol;
import com.quavora.ncache.common.protobuf.RegisterNotificationCommandProtocol;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A cache client over TCP: framed commands out, framed responses in.
 */
public final class TestClient implements AutoCloseable {

    private final Socket _socket;
    /**
     * Filled only by the reader thread and drained by next and none.
     */
    private final BlockingQueue<ResponseProtocol.Response> _responses = new LinkedBlockingQueue<>();
    /**
     * Incremented before each send, so the first command carries request id 1.
     */
    private long _requestId;

    public TestClient(InetAddress localAddress, int port) throws IOException {
        // Local port 0 lets the system choose; localAddress lets a test pick the source address.
        _socket = new Socket(InetAddress.getByName("127.0.0.1"), port, localAddress, 0);
        Thread reader = new Thread(() -> {
            try {
                DataInputStream in = new DataInputStream(_socket.getInputStream());
                // Each response starts with a fixed-length ASCII header holding its decimal body
                // length, which may be padded; trim removes the padding before parsing.
                byte[] header = new byte[ResponseHelper.LENGTH_HEADER];
                while (true) {
                    in.readFully(header);
                    byte[] data = new byte[Integer.parseInt(new String(header, StandardCharsets.US_ASCII).trim())];
                    in.readFully(data);
                    _responses.add(ResponseProtocol.Response.parseFrom(data));
                }
            } catch (IOException e) {
            }
        });
        // Daemon, so a client that was never closed does not keep the JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    public TestClient(int port) throws IOException {
        this(InetAddress.getByName("127.0.0.1"), port);
    }

    public void send(CommandProtocol.Command.Builder command) throws IOException {
        // Builds the command with the new request id and frames the bytes with
        // ResponseHelper.Frame before writing.
        byte[] framed = ResponseHelper.Frame(command.setRequestID(++_requestId).build().toByteArray());
        _socket.getOutputStream().write(framed);
        _socket.getOutputStream().flush();
    }

    /** Sends the command and waits for its answer. */
    public ResponseProtocol.Response call(CommandProtocol.Command.Builder command) throws Exception {
        send(command);
        return next();
    }

    public ResponseProtocol.Response next() throws InterruptedException {
        // Returns null if nothing arrives within 5 s.
        return _responses.poll(5, TimeUnit.SECONDS);
    }

    /**
     * Responses that next(type) skipped; plain next() and none() never look here.
     */
    private final java.util.ArrayList<ResponseProtocol.Response> _set_aside = new java.util.ArrayList<>();

    /** The next response of the type; responses of other types wait for their turn. */
    public ResponseProtocol.Response next(ResponseProtocol.Response.Type type) throws InterruptedException {
        // Set-aside responses are checked first, and the matching one is removed and returned at
        // once.
        for (ResponseProtocol.Response response : _set_aside) {
            if (response.getResponseType() == type) {
                _set_aside.remove(response);
                return response;
            }
        }
        ResponseProtocol.Response response;
        // Each next() waits up to 5 s on its own, so a stream of other responses can make this
        // loop run longer than 5 s. A timeout returns null.
        while ((response = next()) != null && response.getResponseType() != type) {
            _set_aside.add(response);
        }
        return response;
    }

    /**
     * For asserting silence: returns null when nothing arrives within 500 ms.
     */
    public ResponseProtocol.Response none() throws InterruptedException {
        return _responses.poll(500, TimeUnit.MILLISECONDS);
    }

    public ResponseProtocol.Response connect(String cacheId, String clientId) throws Exception {
        return call(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.INITIALIZE)
                .setInitCommand(InitializeCommandProtocol.InitializeCommand.newBuilder().setCacheId(cacheId).setClientId(clientId)));
    }

    public ResponseProtocol.Response register(NotificationsType type) throws Exception {
        // The notification type is sent as the enum's ordinal.
        return call(CommandProtocol.Command.newBuilder().setType(CommandProtocol.Command.Type.REGISTER_NOTIF)
                .setRegisterNotifCommand(RegisterNotificationCommandProtocol.RegisterNotificationCommand.newBuilder().setNotificationType(type.ordinal())));
    }

    @Override
    public void close() throws IOException {
        // Closing the socket also ends the reader thread.
        _socket.close();
    }
}
