/*
 * Tracks download state for each source URL in an access-ordered LinkedHashMap, evicts the least
 * recently used entries past a size limit, and converts the whole map to and from JSON for
 * AudioCacheLoader and AudioCacheSaver. getItem, the setters and merge count as uses and move an
 * entry to the most recent end; hasItem does not. Reads and writes of entries hold the map's own
 * lock. The two listener fields are read outside that lock. cacheListener is called from the
 * AsyncTask result on the main thread after a delete; statusListener is called on whichever thread
 * changed the status.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Salsa;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * URL to CacheItem, holding at most maxItems entries. The least recently used entry leaves first,
 * and its downloaded file is deleted.
 */
public class AudioCacheMap {
    public interface CacheListener {
        void onFileDeleted(String fromUri, String path, boolean successful);
    }

    /**
     * Its limit is 0, so every entry added is evicted on insertion; setters on EMPTY change an
     * item that has already left the map and leave nothing behind.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    CacheListener cacheListener;
    AudioCacheController.StatusListener statusListener;
    private final LinkedHashMap<String, CacheItem> items;

    public AudioCacheMap(final int maxItems, CacheListener cacheListener) {
        this.cacheListener = cacheListener;
        // The third argument true makes iteration follow access order, least recently used first.
        // removeEldestEntry runs after each new insertion. Example: with maxItems 2 holding b then
        // a, inserting c gives size 3 > 2, so b is removed and its file deleted.
        items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                if (size() <= maxItems) return false;
                deleteFile(eldest.getKey(), eldest.getValue());
                return true;
            }
        };
    }

    private void deleteFile(final String fromUri, CacheItem item) {
        final String path = item.path;
        // Only downloaded entries with a non-empty path have a file to remove; for any other entry
        // the listener is not called.
        if (!item.downloaded || path == null || path.length() == 0) return;
        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
            @Override
            public void onDeleted(boolean successful) {
                // The field is read when the delete finishes, so the listener current at that
                // moment is the one told.
                CacheListener listener = cacheListener;
                if (listener != null) listener.onFileDeleted(fromUri, path, successful);
            }
        }).execute(path);
    }

    /** The item for fromUri, created when there is none. */
    private CacheItem item(String fromUri) {
        // Not synchronized itself: every caller is a synchronized method or block, or fromJson
        // working on a map that no other code holds yet.
        CacheItem item = items.get(fromUri);
        if (item == null) {
            item = new CacheItem();
            // The put can evict another entry. With a limit of 0 it evicts this new item, so the
            // returned item is then not in the map.
            items.put(fromUri, item);
        }
        return item;
    }

    public synchronized boolean hasItem(String fromUri) { return items.containsKey(fromUri); }

    public synchronized CacheItem getItem(String fromUri) {
        CacheItem item = items.get(fromUri);
        // An unknown URL gets a fresh default item (path "", not downloaded) that is not added to
        // the map; changes made to it are lost.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isDownloaded(String fromUri) { return getItem(fromUri).downloaded; }

    public synchronized String getPath(String fromUri) { return getItem(fromUri).path; }

    public synchronized void setPath(String fromUri, String path) { item(fromUri).path = path; }

    /** The file name part of the item's path. */
    public synchronized String getFilename(String fromUri) { return new File(getPath(fromUri)).getName(); }

    /**
     * Not synchronized because it reads no map state; it returns the shared public Ringtones
     * directory on external storage.
     */
    public String getDirectory() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES).getAbsolutePath();
    }

    /** A path in the cache directory, named after the URL's last path segment, that no file has yet. */
    public String createPath(String fromUri) {
        String name = Uri.parse(fromUri).getLastPathSegment();
        if (name == null || name.length() == 0) name = "audio";
        // With dot > 0, rain.mp3 splits into rain and .mp3, while a leading-dot name such as .mp3
        // stays whole as the base with no extension.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Counts up until a free name turns up: if rain.mp3 exists, it tries rain-1.mp3, then
        // rain-2.mp3. No file is created here, so the name is free only as of this check.
        for (int n = 1; file.exists(); n++) file = new File(getDirectory(), base + "-" + n + extension);
        return file.getAbsolutePath();
    }

    public synchronized void setDownloaded(String fromUri, boolean downloaded) { item(fromUri).downloaded = downloaded; }

    public synchronized void setProgress(String fromUri, int progress) { item(fromUri).progress = progress; }

    /**
     * The swap happens under the lock, but the listener is called after the lock is released, and
     * only when the status actually changed.
     */
    public void setStatus(String fromUri, CacheItem.Status status) {
        CacheItem.Status old;
        synchronized (this) {
            CacheItem item = item(fromUri);
            old = item.status;
            item.status = status;
        }
        AudioCacheController.StatusListener listener = statusListener;
        if (old != status && listener != null) listener.onStatusChanged(fromUri, status);
    }

    public void setProgressAndStatus(String fromUri, int progress, CacheItem.Status status) {
        // These are two separately locked steps, so a reader in between can see the new progress
        // paired with the old status.
        setProgress(fromUri, progress);
        setStatus(fromUri, status);
    }

    /** Adds other's entries; where both hold a URL, a downloaded entry of other wins. */
    public void merge(AudioCacheMap other) {
        LinkedHashMap<String, CacheItem> otherItems;
        // Other's entries are copied under other's lock, and that lock is released before this
        // map's lock is taken. The two locks are never held together, even when two maps merge
        // into each other.
        synchronized (other) { otherItems = new LinkedHashMap<>(other.items); }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : otherItems.entrySet()) {
                CacheItem mine = items.get(entry.getKey());
                if (mine == null || entry.getValue().downloaded) items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    /** The entries, least recently used first. */
    synchronized JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        // Access order is kept in the array, and fromJson re-inserts entries in array order, so a
        // saved and reloaded map evicts in the same order.
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            array.put(new JSONObject()
                    .put("uri", entry.getKey())
                    .put("path", item.path)
                    .put("downloaded", item.downloaded)
                    .put("progress", item.progress)
                    .put("status", item.status.name()));
        }
        return new JSONObject().put("items", array);
    }

    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        // The loaded map has no listener. If the file lists more entries than this size, the
        // earliest are evicted during loading, and any downloaded files they own are deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject object = array.getJSONObject(i);
            // A URL that appears twice updates the same item, so the later object's fields win.
            CacheItem item = map.item(object.getString("uri"));
            item.path = object.getString("path");
            item.downloaded = object.getBoolean("downloaded");
            item.progress = object.getInt("progress");
            // An unknown status name makes valueOf throw IllegalArgumentException, which
            // AudioCacheLoader.load turns into an IOException.
            item.status = CacheItem.Status.valueOf(object.getString("status"));
        }
        return map;
    }
}
