/*
 * Drives AudioCacheService under Robolectric in two ways: by starting it with action intents, and
 * by sending the local broadcasts its receivers handle. It then checks the service's cache map,
 * the files on disk, its shared preferences and the broadcasts it sends back. start() creates one
 * service controller per test and reuses it, so every command reaches the same instance and the
 * same cache; the @After hook destroys it. Host.record has to be called before the step under
 * test, because it captures only broadcasts sent after it registers. Host.runStartedServices and
 * Host.run execute the IntentServices the service queues, such as the cache saver and loader.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Salsa;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every action, extra and broadcast name; FileDownloaderTest imports these
     * three constants as well.
     */
    static final String P = "com.Free.Natural.Sounds.Ringtones.Effects.Salsa.";
    /**
     * Extra keys are this prefix plus a short name, so "FROM_URI" becomes P + "extra.FROM_URI".
     */
    static final String EXTRA = P + "extra.";
    static final String BROADCAST = P + "AudioCache.broadcast.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * start() adds a controller only while this list is empty, so it holds at most the one
     * controller per test; the bound-client test adds its own instead.
     */
    private final List<ServiceController<AudioCacheService>> started = new ArrayList<>();

    @After
    public void stopServices() {
        // Destroying runs the service's onDestroy, so each test ends with the service torn down.
        for (ServiceController<AudioCacheService> controller : started) controller.destroy();
    }

    /** Starts AudioCacheService as the host does, with action P.AudioCache.action.NAME. */
    AudioCacheService start(String action, String... extras) {
        // The component is set explicitly so the intent reaches AudioCacheService whatever its
        // action string is.
        Intent intent = new Intent(P + "AudioCache.action." + action).setClass(app, AudioCacheService.class);
        // Extras come as name/value pairs: start("DELETE", "FROM_URI", uri) puts EXTRA +
        // "FROM_URI" = uri; only String values can be passed this way.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        // The first call builds and creates the service; later calls reuse it, so commands in one
        // test act on the same instance and its cache.
        ServiceController<AudioCacheService> controller = started.isEmpty()
                ? Robolectric.buildService(AudioCacheService.class, intent).create() : started.get(0);
        if (started.isEmpty()) started.add(controller);
        // withIntent swaps in this command's intent, and startCommand(0, 1) calls onStartCommand
        // with flags 0 and start id 1 every time.
        controller.withIntent(intent).startCommand(0, 1);
        // Returns the live service so tests can reach package-visible state such as cache and
        // currentFilename.
        return controller.get();
    }

    /**
     * Builds a map of default capacity with one entry fully marked as downloaded; tests save it to
     * a cache file before the service loads or merges that file.
     */
    static AudioCacheMap mapWith(String fromUri, String path) {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.setPath(fromUri, path);
        map.setDownloaded(fromUri, true);
        map.setStatus(fromUri, CacheItem.Status.DOWNLOADED);
        return map;
    }

    File newFile(String name) throws Exception {
        File file = new File(app.getFilesDir(), name);
        // Opening and closing the stream creates the file with zero bytes, replacing any earlier
        // file of that name.
        new FileOutputStream(file).close();
        return file;
    }

    private void send(String action, String... extras) {
        // Adds CATEGORY_DEFAULT, as the recorders' filters do, and then idles the main looper so
        // receivers have run before send() returns.
        Intent intent = new Intent(P + action).addCategory(Intent.CATEGORY_DEFAULT);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(EXTRA + extras[i], extras[i + 1]);
        LocalBroadcastManager.getInstance(app).sendBroadcast(intent);
        Host.idle();
    }

    @Test
    public void startMakesTheChannelAndRegistersTheFourReceivers() {
        // Recording starts before START so the three relayed broadcasts are captured in the order
        // they are sent.
        List<Intent> broadcasts = Host.record(BROADCAST + "STATUS_CHANGE", BROADCAST + "SAVED", BROADCAST + "DOWNLOADED");
        start("START");
        assertNotNull(((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("audio_cache"));

        // Each send reaches a different receiver: a DOWNLOADING notice is expected to relay
        // STATUS_CHANGE, a saver SAVED to relay SAVED, and an updater SAVED to relay DOWNLOADED.
        send("FileDownloader.broadcast.DOWNLOADING", "AUDIO_CACHE_FILENAME", "", "FROM_URI", "http://host/a.mp3");
        send("AudioCacheSaver.broadcast.SAVED", "FILENAME", "");
        send("AudioCacheUpdater.broadcast.SAVED", "KEY", "http://host/b.mp3");
        // Built by hand because MERGE_AND_DELETE is a boolean extra, which send() cannot carry.
        Intent mergeNotFound = new Intent(P + "AudioCacheLoader.broadcast.FILE_NOT_FOUND").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FILENAME", "gone.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true);
        LocalBroadcastManager.getInstance(app).sendBroadcast(mergeNotFound);
        Host.idle();

        assertEquals(Arrays.asList(BROADCAST + "STATUS_CHANGE", BROADCAST + "SAVED", BROADCAST + "DOWNLOADED"), Host.actions(broadcasts));
        // A FILE_NOT_FOUND reply for a merge sends no broadcast; instead it leaves a "notfound_" +
        // filename flag in the AudioCacheService preferences.
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_gone.cache", false));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        List<Intent> deleted = Host.record(BROADCAST + "DELETED");
        final AudioCacheService service = start("START");
        File file = newFile("a.mp3");
        // The entry is seeded straight into the service's map, so DELETE has a real file to
        // remove.
        service.cache.setPath("http://host/a.mp3", file.getPath());
        service.cache.setDownloaded("http://host/a.mp3", true);

        // This second start reuses the same controller, so DELETE acts on the entry just seeded.
        start("DELETE", "FROM_URI", "http://host/a.mp3");
        // Deletion finishes off the main thread; waitFor idles the looper every 10 ms, for up to 5
        // s, until DELETED has arrived.
        Host.waitFor(() -> !deleted.isEmpty());

        assertFalse(file.exists());
        assertFalse(service.isCached("http://host/a.mp3"));
        // After deletion the entry stays in the map with status READY, but it no longer counts as
        // cached.
        assertEquals(CacheItem.Status.READY, service.getItem("http://host/a.mp3").status);
        assertEquals(file.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
    }

    @Test
    public void saveCacheWritesTheMapOnlyWhenAskedOrChanged() throws Exception {
        List<Intent> saved = Host.record(BROADCAST + "SAVED");
        AudioCacheService service = start("START");
        // Changing a status marks the map as changed since the last save.
        service.setItemStatus("http://host/a.mp3", CacheItem.Status.QUEUED);

        // SAVE_CACHE queues exactly one saver; running it writes the file, and the saver's reply
        // is relayed as SAVED with the filename.
        start("SAVE_CACHE", "FILENAME", "save.cache");
        assertEquals(1, Host.runStartedServices());
        assertEquals("save.cache", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(CacheItem.Status.QUEUED, AudioCacheLoader.load(app, "save.cache").getItem("http://host/a.mp3").status);

        // ONLY_IF_CHANGED with nothing changed since the last save queues no saver, so 0 services
        // run and there is still only one SAVED.
        Intent unchanged = new Intent(P + "AudioCache.action.SAVE_CACHE").putExtra(EXTRA + "FILENAME", "save.cache").putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        // Called directly rather than through start() because start() passes only String extras.
        service.onStartCommand(unchanged, 0, 2);
        assertEquals(0, Host.runStartedServices());
        assertEquals(1, saved.size());

        // A change made while the saver runs is still unsaved when its reply comes.
        start("SAVE_CACHE", "FILENAME", "save.cache");
        // The pauses place the change strictly between the save request and the saver's reply, so
        // the reply cannot cover it.
        Thread.sleep(2);
        service.setItemStatus("http://host/b.mp3", CacheItem.Status.QUEUED);
        Thread.sleep(2);
        send("AudioCacheSaver.broadcast.SAVED", "FILENAME", "save.cache");
        service.onStartCommand(unchanged, 0, 3);
        // Two services run: the saver from the plain SAVE_CACHE, and a second one because the
        // ONLY_IF_CHANGED request now finds the change unsaved.
        assertEquals(2, Host.runStartedServices());
    }

    @Test
    public void loadCacheAdoptsTheFileAndKeepsCurrentEntries() throws Exception {
        // The file is written before the service starts, so LOAD_CACHE has something to read.
        AudioCacheSaver.save(app, "load.cache", mapWith("http://host/saved.mp3", "/x/saved.mp3"));
        List<Intent> loaded = Host.record(BROADCAST + "LOADED");
        AudioCacheService service = start("START");
        service.setItemStatus("http://host/new.mp3", CacheItem.Status.QUEUED);
        start("LOAD_CACHE", "FILENAME", "load.cache");
        assertEquals(1, Host.runStartedServices());

        assertEquals("load.cache", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        // The loaded file becomes current, and getCache for its name returns the very map object
        // the service now uses.
        assertEquals("load.cache", service.currentFilename);
        assertSame(AudioCacheService.getCache("load.cache"), service.cache);
        assertTrue(service.isCached("http://host/saved.mp3"));
        // getItemFilename gives the last path segment: "/x/saved.mp3" yields "saved.mp3".
        assertEquals("saved.mp3", service.getItemFilename("http://host/saved.mp3"));
        // The entry added before loading survives, so a load merges into the current entries
        // rather than replacing them.
        assertTrue(service.hasItem("http://host/new.mp3"));
    }

    @Test
    public void loadOrSaveWithoutAFileOrMapFails() throws Exception {
        // LOADED and the saver's own ERROR are recorded too, to show that a failed load sends no
        // LOADED and that the saver reports its own failure.
        List<Intent> errors = Host.record(BROADCAST + "ERROR", BROADCAST + "LOADED", P + "AudioCacheSaver.broadcast.ERROR");
        start("LOAD_CACHE", "FILENAME", "missing.cache");
        Host.runStartedServices();
        assertEquals(Collections.singletonList(BROADCAST + "ERROR"), Host.actions(errors));

        // The saver is run directly with a filename for which no map is registered; it must send
        // ERROR and write no file.
        Host.run(AudioCacheSaver.class, new Intent(app, AudioCacheSaver.class).putExtra(EXTRA + "FILENAME", "unregistered.cache"));
        assertEquals(P + "AudioCacheSaver.broadcast.ERROR", errors.get(1).getAction());
        assertFalse(app.getFileStreamPath("unregistered.cache").exists());
    }

    @Test
    public void mergeAndDeleteFoldsAnotherCacheFileIntoTheCurrentOne() throws Exception {
        AudioCacheSaver.save(app, "current.cache", mapWith("http://host/current.mp3", "/x/current.mp3"));
        AudioCacheSaver.save(app, "other.cache", mapWith("http://host/other.mp3", "/x/other.mp3"));
        List<Intent> loaded = Host.record(BROADCAST + "LOADED");
        final AudioCacheService service = start("LOAD_CACHE", "FILENAME", "current.cache");
        Host.runStartedServices();

        // Runs the loader directly with MERGE_AND_DELETE, folding other.cache into the map already
        // loaded from current.cache.
        Host.run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
                .putExtra(EXTRA + "FILENAME", "other.cache").putExtra(EXTRA + "MERGE_AND_DELETE", true));
        // The merged file is deleted off the main thread, so the test waits until it is gone.
        Host.waitFor(() -> !app.getFileStreamPath("other.cache").exists());

        // LOADED goes out again for the merged file, at index 1 after the one for current.cache.
        assertEquals("other.cache", loaded.get(1).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isCached("http://host/current.mp3"));
        assertTrue(service.isCached("http://host/other.mp3"));
        // The current map keeps its identity under its own name, and other.cache has no registered
        // map after the merge.
        assertSame(service.cache, AudioCacheService.getCache("current.cache"));
        assertNull(AudioCacheService.getCache("other.cache"));
        assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_other.cache", false));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedThere() throws Exception {
        List<Intent> downloaded = Host.record(BROADCAST + "DOWNLOADED");
        start("START");
        // The cache filename differs from the current one, so the entry is written to
        // elsewhere.cache by a queued service rather than into the service's own map.
        send("FileDownloader.broadcast.DOWNLOADED", "AUDIO_CACHE_FILENAME", "elsewhere.cache",
                "FROM_URI", "http://host/a.mp3", "TO_PATH", "/x/a.mp3");

        assertEquals(1, Host.runStartedServices());
        AudioCacheMap elsewhere = AudioCacheLoader.load(app, "elsewhere.cache");
        assertTrue(elsewhere.isDownloaded("http://host/a.mp3"));
        assertEquals("/x/a.mp3", elsewhere.getPath("http://host/a.mp3"));
        assertEquals(CacheItem.Status.DOWNLOADED, elsewhere.getItem("http://host/a.mp3").status);
        // The DOWNLOADED relay still goes out, carrying the source URI.
        assertEquals("http://host/a.mp3", downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
    }

    @Test
    public void aBoundClientChangesItemsAndEachStatusChangeIsBroadcast() {
        List<Intent> changes = Host.record(BROADCAST + "STATUS_CHANGE");
        // Built without an intent and never started, so the test reaches the service only through
        // its binder.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        started.add(controller);
        // onBind returns a ServiceBinder whose getService yields the AudioCacheController view of
        // the service.
        AudioCacheController cache = (AudioCacheController) ((ServiceBinder<?>) controller.get().onBind(new Intent())).getService();

        // Four calls produce only two broadcasts: QUEUED, then DOWNLOADING from the progress call;
        // repeating DOWNLOADING and setting the flag broadcast nothing.
        cache.setItemStatus("http://host/a.mp3", CacheItem.Status.QUEUED);
        cache.setItemProgressStatus("http://host/a.mp3", 40, CacheItem.Status.DOWNLOADING);
        cache.setItemStatus("http://host/a.mp3", CacheItem.Status.DOWNLOADING);
        cache.setItemFlag("http://host/a.mp3", true);
        // Status broadcasts go through the main looper, so it is idled before counting them.
        Host.idle();

        assertEquals(2, changes.size());
        assertEquals("DOWNLOADING", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals("http://host/a.mp3", changes.get(1).getStringExtra(EXTRA + "FILE"));
        CacheItem item = cache.getItem("http://host/a.mp3");
        assertTrue(cache.hasItem("http://host/a.mp3") && item.downloaded);
        assertEquals(40, item.progress);
    }

    @Test
    public void itemsPushedOutOfAFullCacheHaveTheirFilesDeleted() throws Exception {
        final List<Intent> broadcasts = Host.record(BROADCAST + "DELETED", BROADCAST + "ERROR");
        AudioCacheService service = start("START");
        File file = newFile("first.mp3");
        // File.delete cannot remove a directory that still has a child, so this entry's eviction
        // takes the error path.
        File undeletable = new File(app.getFilesDir(), "second");
        new File(undeletable, "inside").mkdirs();
        service.cache.setPath("http://host/first.mp3", file.getPath());
        service.cache.setDownloaded("http://host/first.mp3", true);
        service.cache.setPath("http://host/second", undeletable.getPath());
        service.cache.setDownloaded("http://host/second", true);

        // Adding getDefaultCacheSize new items to a map that already holds the two seeded entries
        // pushes both out, oldest first, and their files are deleted.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("http://host/" + i + ".mp3", CacheItem.Status.READY);
        }
        // Evicted files are deleted in the background; the test waits until both the DELETED and
        // the ERROR outcome have arrived.
        Host.waitFor(() -> broadcasts.size() == 2);

        assertFalse(file.exists());
        assertFalse(service.hasItem("http://host/first.mp3") || service.hasItem("http://host/second"));
        assertEquals(BROADCAST + "DELETED", broadcasts.get(0).getAction());
        assertEquals("http://host/first.mp3", broadcasts.get(0).getStringExtra(EXTRA + "FROM_URI"));
        // The failure message is the unable_to_delete_file string filled in with the directory's
        // path.
        assertEquals(app.getString(R.string.unable_to_delete_file, undeletable.getPath()),
                broadcasts.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE"));
    }
}
