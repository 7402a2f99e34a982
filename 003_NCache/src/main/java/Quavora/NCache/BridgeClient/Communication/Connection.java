/*
 * Keeps one TCP socket to a server, sends request bytes on it and reads framed responses on a
 * background thread. Connect creates a fresh socket under _connectionMutex and must run before
 * Init starts the receive loop, because that loop reads from _client. Each response is a 10-byte
 * ASCII length header followed by a payload. The payload is parsed as a protobuf Response, wrapped
 * in a CommandResponse and handed to the command-received event. Connection state is kept in
 * _connectionStatusLatch as ConnectionStatus bits; sends check it, a failed write marks it
 * Disconnected, and a failed read also fires the server-lost event with the _forcedDisconnect
 * flag.
 */
package Quavora.NCache.BridgeClient.Communication;

import Quavora.NCache.BridgeClient.Commands.CommandResponse;
import Quavora.NCache.Common.Event.NEvent;
import Quavora.NCache.Common.Logger.ILogger;
import Quavora.NCache.Common.Threading.Latch;

import com.quavora.ncache.common.protobuf.ResponseProtocol;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

import tangible.RefObject;

public final class Connection {

    /**
     * Widths in bytes of the ASCII size headers. Responses are read with a ValSizeHolderBytesCount
     * header, and TotSizeHolderBytesCount is the sum of the other two.
     */
    public static final int CmdSizeHolderBytesCount = 10;
    public static final int ValSizeHolderBytesCount = 10;
    public static final int TotSizeHolderBytesCount = 20;
    /**
     * Fired with the CommandResponse of each message that is read in full.
     */
    private NEvent _commandRecieved = null;
    /**
     * Fired with the _forcedDisconnect flag when the receive loop fails to read or parse.
     */
    private NEvent _serverLost = null;
    private boolean _isConnected = true;
    private String _ipAddress = "";
    private Socket _client = null;
    /**
     * Held by both Connect and AssureSend, so the socket is not replaced during a send and
     * concurrent sends don't interleave their bytes.
     */
    private Object _connectionMutex = new Object();
    /**
     * Starts as Disconnected and Connect sets it Connected; getIsConnected and AssureSend with
     * checkConnected read it.
     */
    private Latch _connectionStatusLatch = new Latch(ConnectionStatus.Disconnected);

    /**
     * Upper bound on each chunk read for a payload. It is static, so it applies to every
     * connection.
     */
    public static long s_receiveBufferSize = 2048000;

    public Connection(NEvent commandRecieved, NEvent serverLost, ILogger NCacheLog) {
        _commandRecieved = commandRecieved;
        _serverLost = serverLost;
        _ncacheLog = NCacheLog;
    }

    /**
     * Resolves the name and tries only the first address returned. A failed lookup gives false
     * instead of an exception.
     */
    public boolean Connect(String hostName, int port) {
        boolean val = false;

        try {
            val = Connect(InetAddress.getAllByName(hostName)[0], port);
        } catch (Exception exc) {
        }

        return val;
    }

    public final String getIPAddress() {
        return _ipAddress;
    }

    public final Socket getClientSocket() {
        return _client;
    }

    public void dispose() {

    }

    /**
     * Replaces the socket and connects with no explicit timeout. On success it marks the latch
     * Connected and records the peer address.
     */
    public boolean Connect(InetAddress ipAddress, int port) {
        synchronized (_connectionMutex) {
            PrepareToConnect();

            InetSocketAddress endPoint = new InetSocketAddress(ipAddress, port);

            try {
                _client.connect(endPoint);
                _connectionStatusLatch.SetStatusBit(ConnectionStatus.Connected, (byte) (ConnectionStatus.Disconnected | ConnectionStatus.Connecting));

                // Turns error logging back on, so the next failure after this success is logged.
                _logConnectionError = true;
                _ipAddress = ipAddress.getHostAddress();
                return true;

            } catch (Exception se) {
                // Only the first failure in a run of failed attempts is logged, which keeps
                // repeated retries from filling the log.
                if (_logConnectionError) {
                    if (getNCacheLog().getIsErrorEnabled()) {
                        getNCacheLog().Error("Connection.Connect", " can not connect to " + ipAddress + ":" + port + ". error: " + se.toString());
                    }
                    _logConnectionError = false;
                }
                return false;
            }
        }
    }

    /**
     * Call this after Connect. A null or unconnected _client makes the first read fail, which ends
     * the loop at once with a server-lost event.
     */
    public void Init() {
        StartThread();
    }
    public final Latch getStatusLatch() {
        return _connectionStatusLatch;
    }

    /**
     * A new Socket is created for each attempt because a closed or failed java.net.Socket cannot
     * be reconnected. The forced flag is cleared so that a later loss is reported as unexpected.
     */
    private void PrepareToConnect() {

        try {
            _client = new Socket();

            _forcedDisconnect = false;
        } catch (Exception e) {
        }
    }

    public final boolean getIsConnected() {
        return _connectionStatusLatch.IsAnyBitsSet(ConnectionStatus.Connected);
    }

    private Thread _recieveThread = null;

    /**
     * The thread is a daemon, so it does not keep the JVM alive. It runs until a
     * ConnectionException ends RecieveThread or Disconnect stops it.
     */
    public void StartThread() {
        _recieveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                RecieveThread();
            }
        });
        _recieveThread.setPriority(Thread.MAX_PRIORITY);
        _recieveThread.setDaemon(true);
        _recieveThread.start();
    }

    public void Disconnect() {
        // Set first, so that if the receive thread sees the socket closing it reports a graceful
        // loss.
        _forcedDisconnect = true;
        _connectionStatusLatch.SetStatusBit(ConnectionStatus.Disconnected, ConnectionStatus.Connected);
        if (_recieveThread != null && _recieveThread.getState() != Thread.State.TERMINATED) {

            try {
                getNCacheLog().Flush();
                _recieveThread.stop();
            } catch (Exception exc) {
            }

            _recieveThread = null;
        }

        // Only a connected socket is closed and nulled. An exception while closing leaves _client
        // set.
        if (_client != null && _client.isConnected()) {
            try {
                _client.shutdownInput();
                _client.close();
                _client = null;
            } catch (Exception exc) {
            }
        }
    }

    /**
     * Each pass blocks until one full response has arrived, then passes it to the command event.
     */
    private void RecieveThread() {
        while (true) {
            try {

                CommandResponse response = null;
                response = RecieveCommandResponse();
                _commandRecieved.fireEvents(true, new Object[]{response});

            } catch (ConnectionException ce) {
                // A ConnectionException ends the loop. Which message is logged depends on whether
                // Disconnect asked for the close.
                if (_forcedDisconnect) {
                    if (getNCacheLog().getIsErrorEnabled()) {
                        getNCacheLog().Error("Connection.ReceivedThread", "Connection with server lost gracefully");
                    }
                } else {
                    if (getNCacheLog().getIsErrorEnabled()) {
                        getNCacheLog().Error("Connection.ReceivedThread", "An established connection with the server is lost. Error:" + ce.toString());
                    }
                }

                _connectionStatusLatch.SetStatusBit(ConnectionStatus.Disconnected, ConnectionStatus.Connected);
                _recieveThread = null;
                _serverLost.fireEvents(true, new Object[]{_forcedDisconnect});
                return;
            } catch (Exception e) {
                if (getNCacheLog().getIsErrorEnabled()) {
                    getNCacheLog().Error("Connection.ReceivedThread", e.toString());
                }
                _connectionStatusLatch.SetStatusBit(ConnectionStatus.Disconnected, ConnectionStatus.Connected);
                _serverLost.fireEvents(true, new Object[]{_forcedDisconnect});
            }
        }
    }

    /**
     * Reads one framed message and parses it. Read failures and exceptions from setResult are
     * rethrown as a ConnectionException carrying the same message.
     */
    public CommandResponse RecieveCommandResponse() throws ConnectionException {
        byte[] value = null;
        CommandResponse cmdRespose = null;
        try {
            value = AssureRecieve(_client);
            cmdRespose = new CommandResponse(false, "");

            ResponseProtocol.Response response = null;
            try {
                response = ResponseProtocol.Response.parseFrom(value);
            } catch (Exception e) {
            }
            try {
                cmdRespose.setResult(response);
            } catch (Exception e) {
                throw e;
            }

        } catch (Exception e) {
            throw new ConnectionException(e.getMessage());
        }
        return cmdRespose;
    }

    /**
     * Reads a size header of ValSizeHolderBytesCount ASCII bytes followed by a payload of that size.
     */
    private byte[] AssureRecieve(Socket client) throws SocketException {
        byte[] buffer = new byte[ValSizeHolderBytesCount];
        RefObject<byte[]> tempRef_buffer = new RefObject<byte[]>(buffer);
        AssureRecieve(tempRef_buffer);
        buffer = tempRef_buffer.argvalue;

        int commandSize = 0;
        String sizeText = new String(buffer, 0, ValSizeHolderBytesCount);

        try {
            // Whitespace around the digits is trimmed, so a header of seven spaces followed by
            // "512" gives 512. Text that is not a number is reported as an invalid size.
            commandSize = Integer.parseInt(sizeText.trim());
        } catch (Exception se) {
            throw new SocketException("Invalid message size: " + sizeText);
        }

        // A zero size returns an empty array without reading further.
        if (commandSize == 0) {
            return new byte[0];
        }

        if (commandSize < 0) {
            throw new SocketException("Invalid message size: " + commandSize);
        }

        // Chunks never exceed s_receiveBufferSize. For example, 5,000,000 bytes with the default
        // 2,048,000 are read as 2,048,000, then 2,048,000, then 904,000. The max with 1 keeps the
        // chunk size positive if the buffer size is zero or negative.
        int chunkSize = (int) Math.max(1, Math.min(commandSize, s_receiveBufferSize));
        java.io.ByteArrayOutputStream payload = new java.io.ByteArrayOutputStream(chunkSize);
        int remaining = commandSize;
        while (remaining > 0) {
            int count = Math.min(remaining, chunkSize);
            RefObject<byte[]> tempRef_buffer2 = new RefObject<byte[]>(new byte[count]);
            AssureRecieve(tempRef_buffer2);
            payload.write(tempRef_buffer2.argvalue, 0, count);
            remaining -= count;
        }
        buffer = payload.toByteArray();

        return buffer;
    }

    /**
     * Fills the whole array, looping because a single read may return fewer bytes than asked for.
     * End of stream (-1) becomes a SocketException, and any other error is rethrown as a
     * SocketException.
     */
    private void AssureRecieve(RefObject<byte[]> buffer) throws java.net.SocketException {
        int totalBytesRecieved = 0;
        int bytesRecieved = 0;
        do {
            try {

                bytesRecieved = _client.getInputStream().read(buffer.argvalue, totalBytesRecieved, buffer.argvalue.length - totalBytesRecieved);
                if (bytesRecieved <= 0) {
                    throw new java.net.SocketException();
                }

                totalBytesRecieved += bytesRecieved;
            } catch (java.net.SocketException se) {
                throw se;
            } catch (Exception se) {
                throw new java.net.SocketException(se.toString());
            }

        } while (totalBytesRecieved < buffer.argvalue.length);

    }

    /**
     * Sends the command to the server
     *
     */
    public void SendCommand(byte[] commandBytes, boolean checkConnected) throws ConnectionException {
        AssureSend(commandBytes, checkConnected);
    }

    /**
     * Assured send command to the server
     *
     */
    private void AssureSend(byte[] buffer, boolean checkConnected) throws ConnectionException {
        int dataSent = 0;
        int dataLeft = buffer.length;

        synchronized (_connectionMutex) {
            // With checkConnected set, the send is refused while the latch has Disconnected or
            // Connecting set. Callers that pass false send whatever the state.
            if (checkConnected && _connectionStatusLatch.IsAnyBitsSet((byte) (ConnectionStatus.Disconnected | ConnectionStatus.Connecting))) {
                throw new ConnectionException();
            }

            while (dataSent < buffer.length) {
                try {
                    _client.getOutputStream().write(buffer, dataSent, buffer.length - dataSent);
                    // write either sends the whole remaining range or throws. Starting from 0,
                    // this sets dataSent to buffer.length and the loop runs once.
                    dataSent = buffer.length - dataSent;
                } catch (java.net.SocketException se) {
                    if (getNCacheLog().getIsErrorEnabled()) {
                        getNCacheLog().Error("Connection.AssureSend", se.toString());
                    }
                    // A socket error marks the connection Disconnected so that later checked sends
                    // fail at once. The server-lost event is not fired here.
                    _connectionStatusLatch.SetStatusBit(ConnectionStatus.Disconnected, ConnectionStatus.Connected);
                    throw new ConnectionException();
                } catch (Exception e) {
                    throw new ConnectionException(e.toString());
                }
            }
        }
    }

    /**
     * Formats the first count bytes, capped at the array length, as signed decimals. A null buffer
     * yields "[  ]".
     */
    private String ShowBufferContents(byte[] buffer, int offset, int count) {
        StringBuilder sb = new StringBuilder();
        sb.append("[ ");
        if (buffer != null) {
            if (count > buffer.length) {
                count = buffer.length;
            }

            for (int i = 0; i < count; i++) {
                sb.append(" " + buffer[i] + " ,");
            }
        }

        sb.append(" ]");

        return sb.toString();
    }
    private ILogger _ncacheLog;

    private ILogger getNCacheLog() {
        return _ncacheLog;
    }
    /**
     * Stays true until a connect failure has been logged, and a successful Connect sets it back.
     */
    private boolean _logConnectionError = true;
    /**
     * Disconnect sets it and PrepareToConnect clears it. The receive loop reads it to tell a
     * requested close from a lost connection.
     */
    private boolean _forcedDisconnect = false;
}
