package com.mivorio.dev752692.app851250;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

/** Requests and abandons audio focus for AudioService, and follows focus changes. */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    boolean requestFocus(AudioFocusRequest request) {
        return false;
    }

    boolean requestFocus(int durationHint) {
        return false;
    }

    boolean abandonFocus(AudioFocusRequest request) {
        return false;
    }

    boolean abandonFocus() {
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }
}
