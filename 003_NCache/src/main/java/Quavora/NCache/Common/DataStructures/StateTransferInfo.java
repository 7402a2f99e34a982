package Quavora.NCache.Common.DataStructures;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A bridge's state transfer as it tells a source cache: its status and the keys still to send.
 */
public class StateTransferInfo implements Serializable {

    private StateTransferStatus _status;
    private ArrayList _transferableKeys;

    public StateTransferStatus getStatus() {
        return _status;
    }

    public void setStatus(StateTransferStatus value) {
        _status = value;
    }

    public ArrayList getTransferableKeys() {
        return _transferableKeys;
    }

    public void setTransferableKeys(ArrayList value) {
        _transferableKeys = value;
    }
}
