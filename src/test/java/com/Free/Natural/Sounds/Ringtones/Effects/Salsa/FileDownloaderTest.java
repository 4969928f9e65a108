/*
 * Exercises AudioCacheService's download path against a local HTTP server that serves a small body
 * for each path. Each test gets a fresh server on a free port and a newly created service.
 * download() sends DOWNLOAD commands to that one instance, and Host.runStartedServices runs the
 * downloader services those commands queue. The tests check the files written, item status,
 * relayed and progress broadcasts, autoplay, foreground state, and that a lost connection blocks
 * new downloads.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Salsa;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import static com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheServiceTest.BROADCAST;
import static com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheServiceTest.EXTRA;
import static com.Free.Natural.Sounds.Ringtones.Effects.Salsa.AudioCacheServiceTest.P;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves "bytes of " plus the path, so "/two.mp3" gets the 17 bytes "bytes of /two.mp3".
        // Paths ending ".html" are typed text/html and all others audio/mpeg; paths starting
        // "/missing" get status 404.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("bytes of " + path).getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? HttpURLConnection.HTTP_NOT_FOUND : HttpURLConnection.HTTP_OK, body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
        });
        server.start();
        // The service is created but not started; each download() call delivers a start command to
        // it.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    @After
    public void stop() {
        controller.destroy();
        server.stop(0);
    }

    private String url(String path) { return "http://127.0.0.1:" + server.getAddress().getPort() + path; }

    private void download(String url, PendingIntent autoplay) {
        // AUTOPLAY is true exactly when a PendingIntent is given, and that intent travels with the
        // command so it can fire when the download ends.
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD").putExtra(EXTRA + "FROM_URI", url)
                .putExtra(EXTRA + "AUTOPLAY", autoplay != null).putExtra(EXTRA + "AUTOPLAY_INTENT", autoplay);
        controller.withIntent(intent).startCommand(0, 1);
    }

    private void connectivityChange(boolean none) {
        // EXTRA_NO_CONNECTIVITY set to true reports a lost network; it goes out as a global
        // broadcast, and idling delivers it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, none));
        Host.idle();
    }

    @Test
    public void downloadsIntoTheCacheAndAutoplays() throws Exception {
        List<Intent> broadcasts = Host.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ALREADY_IN_CACHE");
        List<Intent> progress = Host.record(P + "FileDownloader.broadcast.PROGRESS");
        // Firing this PendingIntent broadcasts test.PLAY, so counting test.PLAY intents shows
        // autoplay ran exactly once, for the first download.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        download(url("/one.mp3"), play);
        download(url("/two.mp3"), null);

        // One downloader service is queued for each URL.
        assertEquals(2, Host.runStartedServices());

        for (String name : Arrays.asList("/one.mp3", "/two.mp3")) {
            CacheItem item = service.getItem(url(name));
            assertEquals(CacheItem.Status.DOWNLOADED, item.status);
            assertTrue(item.downloaded);
            assertTrue(item.path.startsWith(service.getCacheDirectory()));
            assertArrayEquals(("bytes of " + name).getBytes("UTF-8"), Files.readAllBytes(new File(item.path).toPath()));
        }
        // Each download sends DOWNLOADING and then DOWNLOADED, and the two downloads complete in
        // the order they were requested.
        assertEquals(Arrays.asList(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED"),
                Host.actions(broadcasts));
        Intent lastProgress = progress.get(progress.size() - 1);
        // The final PROGRESS broadcast has progress equal to the total, 17 bytes.
        assertEquals("bytes of /two.mp3".length(), lastProgress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals("bytes of /two.mp3".length(), lastProgress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
        assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> "test.PLAY".equals(i.getAction())).count());
        // The service leaves the foreground once no download is running.
        assertTrue(shadowOf(service).isForegroundStopped());

        // Asking again for a cached URL queues nothing and answers ALREADY_IN_CACHE, at index 4
        // after the first four broadcasts.
        download(url("/one.mp3"), null);
        assertEquals(0, Host.runStartedServices());
        assertEquals(BROADCAST + "ALREADY_IN_CACHE", broadcasts.get(4).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void aFailedFetchEndsInError() throws Exception {
        List<Intent> errors = Host.record(BROADCAST + "ERROR");
        // One fetch fails on its 404 status and the other on its text/html content type.
        download(url("/missing.mp3"), null);
        download(url("/page.html"), null);
        Host.runStartedServices();

        assertEquals(CacheItem.Status.ERROR, service.getItem(url("/missing.mp3")).status);
        assertEquals(CacheItem.Status.ERROR, service.getItem(url("/page.html")).status);
        // The error messages name each cause: the status 404 for one, the content type text/html
        // for the other.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        // Neither failed fetch leaves a cached entry, and no file exists at the page's computed
        // path.
        assertFalse(service.isCached(url("/missing.mp3")) || new File(service.getFilePath(url("/page.html"))).exists());
    }

    @Test
    public void withoutConnectivityNoDownloadStarts() {
        connectivityChange(true);
        try {
            // Without connectivity startDownload returns false, queues no service and leaves the
            // foreground stopped.
            assertFalse(service.startDownload(url("/one.mp3"), false, false, null));
            assertEquals(null, shadowOf(app).getNextStartedService());
            assertTrue(shadowOf(service).isForegroundStopped());
        } finally {
            // Connectivity is restored even if an assertion fails, so the call below runs online.
            connectivityChange(false);
        }
        assertTrue(service.startDownload(url("/one.mp3"), false, false, null));
    }
}
