/*
 * Holds the state of one client connection: the socket, the client id, the cache id it is bound
 * to, its command executer and its open enumeration pointers. InitializeCommand fills the id, the
 * executer and the cache id, and registers the connection in ConnectionManager.ConnectionTable.
 * dispose undoes all of this, and OnCacheStopped drops only the executer. The executer is swapped
 * out under this object's lock, so whichever call takes it is the one that disposes it.
 */
package Quavora.NCache.SocketServer;

import Quavora.NCache.Common.DataStructures.EnumerationPointer;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;

/**
 * One client connection: its socket, its id and what it is bound to.
 */
public class ClientManager {

    private final Socket _clientSocket;
    private String _clientID;
    private String _uniqueCacheID;
    private boolean _isBridgeSourceClient;
    private ICommandExecuter _cmdExecuter;
    /**
     * Open enumerators by name. dispose hands each one back to the executer before the executer is
     * released.
     */
    private final HashMap<String, EnumerationPointer> _enumerationPointers = new HashMap<>();
    public boolean IsDotNetClient;

    public ClientManager(Socket clientSocket) {
        _clientSocket = clientSocket;
    }

    public Socket getClientSocket() {
        return _clientSocket;
    }

    public String getClientID() {
        return _clientID;
    }

    public void setClientID(String value) {
        _clientID = value;
    }

    public String getUniqueCacheID() {
        return _uniqueCacheID;
    }

    public void setUniqueCacheID(String value) {
        _uniqueCacheID = value;
    }

    public void setIsBridgeSourceClient(boolean value) {
        _isBridgeSourceClient = value;
    }

    public ICommandExecuter getCmdExecuter() {
        return _cmdExecuter;
    }

    public void setCmdExecuter(ICommandExecuter value) {
        _cmdExecuter = value;
    }

    public HashMap<String, EnumerationPointer> getEnumerationPointers() {
        return _enumerationPointers;
    }

    /**
     * The cache this client uses stopped: the client is no longer bound to it.
     */
    public void OnCacheStopped(String cacheId) {
        ICommandExecuter executer;
        synchronized (this) {
            // Taking the executer and clearing the field in one locked step means a concurrent
            // dispose or OnCacheStopped finds null and does not dispose the same executer again.
            // The dispose call itself runs outside the lock.
            executer = _cmdExecuter;
            _cmdExecuter = null;
        }
        if (executer != null) {
            executer.dispose();
        }
    }

    /**
     * Closes the connection, frees the client's enumerators and unbinds it.
     */
    public void dispose() {
        synchronized (ConnectionManager.ConnectionTable) {
            // Only removes the table entry while it still points to this connection. When
            // InitializeCommand has already mapped the id to a newer connection, disposing this
            // older one leaves the newer entry in place.
            if (_clientID != null && ConnectionManager.ConnectionTable.get(_clientID) == this) {
                ConnectionManager.ConnectionTable.remove(_clientID);
            }
        }
        ICommandExecuter executer;
        synchronized (this) {
            executer = _cmdExecuter;
            _cmdExecuter = null;
        }
        if (executer != null) {
            try {
                // Enumerators are released before the disconnect notice. An exception from either
                // step is logged and skips the rest of the block, but executer.dispose below still
                // runs.
                for (EnumerationPointer pointer : _enumerationPointers.values()) {
                    executer.DisposeEnumerator(pointer);
                }
                executer.OnClientDisconnected(_clientID, _uniqueCacheID);
            } catch (Exception e) {
                SocketServer.getLogger().getNCacheLog().Error("ClientManager.dispose", e.toString());
            }
            executer.dispose();
        }
        try {
            // Closing the socket comes last and a close failure is ignored, so dispose never
            // throws from here. A second dispose finds no executer and only closes the socket
            // again.
            _clientSocket.close();
        } catch (IOException e) {
        }
    }
}
