package Quavora.NCache.Caching;

import Quavora.NCache.Common.BitSet;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An item's value together with the callbacks registered on it; the cache keeps it as the value.
 */
public class CallbackEntry implements Serializable {

    private final Object _value;
    private final BitSet _flag;
    private final ArrayList<CallbackInfo> _itemRemovedListeners = new ArrayList<>();
    private final ArrayList<CallbackInfo> _itemUpdateListeners = new ArrayList<>();

    public CallbackEntry(Object value, BitSet flag) {
        _value = value;
        _flag = flag;
    }

    public Object getValue() {
        return _value;
    }

    public BitSet getFlag() {
        return _flag;
    }

    public void AddItemRemoveCallback(CallbackInfo callback) {
        _itemRemovedListeners.add(callback);
    }

    public ArrayList<CallbackInfo> getItemRemoveCallbackListener() {
        return _itemRemovedListeners;
    }

    /**
     * The client's callback for a write-behind completion; none is ever kept, as this cache has
     * no write-behind.
     */
    public Object getWriteBehindOperationCompletedCallback() {
        return null;
    }

    public void AddItemUpdateCallback(CallbackInfo callback) {
        _itemUpdateListeners.add(callback);
    }

    public ArrayList<CallbackInfo> getItemUpdateCallbackListener() {
        return _itemUpdateListeners;
    }

    /**
     * The same callbacks on another value.
     */
    public CallbackEntry WithValue(Object value, BitSet flag) {
        CallbackEntry entry = new CallbackEntry(value, flag);
        entry._itemRemovedListeners.addAll(_itemRemovedListeners);
        entry._itemUpdateListeners.addAll(_itemUpdateListeners);
        return entry;
    }
}
