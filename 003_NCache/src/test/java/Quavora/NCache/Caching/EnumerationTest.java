/*
 * Tests that a key enumeration comes in chunks covering the keys present when it began, and that
 * asking again after a disposed enumeration starts it over.
 */
package Quavora.NCache.Caching;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Common.DataStructures.EnumerationDataChunk;
import Quavora.NCache.Common.DataStructures.EnumerationPointer;

import java.util.HashSet;
import java.util.Set;
import org.junit.jupiter.api.Test;

class EnumerationTest {

    @Test
    void chunksOfKeysCoverTheSnapshotToTheLastAndADisposedEnumerationStartsAgain() throws Exception {
        Cache cache = Caches.local("enumeration");
        try {
            for (int i = 0; i < 2500; i++) {
                Caches.insert(cache, "k" + i, i, null);
            }
            // An empty id with chunk id -1 starts a new enumeration.
            EnumerationPointer pointer = new EnumerationPointer("", -1);
            Set<String> keys = new HashSet<>();
            int chunks = 0;
            do {
                EnumerationDataChunk chunk = cache.GetNextChunk(pointer, Caches.context());
                keys.addAll(chunk.getData());
                // Chunk ids count up from 0, one per call.
                assertEquals(chunks++, chunk.getPointer().getChunkId());
                pointer = chunk.getPointer();
                // Keys added during the enumeration do not reach it: the 2500 collected keys are
                // those present at its start.
                Caches.insert(cache, "late" + chunks, 0, null);
            } while (!pointer.isDisposable());
            // Chunks hold 1000 keys (checked below), so 2500 keys arrive as 1000, 1000 and 500,
            // and the third pointer is disposable.
            assertEquals(3, chunks);
            assertEquals(2500, keys.size());
            assertTrue(keys.contains("k2499"));

            EnumerationPointer second = new EnumerationPointer("second", -1);
            assertEquals(1000, cache.GetNextChunk(second, Caches.context()).getData().size());
            // Marking the pointer disposable makes the next call return no keys and end the
            // "second" enumeration.
            second.setDisposable(true);
            second.setSocketServerDispose(true);
            assertTrue(cache.GetNextChunk(second, Caches.context()).getData().isEmpty());
            // Chunk 1 of the disposed "second" enumeration is asked for, but it starts over at
            // chunk 0 from the first keys.
            EnumerationDataChunk again = cache.GetNextChunk(new EnumerationPointer("second", 1), Caches.context());
            assertEquals(0, again.getPointer().getChunkId());
            assertTrue(again.getData().contains("k0"));
        } finally {
            cache.dispose();
        }
    }
}
