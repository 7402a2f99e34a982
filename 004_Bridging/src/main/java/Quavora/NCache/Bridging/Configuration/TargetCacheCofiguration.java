package Quavora.NCache.Bridging.Configuration;

import java.io.Serializable;

/**
 * A cache the bridge replicates to: its id, the server its cache service runs on and its client
 * port, and its status (active or passive).
 */
public class TargetCacheCofiguration implements Serializable {

    private String _cacheId;
    private String _server;
    private int _port;
    private String _status = "passive";

    public String getCacheId() {
        return _cacheId;
    }

    public void setCacheId(String value) {
        _cacheId = value;
    }

    public String getServer() {
        return _server;
    }

    public void setServer(String value) {
        _server = value;
    }

    public int getPort() {
        return _port;
    }

    public void setPort(int value) {
        _port = value;
    }

    public String getStatus() {
        return _status;
    }

    public void setStatus(String value) {
        _status = value.toLowerCase();
    }
}
