package com.Free.Natural.Sounds.Ringtones.Effects.Salsa;

/**
 * Stand-in for the app's player, which this part of the program does not hold. It only keeps the
 * playlist handed to it as the one to play.
 */
public class AudioService {
    private static volatile Playlist playlistToPlay;

    static void onPlaylistLoaded(Playlist playlist) { playlistToPlay = playlist; }

    static void onPlaylistExpanded(Playlist playlist) { playlistToPlay = playlist; }
}
