/*
 * Holds a playlist's metadata and tracks, plus two helpers that produce one. PlaylistStore writes
 * and reads it as UTF-8 JSON with a save timestamp, reporting progress in a volatile state that
 * another thread may set to CANCELLED. PlaylistExpander assembles a playlist from arrays and can
 * be cancelled part way. The public constructor copies a store's playlist, so it needs a store
 * that loaded successfully or was given one.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Salsa;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistStore reads and writes one in the app's private files;
 * PlaylistExpander builds one from parallel arrays of track data.
 */
public class Playlist {
    public static class Track {
        /**
         * Final fields make a Track unchanging, so copies of a playlist can share Track objects.
         */
        public final String filename, title, description, type;

        public Track(String filename, String title, String description, String type) {
            this.filename = filename;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    /**
     * These default to empty strings rather than null.
     */
    public String id = "", name = "", directory = "", description = "", category = "", trackType = "";
    public final List<Track> tracks = new ArrayList<>();

    /**
     * Private, so outside code gets a Playlist only through a store or an expander.
     */
    private Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The playlist that the store loaded. */
    public Playlist(PlaylistStore store, Context context) {
        // store.playlist is null until a load succeeds, so using a store that never loaded throws
        // NullPointerException.
        this(store.playlist.id, store.playlist.name);
        directory = store.playlist.directory;
        description = store.playlist.description;
        category = store.playlist.category;
        trackType = store.playlist.trackType;
        // The track list is new, but the Track objects are shared with the store's playlist.
        tracks.addAll(store.playlist.tracks);
    }

    public static class PlaylistStore {
        public enum StoreState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * volatile so that a CANCELLED set by another thread is seen by the read loop and by
         * finish.
         */
        public volatile StoreState state = StoreState.PENDING;
        /** When the playlist was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * null until a load succeeds, unless the constructor was given a playlist.
         */
        private Playlist playlist;

        public PlaylistStore() { }

        public PlaylistStore(Playlist playlist) { this.playlist = playlist; }

        public boolean isCancelled() { return StoreState.CANCELLED == state; }

        private void finish(StoreState result) {
            // CANCELLED is sticky: later results never overwrite it.
            if (!isCancelled()) state = result;
        }

        /** Throws FileNotFoundException for a missing file; FAILED when the content is no playlist. */
        public void load(Context context, String filename) throws IOException {
            // This overwrites any earlier CANCELLED, so a cancel only counts when it is set after
            // this line.
            state = StoreState.RUNNING;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // A cancel stops the read early; the truncated text normally fails to parse, and
                // finish then leaves the state CANCELLED.
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); ) text.write(buffer, 0, n);
            } catch (IOException e) {
                // Read failures, a missing file among them, set FAILED and are rethrown; JSON
                // errors below only set FAILED.
                finish(StoreState.FAILED);
                throw e;
            }
            try {
                JSONObject json = new JSONObject(text.toString("UTF-8"));
                // Every key is required. Because playlist and timestamp are assigned only after
                // all reads succeed, a missing key leaves both unchanged.
                Playlist loaded = new Playlist(json.getString("id"), json.getString("name"));
                loaded.directory = json.getString("directory");
                loaded.description = json.getString("description");
                loaded.category = json.getString("category");
                loaded.trackType = json.getString("trackType");
                JSONArray array = json.getJSONArray("tracks");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    loaded.tracks.add(new Track(track.getString("filename"), track.getString("title"),
                            track.getString("description"), track.getString("type")));
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                finish(StoreState.FINISHED);
            } catch (JSONException e) {
                finish(StoreState.FAILED);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks) {
                    array.put(new JSONObject().put("filename", track.filename).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                }
                // The timestamp is taken before the write, so it changes even if the write then
                // fails.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject().put("id", playlist.id).put("name", playlist.name)
                        .put("directory", playlist.directory).put("description", playlist.description)
                        .put("category", playlist.category).put("trackType", playlist.trackType)
                        .put("tracks", array).put("timestamp", timestamp);
                out.write(json.toString().getBytes("UTF-8"));
                finish(StoreState.FINISHED);
            } catch (JSONException e) {
                // Both failure paths set FAILED, unless cancelled, and surface as IOException.
                finish(StoreState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(StoreState.FAILED);
                throw e;
            }
        }
    }

    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, FINISHED, CANCELLED }

        /**
         * volatile so that cancel from another thread stops the build loop.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        public String directory = "", description = "", category = "", trackType = "";
        private final String id, name;
        /**
         * Empty defaults make build without setTracks return a playlist with no tracks.
         */
        private String[] filenames = {}, titles = {}, descriptions = {}, trackTypes = {};

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public void cancel() { state = ExpandState.CANCELLED; }

        public boolean isCancelled() { return ExpandState.CANCELLED == state; }

        /**
         * The arrays are kept as given, not copied.
         */
        public PlaylistExpander setTracks(String[] filenames, String[] titles, String[] descriptions, String[] trackTypes) {
            this.filenames = filenames;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** One track per filename; a missing title, description or type is empty. */
        public Playlist build() {
            // An expander cancelled before build stays CANCELLED and the loop adds nothing.
            if (!isCancelled()) state = ExpandState.RUNNING;
            Playlist result = new Playlist(id, name);
            result.directory = directory;
            result.description = description;
            result.category = category;
            result.trackType = trackType;
            // filenames alone set the track count. A cancel mid-loop returns the tracks added so
            // far, and the state stays CANCELLED.
            for (int i = 0; i < filenames.length && !isCancelled(); i++) {
                result.tracks.add(new Track(filenames[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            if (!isCancelled()) state = ExpandState.FINISHED;
            return result;
        }

        private static String at(String[] values, int index) {
            // Covers arrays that are null, too short, or hold null: with three filenames and two
            // titles, the third title is "".
            return values != null && index < values.length && values[index] != null ? values[index] : "";
        }
    }
}
