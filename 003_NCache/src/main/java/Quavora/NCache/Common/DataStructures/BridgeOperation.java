/*
 * Carries one operation code, the key it applies to, optional data with its size, and the
 * high-precision time the operation happened. As an IOptimizedQueueOperation it reports its size
 * and data to the queue holding it. The key and size can change after construction; the code, data
 * and time stamp cannot.
 */
package Quavora.NCache.Common.DataStructures;

import Quavora.NCache.Common.Stats.HPTime;

import java.io.Serializable;

/**
 * A cache operation on its way through a bridge, stamped with the time it happened.
 */
public class BridgeOperation implements IOptimizedQueueOperation, Serializable {

    private final BridgeOpCodes _opCode;
    private String _key;
    private final Object _data;
    private int _size;
    private final HPTime _bridgeOpTimeStamp;
    private boolean _isStateTransferOperation;
    /**
     * No setter exists here, so it starts false and nothing in this class changes it.
     */
    private boolean _doWriteBehind;

    public BridgeOperation(BridgeOpCodes opCode, String key, HPTime bridgeOpTimeStamp) {
        // Key-only operations carry no data and a size of 0.
        this(opCode, key, null, 0, bridgeOpTimeStamp);
    }

    public BridgeOperation(BridgeOpCodes opCode, String key, Object data, int size, HPTime bridgeOpTimeStamp) {
        _opCode = opCode;
        _key = key;
        _data = data;
        _size = size;
        _bridgeOpTimeStamp = bridgeOpTimeStamp;
    }

    public BridgeOpCodes getOpCode() {
        return _opCode;
    }

    public String getKey() {
        return _key;
    }

    public void setKey(String value) {
        _key = value;
    }

    @Override
    public Object getData() {
        return _data;
    }

    @Override
    public int getSize() {
        return _size;
    }

    public void setSize(int value) {
        _size = value;
    }

    public HPTime getBridgeOpTimeStamp() {
        return _bridgeOpTimeStamp;
    }

    public boolean getIsStateTransferOperation() {
        return _isStateTransferOperation;
    }

    public void setIsStateTransferOperation(boolean value) {
        _isStateTransferOperation = value;
    }

    public boolean getDoWriteBehind() {
        return _doWriteBehind;
    }
}
