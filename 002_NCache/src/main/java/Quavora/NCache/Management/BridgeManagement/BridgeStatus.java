package Quavora.NCache.Management.BridgeManagement;

import java.io.Serializable;

/**
 * A bridge's status: 0 not registered, 3 stopped, 5 running, 7 not known (the service did not
 * answer).
 */
public class BridgeStatus implements Serializable {

    private final byte _status;

    public BridgeStatus(byte status) {
        _status = status;
    }

    public byte getStatus() {
        return _status;
    }
}
