/*
 * Identifies a cache node by IP address and port, with final fields and value equality, so it can
 * key maps and sets and go through Java serialization.
 */
package Quavora.NCache.Common.Net;

import java.io.Serializable;
import java.net.InetAddress;
import java.util.Objects;

/**
 * The address of a cache node: IP address and port.
 */
public class Address implements Serializable {

    private final InetAddress _ipAddress;
    private final int _port;

    public Address(InetAddress ipAddress, int port) {
        _ipAddress = ipAddress;
        _port = port;
    }

    public InetAddress getIpAddress() {
        return _ipAddress;
    }

    public int getPort() {
        return _port;
    }

    @Override
    public boolean equals(Object obj) {
        // Equal only when both the IP and the port match; Objects.equals lets two null IPs compare
        // equal.
        return obj instanceof Address && Objects.equals(_ipAddress, ((Address) obj)._ipAddress) && _port == ((Address) obj)._port;
    }

    @Override
    public int hashCode() {
        return Objects.hash(_ipAddress, _port);
    }

    @Override
    public String toString() {
        return _ipAddress.getHostAddress() + ":" + _port;
    }
}
