/*
 * Flags packed into one byte; after construction bits are only ever added.
 */
package Quavora.NCache.Common;

import java.io.Serializable;

/**
 * Eight flag bits kept with an item.
 */
public class BitSet implements Serializable {

    private byte _bits;

    public BitSet() {
    }

    public BitSet(byte bits) {
        _bits = bits;
    }

    public void SetBit(byte bit) {
        _bits |= bit;
    }

    public boolean IsBitSet(byte bit) {
        // Every bit of the mask must be set: with bits 5, mask 1 gives true and mask 3 false.
        return (_bits & bit) == bit;
    }

    public byte getData() {
        return _bits;
    }
}
