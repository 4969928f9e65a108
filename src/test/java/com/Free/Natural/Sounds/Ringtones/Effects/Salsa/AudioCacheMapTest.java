/*
 * Tests AudioCacheMap's eviction, merge and path creation under Robolectric, which supplies the
 * Android Uri, Environment and AsyncTask the map uses. downloadedFile makes a real empty file at a
 * path from createPath and marks the entry downloaded, so an eviction has a file to delete. The
 * eviction test waits through Host.waitFor until the delete callback has recorded something.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Salsa;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    private static File downloadedFile(AudioCacheMap map, String fromUri) throws Exception {
        // The Ringtones directory may not exist in the test environment, and createNewFile would
        // fail without it.
        new File(map.getDirectory()).mkdirs();
        File file = new File(map.createPath(fromUri));
        assertTrue(file.createNewFile());
        map.setPath(fromUri, file.getPath());
        map.setDownloaded(fromUri, true);
        return file;
    }

    @Test
    public void theLeastRecentlyUsedItemLeavesWithItsFile() throws Exception {
        final List<String> deleted = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(2, (fromUri, path, successful) -> deleted.add(fromUri + " " + successful));
        File a = downloadedFile(map, "http://host/a.mp3");
        File b = downloadedFile(map, "http://host/b.mp3");
        // Touching a leaves the order b, a, so b is the least recently used entry.
        map.setStatus("http://host/a.mp3", CacheItem.Status.READY);

        // Inserting c makes size 3 > 2, which evicts b and starts the delete of b's file.
        map.setStatus("http://host/c.mp3", CacheItem.Status.QUEUED);
        Host.waitFor(() -> !deleted.isEmpty());

        // Exactly one delete is expected, for b, and it reports success.
        assertEquals("[http://host/b.mp3 true]", deleted.toString());
        assertFalse(b.exists() || map.hasItem("http://host/b.mp3"));
        assertTrue(a.exists() && map.hasItem("http://host/a.mp3") && map.hasItem("http://host/c.mp3"));
    }

    @Test
    public void mergeAddsEntriesAndADownloadedOneWins() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setPath("http://host/a.mp3", "/mine/a.mp3");
        map.setPath("http://host/b.mp3", "/mine/b.mp3");
        map.setDownloaded("http://host/b.mp3", true);
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setPath("http://host/a.mp3", "/other/a.mp3");
        other.setDownloaded("http://host/a.mp3", true);
        other.setPath("http://host/b.mp3", "/other/b.mp3");
        other.setPath("http://host/c.mp3", "/other/c.mp3");

        // a is replaced because other's copy is downloaded; b keeps mine because only mine is
        // downloaded; c is new and is added.
        map.merge(other);

        assertEquals("/other/a.mp3", map.getPath("http://host/a.mp3"));
        assertEquals("/mine/b.mp3", map.getPath("http://host/b.mp3"));
        assertEquals("/other/c.mp3", map.getPath("http://host/c.mp3"));
    }

    @Test
    public void createPathNeverReusesAnExistingFile() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        // The query string is dropped, so the file is named rain.mp3.
        File first = downloadedFile(map, "http://host/sounds/rain.mp3?x=1");
        // A different host with the same last segment cannot reuse rain.mp3, so it gets a numbered
        // name such as rain-1.mp3.
        String second = map.createPath("http://other/rain.mp3");

        assertEquals(new File(map.getDirectory(), "rain.mp3"), first);
        assertNotEquals(first.getPath(), second);
        assertEquals(map.getDirectory(), new File(second).getParent());
        assertTrue(second.endsWith(".mp3") && !new File(second).exists());
    }
}
