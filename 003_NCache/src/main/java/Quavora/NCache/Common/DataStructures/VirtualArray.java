package Quavora.NCache.Common.DataStructures;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A byte array kept in segments, so that a large one needs no single large block; the data of a
 * stream. Every segment but the last is full.
 */
public class VirtualArray implements Serializable {

    private static final int SegmentSize = 80 * 1024;

    private final ArrayList<byte[]> _segments = new ArrayList<>();
    private int _size;

    public int getSize() {
        return _size;
    }

    /**
     * The segments, in order.
     */
    public List<byte[]> getBaseArray() {
        return _segments;
    }

    /**
     * Copies length bytes of src from srcOffset to dstOffset; the array grows to hold them.
     */
    public void CopyData(byte[] src, int srcOffset, int dstOffset, int length) {
        Grow(dstOffset + length);
        while (length > 0) {
            byte[] segment = _segments.get(dstOffset / SegmentSize);
            int start = dstOffset % SegmentSize;
            int count = Math.min(length, segment.length - start);
            System.arraycopy(src, srcOffset, segment, start, count);
            srcOffset += count;
            dstOffset += count;
            length -= count;
        }
    }

    /**
     * The bytes from offset on, at most length of them, as a new array.
     */
    public VirtualArray Read(int offset, int length) {
        VirtualArray result = new VirtualArray();
        for (int copied = 0; copied < Math.min(length, _size - offset); ) {
            byte[] segment = _segments.get((offset + copied) / SegmentSize);
            int start = (offset + copied) % SegmentSize;
            int count = Math.min(length - copied, segment.length - start);
            result.CopyData(segment, start, copied, count);
            copied += count;
        }
        return result;
    }

    private void Grow(int size) {
        while (_size < size) {
            if (_segments.isEmpty() || _segments.get(_segments.size() - 1).length == SegmentSize) {
                _segments.add(new byte[0]);
            }
            int last = _segments.size() - 1;
            int length = Math.min(SegmentSize, _segments.get(last).length + size - _size);
            _size += length - _segments.get(last).length;
            _segments.set(last, Arrays.copyOf(_segments.get(last), length));
        }
    }
}
