/*
 * Downloads one file per request on the IntentService worker thread; queued requests run one at a
 * time. onHandleIntent checks the target file, opens the connection, rejects non-2xx responses and
 * unwanted content types, and then transfer copies the body and sends throttled progress. Each
 * stage goes out as a local broadcast whose action is the prefix plus the stage name. onDestroy
 * sets the volatile destroyed flag, and transfer checks it between reads to stop early.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Salsa;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Fetches FROM_URI over HTTP into TO_PATH. Every broadcast carries the request's extras back:
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, ERROR (ERROR_MESSAGE) or
 * CANCELLED. A partial file is removed.
 */
public class FileDownloader extends IntentService {
    /**
     * Extra keys are this prefix plus a name, for example ...extra.TO_PATH.
     */
    private static final String EXTRA = "com.Free.Natural.Sounds.Ringtones.Effects.Salsa.extra.";
    private static final String BROADCAST = "com.Free.Natural.Sounds.Ringtones.Effects.Salsa.FileDownloader.broadcast.";
    /**
     * Allows at most about four progress broadcasts a second, plus a final one.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 250;

    /**
     * Written by onDestroy on the main thread and read by transfer on the worker thread, hence
     * volatile.
     */
    private volatile boolean destroyed;

    public FileDownloader() { super("FileDownloader"); }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
        // Without OVERWRITE an existing file is kept and ERROR is sent; this return comes before
        // the try, so the file is not deleted.
        if (!intent.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            sendError(intent, "File already exists: " + file);
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) connection.setRequestProperty("Accept", accept);
            // getResponseCode sends the request and waits for the status line.
            int code = connection.getResponseCode();
            // Only 2xx responses pass: 299 is accepted, 300 and 404 are not.
            if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                for (String mimeType : unacceptable) {
                    // Matching is by prefix: an entry audio rejects audio/mpeg, and text/html
                    // rejects text/html; charset=UTF-8.
                    if (contentType.startsWith(mimeType)) {
                        sendError(intent, "Unacceptable content type: " + contentType);
                        return;
                    }
                }
            }
            send(new Intent(BROADCAST + "DOWNLOADING"), intent);
            if (transfer(connection, file, intent)) send(new Intent(BROADCAST + "DOWNLOADED"), intent);
            else {
                // A false result from transfer means destroyed stopped the copy; the partial file
                // is removed before CANCELLED goes out.
                file.delete();
                send(new Intent(BROADCAST + "CANCELLED"), intent);
            }
        } catch (IOException e) {
            // Any IOException, including one thrown inside transfer, removes the partial file; the
            // error message is the exception's toString.
            file.delete();
            sendError(intent, e.toString());
        } finally {
            // The finally also covers the early returns for a bad status or content type.
            if (connection != null) connection.disconnect();
        }
    }

    /** Returns false when the service was destroyed before the file was complete. */
    private boolean transfer(HttpURLConnection connection, File file, Intent request) throws IOException {
        // -1 when the server sends no length; it is passed through unchanged as TOTAL_BYTES.
        long total = connection.getContentLength();
        long received = 0, lastProgress = 0;
        byte[] buffer = new byte[16384];
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            for (int n; (n = in.read(buffer)) >= 0; ) {
                // Checked after each read and before writing that chunk. The streams are then
                // closed by the try-with-resources, and the caller deletes the file.
                if (destroyed) return false;
                out.write(buffer, 0, n);
                received += n;
                long now = System.currentTimeMillis();
                // lastProgress starts at 0, so the first chunk always reports. Example: chunks at
                // T, T+100 and T+260 ms report at T and T+260.
                if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                    lastProgress = now;
                    sendProgress(request, received, total);
                }
            }
        }
        // Sent after the streams close, so the final byte count goes out even when the last chunk
        // was throttled.
        sendProgress(request, received, total);
        return true;
    }

    private void sendProgress(Intent request, long received, long total) {
        send(new Intent(BROADCAST + "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", received).putExtra(EXTRA + "TOTAL_BYTES", total), request);
    }

    private void sendError(Intent request, String message) {
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message), request);
    }

    private void send(Intent broadcast, Intent request) {
        // The request's extras are added after the stage's own, so a request key of the same name
        // would replace them.
        broadcast.putExtras(request).addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
