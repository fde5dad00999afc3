/*
 * Unit tests of AudioCacheMap on its own, using real temporary files for eviction and in-memory
 * streams for the stored form.
 */
package com.melrevo.adlalirambemp3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.melrevo.adlalirambemp3.CacheItem.CacheStatus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The cache map's rules: eviction, locking, status notice, merging and its stream form. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void evictsLeastRecentUnlockedEntryAndTellsItsListeners() throws Exception {
        List<String> told = new ArrayList<>();
        // Capacity 3, with an eviction listener that records the key, the path and whether the
        // file was deleted.
        AudioCacheMap map = new AudioCacheMap(3, (key, path, deleted) -> told.add(key + " " + path + " " + deleted));
        map.statusListener = (key, status) -> told.add(key + " " + status);
        File a = folder.newFile(), b = folder.newFile(), c = folder.newFile(), d = folder.newFile();
        map.setPath("a", a.getPath());
        map.setLocked("a", true);
        map.setPath("b", b.getPath());
        map.setPath("c", c.getPath());
        // Reading b's status counts as a use, which leaves c as the least recently used entry.
        map.getStatus("b");
        // The fourth entry evicts c, because a is locked and b was just used; c's file is deleted
        // and the listener is told exactly once.
        map.setPath("d", d.getPath());
        assertEquals(Arrays.asList("c " + c.getPath() + " true"), told);
        assertFalse(c.exists());
        assertFalse(map.containsKey("c"));
        assertTrue(a.exists() && b.exists() && map.containsKey("a") && map.containsKey("b") && map.containsKey("d"));

        map.setStatus("d", 40, CacheStatus.DOWNLOADING);
        // Index 1 because the eviction notice is at told[0]; a status change reaches
        // statusListener with the key and the status.
        assertEquals("d DOWNLOADING", told.get(1));
        assertEquals(40, map.getItem("d").progress);
    }

    @Test
    public void mergeKeepsOwnEntriesAndStreamRoundTrips() throws Exception {
        AudioCacheMap mine = new AudioCacheMap(10, null);
        mine.setPath("a", "/mine/a.mp3");
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("a", "/other/a.mp3");
        other.setStatus("b", 7, CacheStatus.ERROR);
        other.setPath("b", "/other/b.mp3");
        other.setLocked("b", true);
        // The merge keeps mine's own path for a and takes b whole from other, including status,
        // progress and lock.
        mine.mergeFrom(other);

        ByteArrayOutputStream written = new ByteArrayOutputStream();
        mine.write(written);
        AudioCacheMap copy = new AudioCacheMap(10, null);
        copy.read(new ByteArrayInputStream(written.toByteArray()));
        ByteArrayOutputStream rewritten = new ByteArrayOutputStream();
        copy.write(rewritten);
        // Writing, reading and writing again gives identical bytes, so the stream form loses
        // nothing.
        assertArrayEquals(written.toByteArray(), rewritten.toByteArray());

        assertEquals("/mine/a.mp3", copy.getPath("a"));
        CacheItem b = copy.getItem("b");
        assertEquals("/other/b.mp3", b.path);
        assertEquals(CacheStatus.ERROR, b.status);
        assertEquals(7, b.progress);
        assertTrue(b.locked);
    }
}
