package com.quavora.ncache.serialization.standard.io;

import com.quavora.ncache.serialization.core.io.NCacheObjectOutput;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes objects for a cache; the context names the cache whose types are written.
 */
public class ObjectOutputStream extends java.io.ObjectOutputStream implements NCacheObjectOutput {

    public ObjectOutputStream(OutputStream out, String context) throws IOException {
        super(out);
    }
}
