/*
 * Tests streams in the cache: a writer handle writes a 200,000-byte value in two pieces, and while
 * a writer holds the stream no reader opens it, while a reader holds it no writer opens it and the
 * reader cannot write. A read past the end returns only the bytes left, as a VirtualArray of
 * byte[] segments.
 */
package Quavora.NCache.Caching;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Caching.EvictionPolicies.PriorityEvictionHint;
import Quavora.NCache.Common.DataStructures.VirtualArray;
import Quavora.NCache.Common.Enum.StreamModes;

import com.quavora.jvcache.runtime.CacheItemPriority;
import com.quavora.jvcache.runtime.exceptions.StreamException;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import org.junit.jupiter.api.Test;
import tangible.RefObject;

class StreamTest {

    @Test
    void aWriterWritesPiecesAloneAndReadersReadThemWithTheirHandles() throws Exception {
        Cache cache = Caches.local("streams");
        try {
            OperationContext context = Caches.context();
            byte[] data = new byte[200_000];
            for (int i = 0; i < data.length; i++) {
                // i * 31 cut to a byte gives a repeating pattern, so a piece read from the wrong
                // place would not match.
                data[i] = (byte) (i * 31);
            }
            // Returns the handle that the writes and CloseStream below need.
            String writer = cache.OpenStream("video", StreamModes.forValue(2), "media", null, null, new PriorityEvictionHint(CacheItemPriority.forValue(0)), context);
            // The two offsets are equal in each write, so every byte lands in the stream at its
            // own index in data: 0 to 120,000, then 120,000 to 200,000.
            cache.WriteToStream("video", writer, data, 0, 0, 120_000, context);
            cache.WriteToStream("video", writer, data, 120_000, 120_000, 80_000, context);
            assertThrows(StreamException.class, () -> cache.OpenStream("video", StreamModes.Read, null, null, null, null, context), "the writer holds the stream");
            cache.CloseStream("video", writer, context);

            String reader = cache.OpenStream("video", StreamModes.Read, null, null, null, null, context);
            assertThrows(StreamException.class, () -> cache.OpenStream("video", StreamModes.Write, null, null, null, null, context), "a reader holds the stream");
            assertThrows(StreamException.class, () -> cache.WriteToStream("video", reader, data, 0, 0, 1, context), "a reader does not write");
            // The writer handle was closed above, so reading with it fails.
            assertThrows(StreamException.class, () -> cache.ReadFromStream(new RefObject<>(null), "video", writer, 0, 1, context), "a closed handle");

            RefObject<VirtualArray> buffer = new RefObject<>(null);
            // 300,000 bytes are asked for from offset 50,000, but only 200,000 - 50,000 = 150,000
            // remain.
            assertEquals(150_000, cache.ReadFromStream(buffer, "video", reader, 50_000, 300_000, context));
            ByteArrayOutputStream read = new ByteArrayOutputStream();
            // Each base-array element is one byte[] segment; joined in order they give the bytes
            // read.
            for (Object segment : buffer.argvalue.getBaseArray()) {
                read.write((byte[]) segment);
            }
            assertArrayEquals(Arrays.copyOfRange(data, 50_000, 200_000), read.toByteArray());
            // At the end of the stream a read returns 0 bytes.
            assertEquals(0, cache.ReadFromStream(buffer, "video", reader, 200_000, 10, context));
        } finally {
            cache.dispose();
        }
    }
}
