package com.mivorio.dev752692.app851250;

import android.media.MediaPlayer;

/** The media player of AudioService, with what it can do for the source it plays. */
public class Player {
    enum Capability { SEEK_TO }

    final MediaPlayer mediaPlayer = new MediaPlayer();

    boolean hasCapability(Capability capability) {
        return false;
    }

    void seekTo(int millis) {
        mediaPlayer.seekTo(millis);
    }
}
