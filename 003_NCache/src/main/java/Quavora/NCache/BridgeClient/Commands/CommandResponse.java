/*
 * Wraps one protobuf Response from the bridge server. setResult must be called first, because each
 * getter except getValue and getKeyValueDic reads _result and throws NullPointerException without
 * it. ParseResponse then picks the serialized payload according to the response type, and getValue
 * returns it.
 */
package Quavora.NCache.BridgeClient.Commands;

import com.quavora.jvcache.runtime.exceptions.OperationFailedException;
import com.quavora.ncache.common.protobuf.ResponseProtocol;

import java.util.HashMap;

/**
 * An answer or event from the bridge server.
 */
public class CommandResponse {

    private final boolean _brokerReset;
    private final String _resetServerIp;
    private ResponseProtocol.Response _result;
    private byte[] _value;

    public CommandResponse(boolean brokerReset, String resetServerIp) {
        _brokerReset = brokerReset;
        _resetServerIp = resetServerIp;
    }

    public void setResult(ResponseProtocol.Response result) {
        _result = result;
    }

    public long getRequestId() {
        return _result.getRequestId();
    }

    public ResponseProtocol.Response.Type getType() {
        return _result.getResponseType();
    }

    public boolean getStartReplication() {
        return _result.getBridgeInitResponse().getStartReplication();
    }

    /**
     * Raises the server's error; otherwise takes the serialized value that the answer carries.
     */
    public void ParseResponse() throws OperationFailedException {
        // Sync-time, state-transfer-info and key-list answers store their bytes; any other type
        // leaves _value as it was, null unless set before.
        switch (_result.getResponseType()) {
            case EXCEPTION:
                // An EXCEPTION answer becomes an OperationFailedException with the server's
                // message, and _value is left unchanged.
                throw new OperationFailedException(_result.getException().getMessage());
            case BRIDGE_SYNC_TIME:
                _value = _result.getBridgeSyncTimeResponse().getSerializedInfo().toByteArray();
                break;
            case BRIDGE_GET_STATE_TRANSFER_INFO:
                _value = _result.getBridgeStateTransferInfoResponse().getSerializedInfo().toByteArray();
                break;
            case BRIDGE_GET_TRANSFERABLE_KEY_LIST:
                _value = _result.getBridgeTransferableKeyListResponse().getKeyList().toByteArray();
                break;
            default:
                break;
        }
    }

    public byte[] getValue() {
        return _value;
    }

    /**
     * The results of a bulk by key; the bridge reports none.
     */
    public HashMap getKeyValueDic() {
        // Returns a new empty map on every call.
        return new HashMap();
    }
}
