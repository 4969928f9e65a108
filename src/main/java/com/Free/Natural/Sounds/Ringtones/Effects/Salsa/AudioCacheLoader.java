/*
 * Turns a saved cache file back into an AudioCacheMap and reports how that went. load reads the
 * whole app-private file as UTF-8 text and parses it through AudioCacheMap.fromJson.
 * onHandleIntent runs on the IntentService worker thread, hands the parsed map to
 * AudioCacheService.registerCache, and sends a local broadcast with the outcome. AudioCacheUpdater
 * also calls load directly.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Salsa;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app file FILENAME into a new map, registers it under that name, then replies LOADED,
 * FILE_NOT_FOUND or ERROR. MERGE_AND_DELETE is echoed back.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_MERGE_AND_DELETE = "com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() { super("AudioCacheLoader"); }

    /** Throws FileNotFoundException for a missing file. */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        try (InputStream in = context.openFileInput(filename)) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // A read into a non-empty buffer returns at least one byte or -1 at end of stream, so
            // the > 0 test stops only at end of file.
            for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
            return AudioCacheMap.fromJson(new JSONObject(text.toString("UTF-8")));
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            // registerCache runs only after load succeeds, so a missing or unreadable file
            // registers nothing.
            AudioCacheService.registerCache(filename, load(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action is the prefix plus the result, for example ...broadcast.LOADED. The merge
        // flag defaults to false when the request lacks it.
        Intent reply = new Intent(BROADCAST + result).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(AudioCacheSaver.EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
