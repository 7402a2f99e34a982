/*
 * Serializes one object graph to a byte array and back through this package's object streams,
 * passing the cache context on to them. Each call opens a fresh stream, so no stream state carries
 * over between calls.
 */
package com.quavora.ncache.serialization.standard;

import com.quavora.ncache.serialization.standard.io.ObjectInputStream;
import com.quavora.ncache.serialization.standard.io.ObjectOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Turns objects into bytes and back, as both ends of this program read them.
 */
public class CompactBinaryFormatter {

    public static byte[] toByteBuffer(Object graph, String cacheContext) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(buffer, cacheContext)) {
            out.writeObject(graph);
        }
        // The buffer is read only after try-with-resources closes the stream, because closing
        // flushes the stream's buffered bytes into it.
        return buffer.toByteArray();
    }

    public static Object fromByteBuffer(byte[] buffer, String cacheContext) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(buffer), cacheContext)) {
            return in.readObject();
        }
    }
}
