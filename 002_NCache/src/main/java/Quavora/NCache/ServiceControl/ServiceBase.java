package Quavora.NCache.ServiceControl;

import Quavora.NCache.Common.Exceptions.ManagementException;
import Quavora.NCache.Common.RPCFramework.RPCService;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * The management client of a service on a server: calls the service's RPC methods over TCP, the
 * only channel there is. Without a server name it is the local machine.
 */
public class ServiceBase {

    private final InetAddress _address;
    private final long _port;
    private Socket _socket;

    public ServiceBase() throws UnknownHostException {
        this(null, 0, true);
    }

    public ServiceBase(String server, long port, boolean useTcp) throws UnknownHostException {
        _address = server == null || server.isEmpty() ? InetAddress.getLoopbackAddress() : InetAddress.getByName(server);
        _port = port;
    }

    public String getServerName() {
        return _address.getHostName();
    }

    public long getPort() {
        return _port;
    }

    /**
     * Calls the service's method (overload 1); a failure to reach the service is a ManagementException.
     */
    public synchronized Object Invoke(String methodName, Object... arguments) throws Exception {
        try {
            if (_socket == null) {
                _socket = new Socket(_address, (int) _port);
            }
            return RPCService.Invoke(_socket, methodName, 1, arguments);
        } catch (IOException e) {
            dispose();
            throw new ManagementException("The service on " + _address.getHostAddress() + ":" + _port + " cannot be reached: " + e.getMessage(), e);
        }
    }

    public synchronized void dispose() {
        if (_socket != null) {
            try {
                _socket.close();
            } catch (IOException e) {
            }
            _socket = null;
        }
    }
}
