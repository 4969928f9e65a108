/*
 * Keeps a map of cached audio files keyed by source URL, starts downloads into it, and has
 * separate helper services save and load that map to named files. Requests arrive as start intents
 * or as direct calls through the controller interface. The helpers answer with local broadcasts,
 * which four inner receivers turn into cache status changes and into this service's own outgoing
 * broadcasts. The paths share state: the current map and its file name, the set of pending URLs,
 * and a download counter that decides when the foreground notification is dropped. Save and load
 * file names stop a second save or load of the same file while one runs, and a load asked for
 * during a save waits until the save ends. Receivers are registered in onCreate and removed in
 * onDestroy, which also saves unsaved changes.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Salsa;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach the map through the AudioCacheController methods, using the binder from
 * onBind. Started requests go through onStartCommand.
 */
public class AudioCacheService extends Service implements AudioCacheController {
    /**
     * The four receivers stay null until onCreate registers them and are set back to null in
     * onDestroy. The null checks in onCreate keep each one from being registered twice.
     */
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Counts startForeground calls made by startDownload. Terminal events (downloaded, cancelled,
     * error) decrement it only for downloads this service tracks, and startDownload itself for a
     * request that starts no download. It is clamped at 0, and on reaching 0 the cache is saved
     * and the foreground notification is dropped.
     */
    private int activeDownloads;
    /**
     * The cache has unsaved changes while lastChangeTime is newer than lastSaveTime. For example,
     * a change at 1000 after a save at 900 counts as unsaved. Only a successful SAVED reply
     * advances lastSaveTime, to the time that save was started.
     */
    private long lastSaveTime, lastChangeTime, saveStartTime;
    /**
     * Names the file the current map is saved to and loaded from, and is empty until loadCache
     * sets it. It goes out with each download as AUDIO_CACHE_FILENAME, and the downloader receiver
     * compares the same extra on replies against it.
     */
    String currentFilename = "";
    /**
     * Holds a load asked for while a save was running, and is empty when none waits. The saver
     * receiver starts it on any matching saver reply, and startLoader clears it once that file's
     * load starts.
     */
    private String queuedFilename = "";
    /**
     * Each names the file of the save or load now running and is empty when none runs. Replies for
     * any other name are ignored. Both are null until onCreate sets them to "", and every check on
     * them allows for null.
     */
    private String savingFilename, loadingFilename;
    /**
     * Static registry of maps by file name, created lazily by registerCache and null until the
     * first registration. It is a ConcurrentHashMap, which rejects null values, so registerCache
     * removes the entry rather than storing a null map.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Holds URLs whose downloads are still counted in activeDownloads. It is null when empty,
     * because every remover resets it to null once it is emptied. isPending therefore checks for
     * null first.
     */
    private Set<String> pendingUrls;
    /**
     * Attached to every map this service adopts. It turns a map's report on deleting a file into a
     * DELETED broadcast on success or an ERROR broadcast with a message on failure.
     */
    private AudioCacheMap.CacheListener cacheListener = new AudioCacheMap.CacheListener() {
        @Override
        public void onFileDeleted(String fromUri, String path, boolean successful) {
            if(successful) broadcastDeleted(fromUri, path);
            else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Built with the default size and only the delete listener. onCreate attaches the status
     * listener, and replaces this map only when it is null or EMPTY.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
    private AudioCacheController.StatusListener listener;
    /**
     * Attached as statusListener to the current map. Every status change stamps lastChangeTime,
     * which makes hasUnsavedChanges true. The change is then rebroadcast as STATUS_CHANGE and also
     * passed to listener when one is set.
     */
    private AudioCacheController.StatusListener cacheStatusListener = new StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(fromUri, status);
            if(listener != null) listener.onStatusChanged(fromUri, status);
        }
    };
    /**
     * Created once by getNotificationBuilder and reused. Each progress update only changes the
     * text and bar of the same notification.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Set in onCreate. Every broadcast this service sends or receives goes through it, so they
     * stay inside the app's process.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcastManager;

    /**
     * Capacity given to every new AudioCacheMap created in this service.
     */
    static int getDefaultCacheSize() { return 1024; }
    /**
     * Each call counts one more download that holds the foreground state. Every call uses the same
     * notification id, so repeated calls keep a single notification and do not add new ones.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Undoes startForegroundNotification for a download that ends before it is tracked.
     */
    private void stopForegroundNotification() {
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
    /**
     * A null or empty filename is ignored. A null cache unregisters the name. A new map replaces
     * any map already registered under that name.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0) {
            if(caches == null) caches = new ConcurrentHashMap<>();
            if(cache != null) caches.put(filename, cache);
            else caches.remove(filename);
        }
    }
    /**
     * Writes a "notfound_" + filename flag set to true in this service's private preferences.
     * apply() writes it asynchronously. A null or empty filename writes nothing.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }
    /**
     * Registers the map under filename before starting the saver, so the saver can find it through
     * getCache. A request for the file already being saved is dropped. A request for another file
     * starts anyway and replaces savingFilename. ContextCompat uses startForegroundService on
     * Android O and later, and startService before that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            registerCache(filename, cache);
            saverIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FILENAME", filename);
            savingFilename = filename;
            // Stamped before the saver starts, and SAVED copies it into lastSaveTime. Example: the
            // save starts at 900, a change comes at 950, and SAVED arrives at 1000. lastSaveTime
            // becomes 900, which is below 950, so the change still counts as unsaved.
            saveStartTime = System.currentTimeMillis();
            android.support.v4.content.ContextCompat.startForegroundService(this, saverIntent);
        }
    }
    /**
     * Announces a removed cached file with its URL in FROM_URI and its local path in TO_PATH.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FROM_URI", fromUri);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * The status goes out as its enum name string, with the URL in the FILE extra rather than
     * FROM_URI.
     */
    private void broadcastStatusChange(String fromUrl, CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.STATUS", status.name());
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FILE", fromUrl);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCache(String filename) { return (filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null); }
    /**
     * Saves the current map under currentFilename only when there are unsaved changes. If
     * currentFilename is empty, startSaver ignores the request.
     */
    private void saveIfChanged() {
        if(hasUnsavedChanges()) startSaver(currentFilename, cache);
    }
    /**
     * Sent when startDownload finds the URL already downloaded and its file still present, so no
     * download is started.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FROM_URI", fromUri);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Both times start at 0, so nothing counts as unsaved until the first status change or load
     * stamps lastChangeTime.
     */
    private boolean hasUnsavedChanges() { return lastChangeTime > lastSaveTime; }
    /**
     * Uses the "audio_cache" channel created in onCreate. Ongoing keeps the notification from
     * being swiped away, and alert-once stops progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Called when startDownload hands a URL to the downloader and again when a DOWNLOADING reply
     * arrives for it. The set keeps one copy of a repeated URL.
     */
    private void trackPendingUrl(String fromUrl) {
        if(pendingUrls == null) pendingUrls = new android.support.v4.util.ArraySet<>();
        pendingUrls.add(fromUrl);
    }

    /**
     * Handles the saver's replies. A reply counts only when its FILENAME equals savingFilename.
     * Any matching reply ends the save and starts the queued load, if one is waiting.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // Only a successful save advances lastSaveTime, and only to its start, so
                    // changes made while it ran stay unsaved. Cancel and error leave the changes
                    // counted as unsaved.
                    lastSaveTime = saveStartTime;
                    broadcastFileSaved(filename);
                    // savingFilename must be cleared before startLoader is called. Otherwise
                    // startLoader would still see a save running and would queue the file again.
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        // Also clears the name when startLoader skipped the file because a load of
                        // it was already running.
                        queuedFilename = "";
                    }
                }
            }
            else if("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // Runs the same end-of-save steps as SAVED, reporting CANCELLED with the file
                    // name. lastSaveTime is left unchanged.
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
            else if("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // broadcastError sends an empty FILE, so listeners are not told which file
                    // failed to save.
                    broadcastError();
                    savingFilename = "";
                    if(queuedFilename != null && queuedFilename.length() > 0) {
                        startLoader(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies. Two kinds of load are told apart by MERGE_AND_DELETE: a plain
     * load of the file this service asked for, and a merge load whose map is folded into the
     * current one and whose file is then deleted.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FILENAME");
                if(filename != null && filename.length() > 0) {
                    boolean mergeFlag = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.MERGE_AND_DELETE", false);
                    if(mergeFlag) {
                        // Merge the loaded cache into the current one, then delete its file
                        boolean consumed = false;
                        // Skipping the current file keeps it from being merged into itself and
                        // then deleted.
                        if (!filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.cacheListener = cacheListener;
                                cache.statusListener = cacheStatusListener;
                                // Entries of the current map are merged into the loaded map, which
                                // then becomes the current map. The result holds both sets of
                                // entries.
                                if (cache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                    cache.merge(AudioCacheService.this.cache);
                                }
                                AudioCacheService.this.cache = cache;
                                // Registering the merged map under currentFilename means the next
                                // save writes it to the current file, not to the file that was
                                // merged in.
                                registerCache(currentFilename, AudioCacheService.this.cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The deletion runs on a FileDeleteTask whose
                                // callback does nothing, so a failed delete is not reported.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean successful) { }
                                    });
                                    task.execute(path);
                                }
                                // The merged file is marked not found and unregistered whether or
                                // not it still existed on disk. caches is not null here, because
                                // getCache just returned a map from it.
                                markNotFound(AudioCacheService.this, filename);
                                caches.remove(filename);
                                consumed = true;
                            }
                        }
                        // consumed is set only when a registered map was found. Otherwise no
                        // LOADED broadcast goes out and no change is recorded.
                        if(consumed) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else {
                        // A plain LOADED reply is applied for the current file or the one this
                        // service is loading. loadCache is called with mergeCurrent true, so entries
                        // of the current map are merged into the loaded one.
                        if(filename.equals(currentFilename) || filename.equals(loadingFilename)) {
                            // If no map is registered under filename, loadCache installs an empty
                            // one and calls startLoader. That call does nothing while
                            // loadingFilename still names this file.
                            loadCache(filename, true);
                            if (filename.equals(queuedFilename)) queuedFilename = "";
                            // Stamping lastChangeTime makes the merged result count as unsaved, so
                            // the next saveIfChanged writes it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared last, after loadCache, so the startLoader call inside
                            // loadCache still sees this load as running.
                            loadingFilename = "";
                        }
                    }
                }
            }
            else if("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FILENAME");
                // A cancelled load matters only if it is the load this service started.
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FILENAME");
                boolean mergeFlag = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.MERGE_AND_DELETE", false);
                // startLoader never sets MERGE_AND_DELETE, so loadingFilename never names a merge
                // load. A missing merge file is only marked not found, with no error broadcast.
                if(mergeFlag) markNotFound(AudioCacheService.this, filename);
                else if(filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FILENAME");
                boolean mergeFlag = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped with no broadcast.
                if(!mergeFlag && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles the downloader's replies. A reply concerns the current map when its
     * AUDIO_CACHE_FILENAME equals currentFilename or its URL is already in the map. If no file is
     * loaded and the request carried an empty name, "" equals "" and fileMatch is true.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.AUDIO_CACHE_FILENAME");
            boolean fileMatch = (filename != null && filename.equals(currentFilename));
            // Marks the URL DOWNLOADING and tracks it as pending without changing activeDownloads.
            // Then it rebroadcasts with the target path.
            if("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUrl = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FROM_URI");
                if(fromUrl != null && fromUrl.length() > 0 && (fileMatch || cache.hasItem(fromUrl))) {
                    String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.TO_PATH");
                    cache.setStatus(fromUrl, CacheItem.Status.DOWNLOADING);
                    trackPendingUrl(fromUrl);
                    broadcastDownloading(fromUrl, path);
                }
            }
            // This starts a new if chain rather than an else if. Each intent has one action, so
            // only one branch runs either way.
            if("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FROM_URI");
                if(fromUrl != null && fromUrl.length() > 0) {
                    if(fileMatch || cache.hasItem(fromUrl)) {
                        String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.TO_PATH");
                        cache.setDownloaded(fromUrl, true);
                        // setStatus goes through the map's status listener, which stamps
                        // lastChangeTime, so the downloaded flag is saved later.
                        cache.setStatus(fromUrl, CacheItem.Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.AUTOPLAY", false);
                        // The autoplay PendingIntent is sent before the DOWNLOADED broadcast. A
                        // cancelled PendingIntent is ignored.
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try { autoplayIntent.send(); }
                                catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // Must be computed before the URL is removed below, because isPending
                        // would return false afterwards.
                        boolean foregrounded = (fileMatch || isPending(fromUrl));
                        if(pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        broadcastDownloaded(fromUrl, path);
                        // Only tracked downloads release a count. Releasing the last count saves
                        // unsaved changes and drops the foreground notification.
                        if(foregrounded) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This also runs when the URL matched the current map through hasItem. In that
                    // case the current map is updated above and the updater is also asked to
                    // record the download in the reply's own cache file.
                    if(!fileMatch) {
                        // The download belongs to another cache file: let the updater record it there
                        String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.TO_PATH");
                        // No update is sent when the reply has no cache file name, no URL or no
                        // path.
                        if(filename != null && filename.length() > 0 && fromUrl != null && fromUrl.length() > 0 && path != null && path.length() > 0) {
                            Intent updaterIntent = new Intent("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            // All the original extras are copied first, and then the cache file
                            // name, KEY and PATH are set explicitly for the updater.
                            updaterIntent.putExtras(intent.getExtras());
                            updaterIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.KEY", fromUrl);
                            updaterIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.PATH", path);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            }
            else if("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUrl = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FROM_URI");
                if(fromUrl != null && fromUrl.length() > 0 && (fileMatch || cache.hasItem(fromUrl))) {
                    long progressBytes = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.TO_PATH");
                    // Show only the file name part of the path
                    if(path == null) path = "";
                    else {
                        // Keeps only the part after the last separator. For "/data/x/song.mp3",
                        // lastIndexOf gives 7, ix becomes 8, and the text is "song.mp3". A
                        // backslash is looked for only when there is no '/'. A path with neither
                        // separator is shown whole.
                        int ix = path.lastIndexOf('/');
                        if (ix < 0) ix = path.lastIndexOf('\\');
                        if (ix >= 0) {
                            ++ix;
                            path = path.substring(ix);
                        }
                    }

                    // The casts keep only the low 32 bits. A size of 3,000,000,000 bytes becomes
                    // -1,294,967,296 on the bar.
                    Notification notification = getNotificationBuilder()
                            .setContentText(path)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUrl = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FROM_URI");
                if(fromUrl != null && fromUrl.length() > 0 && (fileMatch || cache.hasItem(fromUrl))) {
                    // The status is set for any matching URL, but a count is released only for a
                    // tracked download.
                    cache.setStatus(fromUrl, CacheItem.Status.CANCELLED);
                    if(fileMatch || isPending(fromUrl)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUrl = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FROM_URI");
                if(fromUrl != null && fromUrl.length() > 0 && (fileMatch || cache.hasItem(fromUrl))) {
                    // This status change also marks the map as changed through the status
                    // listener.
                    cache.setStatus(fromUrl, CacheItem.Status.ERROR);
                    // The downloader's message is sent in ERROR_MESSAGE and the URL in FILE, as
                    // broadcastErrorMessage does. An empty or missing message falls back to
                    // broadcastError, whose FILE is empty.
                    String msg = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.ERROR_MESSAGE");
                    if(msg != null && msg.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.ERROR_MESSAGE", msg);
                        errorIntent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FILE", fromUrl);
                        localBroadcastManager.sendBroadcast(errorIntent);
                    }
                    else broadcastError();
                    if(fileMatch || isPending(fromUrl)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(fromUrl);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles replies from the updater, which is started above for downloads that belong to
     * another cache file. Only a key still in pendingUrls releases a foreground count. SAVED
     * always rebroadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.KEY");
                if(key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // The current map is not changed here, because the updater recorded the
                    // download in the other file.
                    if(isPending(key)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        // DOWNLOADED is broadcast before the count is released. The else branch
                        // sends the same broadcast for keys that are not tracked.
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else broadcastDownloaded(key, path);
                }
            }
            else if("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.KEY");
                if(key != null && key.length() > 0) {
                    // A cancelled update only releases the count for a tracked key and sends no
                    // broadcast.
                    if(isPending(key)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.KEY");
                if(key != null && key.length() > 0) {
                    // An update error releases the count for a tracked key without an ERROR
                    // broadcast.
                    if(isPending(key)) {
                        if(pendingUrls != null) {
                            pendingUrls.remove(key);
                            if (pendingUrls.isEmpty()) pendingUrls = null;
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Each bind returns a new ServiceBinder that wraps this service.
     */
    @Override
    public IBinder onBind(Intent intent) { return new ServiceBinder<>(this); }
    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) { return true; }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both managers are set first, because channel creation and receiver registration below
        // use them.
        localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android O and later, the "audio_cache" channel must exist before the builder's
        // notifications are posted. It uses low importance, stays hidden on the lock screen, and
        // has no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The map from the field initializer is kept unless it is null or EMPTY.
        if(cache == null || cache == AudioCacheMap.EMPTY) cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
        // The field initializer passes only the delete listener, so the status listener is
        // attached here.
        cache.statusListener = cacheStatusListener;
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcastManager.registerReceiver(saverReceiver, filter);
            // Resetting the name when the receiver is registered means startSaver and startLoader
            // start from a service with no save running.
            savingFilename = "";
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcastManager.registerReceiver(loaderReceiver, filter);
            // Likewise, no load counts as running at start.
            loadingFilename = "";
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, filter);
        }
    }
    @Override
    public void onDestroy() {
        // Receivers are removed first, so no helper reply reaches this service during teardown.
        if(downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null){
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Cleared here so that the save below is not skipped because of an earlier save of the
            // same file.
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Starts the saver with the current map if there are unsaved changes. startSaver registers
        // the map under currentFilename first, so the saver can still reach it after this service
        // drops its own reference.
        saveIfChanged();
        if(cache != null) {
            cache.statusListener = null;
            cache.cacheListener = null;
        }
        // From here on, the getters return "", false or CacheItem.empty(), and the setters do
        // nothing.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) { super.onTaskRemoved(rootIntent); }

    @Override
    public void onLowMemory() { super.onLowMemory(); }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        String action = intent.getAction();

        if(action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCache.action.START")) {
            // starting the service is all this action does
        }
        else if(action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FILENAME");
            // A missing file name falls back to currentFilename. If both are empty, startSaver
            // ignores the request.
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            boolean onlyIfChanged = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when nothing has changed since the last successful
            // save.
            if (!onlyIfChanged || hasUnsavedChanges()) saveCache(filename);
        }
        else if(action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                filename = currentFilename;
            // startLoader either starts the loader, queues the file behind a running save, or does
            // nothing if that file is already loading.
            startLoader(filename);
        }
        else if(action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCache.action.SET_ITEM")) {
            // not handled here
        }
        else if(action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.AUTOPLAY", false);
            // getParcelableExtra returns null when the extra is absent, and startDownload then
            // leaves it off the downloader request.
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.AUTOPLAY_INTENT");
            startDownload(fromUri, overwrite, autoplay, autoplayIntent);
        }
        else if(action.equals("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FROM_URI");
            // The boolean from deleteCacheFile is not used for started requests.
            deleteCacheFile(fromUri);
        }

        // START_NOT_STICKY means the system does not restart this service after it is killed
        // unless a new start request arrives.
        return START_NOT_STICKY;
    }
    /**
     * These getters return "" or false once onDestroy has cleared the map.
     */
    public String getCacheDirectory() { return (cache != null ? cache.getDirectory() : ""); }
    public boolean isCached(String fromUri)  { return (cache != null ? cache.isDownloaded(fromUri) : false); }
    /**
     * Safe to call with a null URL or with no pending set.
     */
    final boolean isPending(String fromUri)  { return (pendingUrls != null && fromUri != null && pendingUrls.contains(fromUri)); }
    public String getFilePath(String fromUri) { return (cache != null ? cache.getPath(fromUri) : ""); }
    /**
     * Returns true when the URL is already pending, already cached with its file present, or
     * handed to the downloader. Returns false when there is no map, the URL is empty, or there is
     * no connectivity. The pending case leaves the counter untouched.
     */
    public boolean startDownload(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayPendingIntent) {
        if(isPending(fromUri)) return true;
        else   {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            // Foreground is entered and the counter incremented before any of the checks below;
            // a request that starts no download leaves it again.
            startForegroundNotification(notification);
            if(cache != null && fromUri != null && fromUri.length() > 0) {
                // A URL marked downloaded whose file is gone falls through and is downloaded
                // again. With overwrite set, the check is skipped entirely.
                if (!overwrite && cache.isDownloaded(fromUri)) {
                    String path = cache.getPath(fromUri);
                    if (new File(path).exists()) {
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                        broadcastAlreadyInCache(fromUri, path);
                        stopForegroundNotification();
                        return true;
                    }
                }
                // Without connectivity the request falls through to the release at the end and
                // returns false.
                if(ConnectivityChecker.isAvailable()) {
                    cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                    // mkdirs returns false when the directory already exists. The result is not
                    // checked.
                    new File(cache.getDirectory()).mkdirs();
                    // The path is created and stored in the map, and the downloader gets the value
                    // read back from the map.
                    String toPath = cache.createPath(fromUri);
                    cache.setPath(fromUri, toPath);
                    Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                    intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FROM_URI", fromUri);
                    intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.TO_PATH", cache.getPath(fromUri));
                    intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.AUTOPLAY", autoplay);
                    // The downloader receiver compares AUDIO_CACHE_FILENAME on replies with
                    // currentFilename to decide whether they concern this map.
                    intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.TIMESTAMP", System.currentTimeMillis());
                    if(autoplayPendingIntent != null) intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                    // The downloader always gets OVERWRITE false. The overwrite argument only
                    // decides whether the already-cached check above is skipped.
                    intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.OVERWRITE", false);
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    startService(intent);
                    // The count taken by startForegroundNotification stays held until a terminal
                    // reply for this URL releases it.
                    trackPendingUrl(fromUri);
                    return true;
                }
            }
            // Reached for no map, an empty URL or no connectivity. The count taken above is given
            // back before returning false.
            stopForegroundNotification();
            return false;
        }
    }
    /**
     * Downloads without overwrite or autoplay. It returns what startDownload returns.
     */
    public boolean queueDownload(String fromUri) { return startDownload(fromUri, false, false, null); }
    /**
     * Returns true whenever the URL is marked downloaded and connectivity is available, even if
     * its path is empty and nothing is done. Returns false for no map, an empty URL, no
     * connectivity, or a URL not marked downloaded.
     */
    public boolean deleteCacheFile(final String fromUri) {
        if(cache != null && fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isAvailable() && cache.isDownloaded(fromUri)) {
            final String path = cache.getPath(fromUri);
            if(path != null && path.length() > 0) {
                File file = new File(path);
                if(file.exists()) {
                    // The map is updated only after a successful delete. A failure leaves the URL
                    // marked downloaded and broadcasts an error with the path.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onDeleted(boolean successful) {
                            if(successful) {
                                cache.setDownloaded(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.Status.READY);
                                broadcastDeleted(fromUri, path);
                            }
                            else broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    });
                    task.execute(path);
                }
                else {
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        else return false;
    }
    @Override
    public boolean hasItem(String fromUri) { return (cache != null ? cache.hasItem(fromUri) : false); }
    @Override
    public CacheItem getItem(String fromUri) { return (cache != null ? cache.getItem(fromUri) : CacheItem.empty()); }
    @Override
    public String getItemFilename(String fromUri) { return (cache != null ? cache.getFilename(fromUri) : ""); }
    /**
     * Saves the current map under filename, which also registers it under that name. A null or
     * empty name, or the file already being saved, starts nothing.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }
    /**
     * If no map is registered for filename, a fresh empty map is installed and registered, and the
     * loader is started to fill it. Otherwise the registered map is adopted, and with mergeCurrent
     * the current map's entries are merged into it. currentFilename is switched in both cases.
     */
    final void loadCache(String filename, boolean mergeCurrent) {
        // This local shadows the field. this.cache is the current map throughout.
        AudioCacheMap cache = getCache(filename);
        if(cache == null) {
            this.cache = new AudioCacheMap(getDefaultCacheSize(), cacheListener);
            this.cache.statusListener = cacheStatusListener;
            registerCache(filename, this.cache);
            startLoader(filename);
        }
        else {
            // The adopted map gets this service's listeners, so its status changes stamp
            // lastChangeTime and are rebroadcast.
            cache.cacheListener = cacheListener;
            cache.statusListener = cacheStatusListener;
            if(mergeCurrent && this.cache != null && cache != this.cache) {
                cache.merge(this.cache);
            }
            this.cache = cache;
        }
        // Set even when only an empty map was installed and a load was started, so replies for
        // filename are accepted as current.
        currentFilename = filename;
    }
    final void startLoader(String filename) {
        // A load already running for the same file is not started again. loadingFilename is
        // cleared by the loader receiver. A load asked for while a save runs is queued, and the
        // saver receiver starts it once the save has ended.
        if(filename != null && filename.length() > 0 && savingFilename != null && savingFilename.length() > 0) {
            queuedFilename = filename;
        }
        else if(filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // Clears the waiting name when the file it names has just been started.
            if(filename.equals(queuedFilename)) queuedFilename = "";
        }
    }
    @Override
    public void setItemFlag(String fromUri, boolean flag) {
        // Each setter does nothing once the map is gone. Changes made through the map's status
        // setters reach cacheStatusListener and mark the map as changed.
        if(cache != null) cache.setDownloaded(fromUri, flag);
    }
    @Override
    public void setItemProgress(String fromUri, int progress) {
        if(cache != null) cache.setProgress(fromUri, progress);
    }
    @Override
    public void setItemProgressStatus(String fromUri, int progress, CacheItem.Status status) {
        if(cache != null) cache.setProgressAndStatus(fromUri, progress, status);
    }
    @Override
    public void setItemStatus(String fromUri, CacheItem.Status status) {
        if(cache != null) cache.setStatus(fromUri, status);
    }

    /**
     * Sent for downloads that finished, whether they belong to the current map or to another file
     * recorded by the updater.
     */
    void broadcastDownloaded(String fromUrl, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FROM_URI", fromUrl);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Rebroadcasts a DOWNLOADING reply with the URL and target path.
     */
    void broadcastDownloading(String fromUrl, String path) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FROM_URI", fromUrl);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Always sends an empty FILE and no ERROR_MESSAGE, so listeners get no detail.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Uses the same ERROR action as broadcastError, but fills in the message and the URL.
     */
    void broadcastErrorMessage(String fromUrl, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FILE", fromUrl);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent only after a SAVED reply for the file being saved.
     */
    void broadcastFileSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Sent after both plain loads and merge loads, always with the loaded file's name.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Used for cancelled saves and cancelled loads alike, so only the file name tells them apart.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
