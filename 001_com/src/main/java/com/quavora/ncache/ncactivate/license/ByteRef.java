/*
 * Holds a byte array so that a callee can work on it through this reference.
 */
package com.quavora.ncache.ncactivate.license;

public class ByteRef {

    public byte[] data;

    public ByteRef() {
    }

    public ByteRef(int size) {
        data = new byte[size];
    }
}
