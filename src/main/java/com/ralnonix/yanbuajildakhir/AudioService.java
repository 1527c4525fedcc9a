/*
 * Hooks that the playlist manager calls when a playlist is loaded or expanded; both return at once
 * without doing anything.
 */
package com.ralnonix.yanbuajildakhir;

/**
 * Stand-in for the app's audio playback service, which is not rebuilt: only the two hooks the
 * playlist manager calls, and they do nothing.
 */
public class AudioService {
    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }
}
