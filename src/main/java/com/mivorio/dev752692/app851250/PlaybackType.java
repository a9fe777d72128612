/*
 * Tells seekable file sources apart from live streams for the player.
 */
package com.mivorio.dev752692.app851250;

/**
 * How a track is played: a file (an asset or a remote file) or a live stream.
 */
public enum PlaybackType {
    FILE,
    STREAM;

    boolean isStream() {
        return this == STREAM;
    }
}
