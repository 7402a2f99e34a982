/*
 * Marks an ObjectOutput as this program's writer; it adds no methods.
 */
package com.quavora.ncache.serialization.core.io;

import java.io.ObjectOutput;

public interface NCacheObjectOutput extends ObjectOutput {
}
