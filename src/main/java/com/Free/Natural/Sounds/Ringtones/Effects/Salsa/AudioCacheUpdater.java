/*
 * Records a finished download in a named cache file. It prefers the live map from
 * AudioCacheService.getCache, otherwise reads the file with AudioCacheLoader.load, and starts an
 * empty map when the file does not exist. It then sets the entry's path, downloaded flag and
 * status, and writes the whole map with AudioCacheSaver.save. Like the saver, it runs in the
 * foreground under the shared notification.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Salsa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the current one: KEY is marked downloaded at PATH
 * in the map of AUDIO_CACHE_FILENAME, which is then written. Replies SAVED with the request's
 * extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String ACTION_SET_DOWNLOADED = "com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheUpdater.broadcast.";
    private static final String EXTRA_KEY = "com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.KEY";

    public AudioCacheUpdater() { super("AudioCacheUpdater"); }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(R.id.audio_download_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a reply.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA_KEY);
        Intent reply;
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    // Only a missing file starts a new empty map; any other load failure falls
                    // through to the ERROR reply.
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setPath(key, intent.getStringExtra("com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.PATH"));
            map.setDownloaded(key, true);
            // On a live map this notifies its statusListener, if one is set and the status
            // actually changes.
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.save(this, filename, map);
            // putExtras copies every request extra, including the file name, KEY and PATH, into
            // the reply.
            reply = new Intent(BROADCAST + "SAVED").putExtras(intent);
        } catch (IOException e) {
            e.printStackTrace();
            // The error reply carries only KEY.
            reply = new Intent(BROADCAST + "ERROR").putExtra(EXTRA_KEY, key);
        }
        // Both outcomes get the default category here.
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply.addCategory(Intent.CATEGORY_DEFAULT));
    }
}
