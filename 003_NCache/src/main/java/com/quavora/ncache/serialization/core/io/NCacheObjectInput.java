/*
 * Marks an ObjectInput as this program's reader; it adds no methods.
 */
package com.quavora.ncache.serialization.core.io;

import java.io.ObjectInput;

public interface NCacheObjectInput extends ObjectInput {
}
