package Quavora.NCache.Caching.Topologies.Clustered.Operations;

import java.io.Serializable;

/**
 * A piece written to a stream, as another cache replays it: length bytes of the buffer from
 * srcOffset, at dstOffset in the stream.
 */
public class WriteToStreamOperation implements Serializable {

    private final String _key;
    private final String _lockHandle;
    private final byte[] _buffer;
    private final int _srcOffset;
    private final int _dstOffset;
    private final int _length;

    public WriteToStreamOperation(String key, String lockHandle, byte[] buffer, int srcOffset, int dstOffset, int length) {
        _key = key;
        _lockHandle = lockHandle;
        _buffer = buffer;
        _srcOffset = srcOffset;
        _dstOffset = dstOffset;
        _length = length;
    }

    public String getKey() {
        return _key;
    }

    public String getLockHandle() {
        return _lockHandle;
    }

    public byte[] getBuffer() {
        return _buffer;
    }

    public int getSrcOffset() {
        return _srcOffset;
    }

    public int getDstOffset() {
        return _dstOffset;
    }

    public int getLength() {
        return _length;
    }
}
