/*
 * Tests the playlist IntentService by calling onHandleIntent directly with save, load, expand and
 * cancel intents. After each call it checks the status stored in shared preferences, the local
 * broadcasts sent and the static current playlist. Before each test, the five relevant broadcasts
 * are recorded and the current playlist is set to a two-track playlist, which saves then write
 * out. The current playlist and the stored status are static or shared state, so each test sets up
 * the state it needs first.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Salsa;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import static com.Free.Natural.Sounds.Ringtones.Effects.Salsa.Audioplayer_1598465126_bc62dcaa4d_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<Audioplayer_1598465126_bc62dcaa4d_PlaylistManager> controller;
    private Audioplayer_1598465126_bc62dcaa4d_PlaylistManager manager;
    private List<Intent> broadcasts;

    @Before
    public void create() {
        // Registered before the service exists, so every broadcast in a test lands in one list, in
        // order.
        broadcasts = Host.record(BROADCAST_PLAYLIST_LOADED, BROADCAST_PLAYLIST_SAVED, BROADCAST_PLAYLIST_NOT_LOADED,
                BROADCAST_PLAYLIST_EXPANDED, BROADCAST_ERROR);
        controller = Robolectric.buildService(Audioplayer_1598465126_bc62dcaa4d_PlaylistManager.class).create();
        manager = controller.get();
        // Playlist "p1" named "Rain" with two files but only one title, so the second track loads
        // back with the title ""; descriptions are null, and each track has type "nature".
        setCurrentPlaylist(new Playlist.PlaylistExpander("p1", "Rain")
                .setTracks(new String[] {"rain.mp3", "wind.mp3"}, new String[] {"Rain"}, null, new String[] {"nature", "nature"})
                .build());
    }

    @After
    public void destroy() { controller.destroy(); }

    private void handle(Intent intent) {
        // onHandleIntent runs synchronously on the test thread; idling then delivers the local
        // broadcasts it sent.
        manager.onHandleIntent(intent);
        Host.idle();
    }

    private Intent intent(String action, String filename) {
        // Explicit intent for the manager with the filename extra; the action selects the
        // operation.
        return new Intent(action, null, app, Audioplayer_1598465126_bc62dcaa4d_PlaylistManager.class).putExtra(EXTRA_FILENAME, filename);
    }

    private String lastBroadcast() { return broadcasts.get(broadcasts.size() - 1).getAction(); }

    @Test
    public void aSavedPlaylistLoadsBackFresh() {
        handle(intent(ACTION_SAVE, "rain.playlist"));
        assertEquals(PlaylistStatus.SAVED, getStatus(app));
        assertEquals(BROADCAST_PLAYLIST_SAVED, lastBroadcast());

        // Clearing the current playlist proves that the load rebuilds it from the file.
        setCurrentPlaylist(null);
        handle(createLoadIntent(app, "rain.playlist"));

        // A file that was just saved loads as FRESH; index 1 is the load broadcast, after SAVED,
        // and it carries the playlist id.
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
        assertEquals("p1", broadcasts.get(1).getStringExtra(EXTRA_PLAYLIST_ID));
        Playlist loaded = getCurrentPlaylist();
        assertEquals("Rain", loaded.name);
        assertEquals(2, loaded.tracks.size());
        assertEquals("Rain", loaded.tracks.get(0).title);
        assertEquals("", loaded.tracks.get(1).title);
        assertEquals("nature", loaded.tracks.get(1).type);
    }

    @Test
    public void expandFillsTheCurrentPlaylistFromArraysAndSavesIt() throws Exception {
        // Framework string arrays supply the files, titles, descriptions and track types, each
        // given by resource id.
        String[] files = app.getResources().getStringArray(android.R.array.phoneTypes);
        handle(intent(ACTION_EXPAND, "expanded.playlist")
                .putExtra(EXTRA_FILES_RES_ID, android.R.array.phoneTypes)
                .putExtra(EXTRA_TITLES_RES_ID, android.R.array.emailAddressTypes)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, android.R.array.imProtocols)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, android.R.array.organizationTypes)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, true));

        // EXPANDED comes first, then SAVED, because EXTRA_SAVE_AFTER_EXPANDING asks for a save
        // after the expansion.
        assertEquals(Arrays.asList(BROADCAST_PLAYLIST_EXPANDED, BROADCAST_PLAYLIST_SAVED), Host.actions(broadcasts));
        assertEquals("p1", broadcasts.get(0).getStringExtra(EXTRA_PLAYLIST_ID));
        assertEquals(files.length, getCurrentPlaylist().tracks.size());
        assertEquals(files[0], getCurrentPlaylist().tracks.get(0).filename);
        // Reads AudioService's private static playlistToPlay by reflection, to check that
        // expansion hands the player the same playlist object.
        Field toPlay = AudioService.class.getDeclaredField("playlistToPlay");
        toPlay.setAccessible(true);
        assertSame(getCurrentPlaylist(), toPlay.get(null));
        assertEquals(PlaylistStatus.SAVED, getStatus(app));
        assertTrue(app.getFileStreamPath("expanded.playlist").exists());
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        handle(intent(ACTION_SAVE, "old.playlist"));
        // The 20 ms pause makes the file older than the 10 ms maximum age, so the load reports
        // STALE and sends NOT_LOADED.
        Thread.sleep(20);
        handle(intent(ACTION_LOAD, "old.playlist").putExtra(EXTRA_MAX_AGE_MILLISECS, 10L));
        assertEquals(PlaylistStatus.STALE, getStatus(app));
        assertEquals(BROADCAST_PLAYLIST_NOT_LOADED, lastBroadcast());

        handle(intent(ACTION_LOAD, "missing.playlist"));
        assertEquals(PlaylistStatus.NOT_FOUND, getStatus(app));
        assertEquals("NOT_FOUND", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA_STATUS));

        // An empty filename fails with ERROR_LOADING and is reported through BROADCAST_ERROR.
        handle(intent(ACTION_LOAD, ""));
        assertEquals(PlaylistStatus.ERROR_LOADING, getStatus(app));
        assertEquals(BROADCAST_ERROR, lastBroadcast());

        // A file that exists but is empty also fails with ERROR_LOADING.
        app.openFileOutput("empty.playlist", Context.MODE_PRIVATE).close();
        handle(intent(ACTION_LOAD, "empty.playlist"));
        assertEquals(PlaylistStatus.ERROR_LOADING, getStatus(app));
        assertEquals("ERROR_LOADING", broadcasts.get(broadcasts.size() - 1).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandOrSaveWithoutACurrentPlaylistFails() {
        setCurrentPlaylist(null);
        handle(intent(ACTION_EXPAND, ""));
        assertEquals(PlaylistStatus.ERROR_EXPANDING, getStatus(app));
        handle(intent(ACTION_SAVE, "none.playlist"));
        assertEquals(PlaylistStatus.ERROR_SAVING, getStatus(app));
        assertEquals(Arrays.asList(BROADCAST_ERROR, BROADCAST_ERROR), Host.actions(broadcasts));
        // Save fails before writing anything, so no file is created.
        assertFalse(app.getFileStreamPath("none.playlist").exists());
    }

    @Test
    public void cancelEndsQueuedLoadsAndExpansions() {
        handle(intent(ACTION_SAVE, "queued.playlist"));
        // Cancel goes through onStartCommand; the load and expand handled after it both end as
        // cancelled, each with a BROADCAST_ERROR, while the earlier save stays SAVED.
        manager.onStartCommand(new Intent(ACTION_CANCEL), 0, 1);

        handle(createLoadIntent(app, "queued.playlist"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, getStatus(app));
        handle(intent(ACTION_EXPAND, ""));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, getStatus(app));
        assertEquals(Arrays.asList(BROADCAST_PLAYLIST_SAVED, BROADCAST_ERROR, BROADCAST_ERROR), Host.actions(broadcasts));
    }

    @Test
    public void anyComponentReadsTheStoredStatus() {
        // With nothing stored yet, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, getStatus(app));
        handle(intent(ACTION_SAVE, "status.playlist"));
        // SAVED counts as neither saving, loading nor expanding.
        assertFalse(isSavingOrExpanding(app) || isLoadingOrExpanding(app));

        // getPrefix() minus its last character is the preferences file name the status helpers
        // read, so this writes the STATUS value they see; EXPANDING satisfies all three helpers.
        app.getSharedPreferences(getPrefix().substring(0, getPrefix().length() - 1), Context.MODE_PRIVATE)
                .edit().putString("STATUS", "EXPANDING").commit();
        assertTrue(isExpanding(app) && isLoadingOrExpanding(app) && isSavingOrExpanding(app));
    }
}
