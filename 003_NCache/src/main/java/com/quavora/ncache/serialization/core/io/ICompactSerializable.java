package com.quavora.ncache.serialization.core.io;

import java.io.IOException;
import java.io.Serializable;

/**
 * An object that writes and reads its own state in a fixed order.
 */
public interface ICompactSerializable extends Serializable {

    void serialize(NCacheObjectOutput writer) throws IOException;

    void deserialize(NCacheObjectInput reader) throws ClassNotFoundException, IOException;
}
