/*
 * Tests that items inserted with file or key dependencies leave a local cache once the watched
 * path or keys change, and stay while nothing changes. Each test gets a fresh cache from start,
 * and stop disposes it afterwards.
 */
package Quavora.NCache.Caching.AutoExpiration;

import static org.junit.jupiter.api.Assertions.*;

import Quavora.NCache.Caching.Cache;
import Quavora.NCache.Caching.Caches;

import com.quavora.jvcache.runtime.exceptions.OperationFailedException;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DependencyExpirationTest {

    /**
     * Replaced before every test by start, so no item or dependency carries over from one test to
     * the next.
     */
    private Cache cache;

    @BeforeEach
    void start() throws Exception {
        cache = Caches.local("deps");
    }

    @AfterEach
    void stop() {
        cache.dispose();
    }

    @Test
    void fileDependencyRemovesTheItemWhenTheFileOrFolderChanges(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("price.txt"), "10");
        // Watches an existing file; the folder and the not-yet-existing path below are watched
        // through the same FileDependency type.
        Caches.insert(cache, "file", "10", new FileDependency(file.toString()));
        Path folder = Files.createDirectory(dir.resolve("folder"));
        Caches.insert(cache, "folder", "all", new FileDependency(folder.toString()));
        // The path does not exist at insert time; creating it at the end of the test has to count
        // as a change.
        Caches.insert(cache, "missing", "none", new FileDependency(dir.resolve("later.txt").toString()));

        // Gives the expiration manager more than one 1-second clean interval, so the count of 3
        // shows no dependency fires while nothing has changed.
        Thread.sleep(1500);
        assertEquals(3, cache.getCount());

        // Only the modification time moves, 5 seconds ahead, while the content stays "10", so the
        // removal shows the dependency reacts to the time stamp.
        file.toFile().setLastModified(file.toFile().lastModified() + 5000);
        assertTrue(Caches.waitUntil(() -> cache.Get("file") == null, 5000));
        File added = folder.resolve("new.txt").toFile();
        // Adding a file inside the folder comes before the folder's time stamp is pushed ahead, so
        // both kinds of folder change happen before the wait.
        added.createNewFile();
        folder.toFile().setLastModified(folder.toFile().lastModified() + 5000);
        assertTrue(Caches.waitUntil(() -> cache.Get("folder") == null, 5000));
        Files.writeString(dir.resolve("later.txt"), "now");
        assertTrue(Caches.waitUntil(() -> cache.Get("missing") == null, 5000));
    }

    @Test
    void keyDependencyRemovesTheItemWhenAKeyChangesOrGoes() throws Exception {
        Caches.insert(cache, "a", 1, null);
        Caches.insert(cache, "b", 2, null);
        // "sum" depends on both "a" and "b"; a change to either one is enough to drop it.
        Caches.insert(cache, "sum", 3, new KeyDependency(new String[]{"a", "b"}));
        Thread.sleep(1500);
        assertEquals(3, cache.Get("sum"));

        // Storing "a" again, here with a new value, counts as a change of the key.
        Caches.insert(cache, "a", 10, null);
        assertTrue(Caches.waitUntil(() -> cache.Get("sum") == null, 5000));

        // "sum" is stored again with a new dependency, because the earlier item was removed with
        // the first change.
        Caches.insert(cache, "sum", 12, new KeyDependency(new String[]{"a", "b"}));
        // Removing a watched key also drops the dependent item.
        cache.Remove("b", Caches.context());
        assertTrue(Caches.waitUntil(() -> cache.Get("sum") == null, 5000));

        // "b" was removed just above, so a dependency on a key that is not in the cache makes the
        // insert fail.
        assertThrows(OperationFailedException.class, () -> Caches.insert(cache, "sum", 12, new KeyDependency("b")));
    }
}
