/*
 * Copies the id, the chunk id and the disposable flag between the in-memory enumeration pointer
 * and its protobuf message, in both directions.
 */
package Quavora.NCache.Common.Util;

import Quavora.NCache.Common.DataStructures.EnumerationPointer;

import com.quavora.ncache.common.protobuf.EnumerationPointerProtocol;

/**
 * An enumeration pointer to and from its wire form.
 */
public class EnumerationPointerConversionUtil {

    public static EnumerationPointerProtocol.EnumerationPointer ConvertToProtobufEnumerationPointer(EnumerationPointer pointer) {
        // The pointer's disposable flag travels in the message's IsDisposed field.
        return EnumerationPointerProtocol.EnumerationPointer.newBuilder()
                .setId(pointer.getId())
                .setChunkId(pointer.getChunkId())
                .setIsDisposed(pointer.isDisposable())
                .build();
    }

    public static EnumerationPointer GetFromProtobufEnumerationPointer(EnumerationPointerProtocol.EnumerationPointer pointer) {
        EnumerationPointer result = new EnumerationPointer(pointer.getId(), pointer.getChunkId());
        // Set after construction because the constructor takes only the id and the chunk id;
        // skipping this line would drop the flag.
        result.setDisposable(pointer.getIsDisposed());
        return result;
    }
}
