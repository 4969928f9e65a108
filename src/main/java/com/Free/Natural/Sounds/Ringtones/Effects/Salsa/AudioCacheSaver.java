/*
 * Writes an AudioCacheMap to app-private storage as UTF-8 JSON. onHandleIntent looks up the live
 * map with AudioCacheService.getCache, writes it through save, and sends a local broadcast with
 * the outcome; when the lookup returns null, nothing is written and the reply is ERROR.
 * AudioCacheUpdater reuses save and foregroundNotification, and both services enter the foreground
 * in onCreate with the same notification id.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Salsa;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered under FILENAME to that app file, then replies SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * This key is shared: requests and replies of the loader, the saver and this service all carry
     * the file name under it.
     */
    static final String EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.FILENAME";
    private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() { super("AudioCacheSaver"); }

    /** The notification of the cache services started with startForegroundService. */
    static Notification foregroundNotification(Context context) {
        // Built with the channel id audio_cache and the system download icon, with no title or
        // text.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    static void save(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier content of the file rather than appending to it.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            // toJson runs under the map's lock, so the written snapshot is consistent even while
            // other threads keep updating the map.
            out.write(map.toJson().toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Going foreground in onCreate, before any intent is handled, meets the requirement placed
        // on services started with startForegroundService.
        startForeground(R.id.audio_download_notification, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Stays ERROR unless save completes.
        String result = "ERROR";
        if (map != null) {
            try {
                save(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
