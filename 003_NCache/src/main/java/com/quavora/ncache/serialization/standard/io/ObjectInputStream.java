/*
 * A standard java.io.ObjectInputStream that is also an NCacheObjectInput, so it can be passed to
 * ICompactSerializable.deserialize.
 */
package com.quavora.ncache.serialization.standard.io;

import com.quavora.ncache.serialization.core.io.NCacheObjectInput;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads what ObjectOutputStream wrote for a cache.
 */
public class ObjectInputStream extends java.io.ObjectInputStream implements NCacheObjectInput {

    public ObjectInputStream(InputStream in, String context) throws IOException {
        super(in);
    }
}
