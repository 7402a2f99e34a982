package Quavora.NCache.Caching.Queries;

import java.util.ArrayList;
import java.util.List;

/**
 * A continuous query whose result changed, with the clients to tell.
 */
public class CQCallbackInfo {

    private final String _cqId;
    private final ArrayList<String> _clientIds = new ArrayList<>();

    public CQCallbackInfo(String cqId) {
        _cqId = cqId;
    }

    public String getCQId() {
        return _cqId;
    }

    public List<String> getClientIds() {
        return _clientIds;
    }
}
