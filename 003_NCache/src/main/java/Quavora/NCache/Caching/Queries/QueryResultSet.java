package Quavora.NCache.Caching.Queries;

import java.util.ArrayList;

/**
 * The items a continuous query matches when it is registered: their keys and, when the entries
 * were asked for, their values in the same order (else null).
 */
public class QueryResultSet {

    private final String _cqId;
    private final ArrayList<Object> _keys = new ArrayList<>();
    private final ArrayList<Object> _values;

    public QueryResultSet(String cqId, boolean withValues) {
        _cqId = cqId;
        _values = withValues ? new ArrayList<>() : null;
    }

    public String getCQId() {
        return _cqId;
    }

    public ArrayList<Object> getKeys() {
        return _keys;
    }

    public ArrayList<Object> getValues() {
        return _values;
    }

    public void Add(Object key, Object value) {
        _keys.add(key);
        if (_values != null) {
            _values.add(value);
        }
    }
}
