/*
 * Wraps an ObjectInput so that InternalCompactSerializable implementations read their fields one
 * object at a time.
 */
package com.quavora.ncache.serialization.standard.io;

import java.io.IOException;
import java.io.ObjectInput;

public class CompactReader {

    private final ObjectInput _input;

    public CompactReader(ObjectInput input) {
        _input = input;
    }

    public Object ReadObject() throws IOException, ClassNotFoundException {
        return _input.readObject();
    }
}
