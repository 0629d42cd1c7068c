/*
 * Holds, in one static volatile field, the last playlist PlaylistManager handed over after a fresh
 * load or an expansion, so it is visible across threads.
 */
package com.oblavan.ahmad;

/**
 * The player's side of the playlist manager: only the two hooks it calls. The player itself is
 * not part of these files; the hooks keep the playlist handed over as the player's.
 */
public class AudioService {
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
