package Quavora.NCache.Common.DataStructures;

import java.util.List;

/**
 * A chunk of an enumeration: keys, and the pointer to ask for the next one with.
 */
public class EnumerationDataChunk {

    private final List<String> _data;
    private final EnumerationPointer _pointer;

    public EnumerationDataChunk(List<String> data, EnumerationPointer pointer) {
        _data = data;
        _pointer = pointer;
    }

    public List<String> getData() {
        return _data;
    }

    public EnumerationPointer getPointer() {
        return _pointer;
    }
}
