/*
 * A map from OperationContextFieldName to arbitrary values that travels with an operation. Adding
 * a field again replaces its value, and reading an absent field gives null. Contains tells an
 * absent field from one stored as null.
 */
package Quavora.NCache.Caching;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Values that travel with a cache operation, by field name.
 */
public class OperationContext implements Serializable, Cloneable {

    private HashMap<OperationContextFieldName, Object> _fieldValueTable = new HashMap<>();

    public OperationContext() {
    }

    public OperationContext(OperationContextFieldName fieldName, Object fieldValue) {
        _fieldValueTable.put(fieldName, fieldValue);
    }

    public void Add(OperationContextFieldName fieldName, Object fieldValue) {
        _fieldValueTable.put(fieldName, fieldValue);
    }

    public Object GetValueByField(OperationContextFieldName fieldName) {
        return _fieldValueTable.get(fieldName);
    }

    public boolean Contains(OperationContextFieldName fieldName) {
        return _fieldValueTable.containsKey(fieldName);
    }

    public void RemoveValueByField(OperationContextFieldName fieldName) {
        _fieldValueTable.remove(fieldName);
    }

    @Override
    public Object clone() {
        try {
            OperationContext copy = (OperationContext) super.clone();
            // Copies the table, so fields added to or removed from the copy leave the original
            // alone; the values themselves stay shared.
            copy._fieldValueTable = new HashMap<>(_fieldValueTable);
            return copy;
        } catch (CloneNotSupportedException e) {
            // Cannot happen, since the class implements Cloneable.
            throw new AssertionError(e);
        }
    }
}
