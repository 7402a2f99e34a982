package Quavora.NCache.Caching;

import java.io.Serializable;

/**
 * A value as a client stores it: the client's serialized bytes.
 */
public class UserBinaryObject implements Serializable {

    private final byte[] _data;

    public UserBinaryObject(byte[] data) {
        _data = data;
    }

    public byte[] GetFullObject() {
        return _data;
    }
}
