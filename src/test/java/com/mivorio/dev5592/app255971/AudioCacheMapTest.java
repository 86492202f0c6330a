/*
 * Unit tests of AudioCacheMap that run without services. Each map is built with a capacity and an
 * optional delete callback. Entries are created by setStatus or setItemStatusWithProgress, and
 * reads such as getStatus count as a use in the eviction order. The tests cover the status
 * listener, the persistent flag behind isCached, eviction past capacity, merge by timestamp, and
 * the round trip through toJson and fromJson.
 */
package com.mivorio.dev5592.app255971;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The cache map's rules: status and kept files, eviction, merge, and the saved form.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private static final String A = "http://localhost:8766/a/episode.mp3";
    private static final String B = "http://localhost:8766/b/episode.mp3";
    private static final String C = "http://localhost:8766/c.mp3";

    @Test
    public void statusChangesAreHeardOnceAndKeptFilesFollowThePersistenceFlag() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        final List<String> heard = new ArrayList<>();
        // Each notification is recorded as "uri state", so both the count and the content can be
        // checked.
        map.statusListener = (uri, state) -> heard.add(uri + " " + state);

        assertFalse(map.isTracked(A));
        assertEquals(CacheItem.CacheState.NONE, map.getStatus(A));
        assertEquals(-1, map.getProgress(A));
        assertSame(CacheItem.empty(), map.getCacheItem(A));

        map.setStatus(A, CacheItem.CacheState.DOWNLOADING);
        map.setStatus(A, CacheItem.CacheState.DOWNLOADING);
        map.setStatus(A, CacheItem.CacheState.DOWNLOADED);
        // Three calls produce only two notifications, because the second DOWNLOADING repeats the
        // current status and is not reported.
        assertEquals(2, heard.size());
        assertEquals(A + " DOWNLOADED", heard.get(1));
        // A DOWNLOADED entry does not count as cached on its own; isCached becomes true only after
        // setPersistent(A, true), checked here after a later change to PLAYING.
        assertFalse(map.isCached(A));
        map.setPersistent(A, true);
        map.setStatus(A, CacheItem.CacheState.PLAYING);
        assertTrue(map.isCached(A));

        // Two episodes with the same file name get their own files; a stored path is its own path.
        assertNotEquals(map.getFilePath(A), map.getFilePath(B));
        assertEquals(map.getFilePath(A), map.getCacheItem(A).path);
        // Given a path that is already stored, getFilePath returns it unchanged instead of
        // deriving a new one from it.
        assertEquals(map.getCacheItem(A).path, map.getFilePath(map.getCacheItem(A).path));
    }

    @Test
    public void addingPastCapacityEvictsTheEntryUsedLongestAgoAndDeletesItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        // The callback gets the key, the path and a result flag; the flag is true below because
        // the file existed and was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, result) -> deleted.add(key + " " + path + " " + result));
        map.setStatus(A, CacheItem.CacheState.DOWNLOADED);
        map.setStatus(B, CacheItem.CacheState.DOWNLOADED);
        File fileA = new File(map.getFilePath(A));
        File fileB = new File(map.getFilePath(B));
        // Both files are created on disk so that the eviction has a real file to delete.
        fileA.getParentFile().mkdirs();
        assertTrue(fileA.createNewFile());
        assertTrue(fileB.createNewFile());

        // Reading A marks it as used. B is then the entry used longest ago, so it is evicted when
        // C makes a third entry in a map of two.
        map.getStatus(A);
        map.setStatus(C, CacheItem.CacheState.QUEUED);

        assertFalse(map.isTracked(B));
        assertFalse(fileB.exists());
        // Exactly one delete is reported, for B, with its path and true.
        assertEquals(1, deleted.size());
        assertEquals(B + " " + fileB.getPath() + " true", deleted.get(0));
        assertTrue(map.isTracked(A));
        assertTrue(fileA.exists());
        assertTrue(map.isTracked(C));
    }

    @Test
    public void mergeKeepsTheEntryChangedLast() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus(A, CacheItem.CacheState.DOWNLOADED);
        map.setStatus(B, CacheItem.CacheState.PAUSED);
        // The timestamps are set by hand so the merge result does not depend on clock timing.
        map.getCacheItem(A).timestamp = 1000;
        map.getCacheItem(B).timestamp = 3000;
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setStatus(A, CacheItem.CacheState.STOPPED);
        other.setStatus(B, CacheItem.CacheState.STOPPED);
        other.setItemStatusWithProgress(C, 700, CacheItem.CacheState.STOPPED);
        other.getCacheItem(A).timestamp = 2000;
        other.getCacheItem(B).timestamp = 2000;

        // For each key the entry with the later timestamp wins. A takes other's STOPPED (2000
        // beats 1000), B keeps PAUSED (3000 beats 2000), and C, found only in other, is added with
        // its progress of 700.
        map.merge(other);

        assertEquals(CacheItem.CacheState.STOPPED, map.getStatus(A));
        assertEquals(CacheItem.CacheState.PAUSED, map.getStatus(B));
        assertEquals(700, map.getProgress(C));
    }

    @Test
    public void savedFormKeepsEntriesAndTheirOrderOfUse() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemStatusWithProgress(A, 1234, CacheItem.CacheState.DOWNLOADED);
        map.setPersistent(A, true);
        map.setStatus(B, CacheItem.CacheState.ERROR);
        map.setStatus(C, CacheItem.CacheState.QUEUED);
        // Reading A moves it to the end, so the use order before saving is B, C, A.
        map.getStatus(A);

        // fromJson is given a capacity of 2, so the entry used longest ago, B, is dropped while
        // loading.
        AudioCacheMap loaded = AudioCacheMap.fromJson(map.toJson(), 2, null);

        // Loaded into a smaller map, the two entries used last are the ones that remain.
        assertFalse(loaded.isTracked(B));
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus(C));
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.getStatus(A));
        assertEquals(1234, loaded.getProgress(A));
        // The persistent flag and the file path both survive the round trip.
        assertTrue(loaded.isCached(A));
        assertEquals(map.getFilePath(A), loaded.getFilePath(A));
    }
}
