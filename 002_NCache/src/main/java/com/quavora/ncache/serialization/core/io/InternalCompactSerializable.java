package com.quavora.ncache.serialization.core.io;

import com.quavora.ncache.serialization.standard.io.CompactReader;
import com.quavora.ncache.serialization.standard.io.CompactWriter;

import java.io.IOException;

/**
 * An object of this program's own that writes and reads its state in a fixed order.
 */
public interface InternalCompactSerializable {

    void Deserialize(CompactReader reader) throws IOException, ClassNotFoundException;

    void Serialize(CompactWriter writer) throws IOException;
}
