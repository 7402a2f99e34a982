/*
 * Wraps an ObjectOutput so that InternalCompactSerializable implementations write their fields one
 * object at a time.
 */
package com.quavora.ncache.serialization.standard.io;

import java.io.IOException;
import java.io.ObjectOutput;

public class CompactWriter {

    private final ObjectOutput _output;

    public CompactWriter(ObjectOutput output) {
        _output = output;
    }

    public void WriteObject(Object graph) throws IOException {
        _output.writeObject(graph);
    }
}
