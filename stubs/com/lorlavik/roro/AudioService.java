package com.lorlavik.roro;

/**
 * Stand-in for the audio player, which is not part of this code. It only keeps the playlist that
 * the playlist manager last gave it.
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
