/*
 * Sits between AudioManager and AudioService. Request and abandon calls go straight through to
 * AudioManager. Focus changes arrive in onAudioFocusChange, which writes the service's focusState
 * and calls its volume, pause and resume methods. The API 26 forms take a ready AudioFocusRequest,
 * while the older forms register this object as the listener.
 */
package com.mivorio.dev752692.app851250;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;

/**
 * Requests and abandons audio focus for AudioService, and follows focus changes: a loss pauses
 * the service (a transient one until focus comes back), a loss that allows ducking lowers the
 * volume. Each method returns true when the AudioManager granted the call.
 */
public class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
    /** Volume while another app may play over this one. */
    static final float DUCK_VOLUME = 0.2f;

    private final AudioService service;
    private final AudioManager audioManager;

    AudioFocusHelper(AudioService service) {
        this.service = service;
        audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
    }

    @TargetApi(Build.VERSION_CODES.O)
    boolean requestFocus(AudioFocusRequest request) {
        // Only an immediate grant counts; a delayed answer returns false here and arrives later as
        // AUDIOFOCUS_GAIN.
        return audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    /** The form before API 26, for the music stream. */
    boolean requestFocus(int durationHint) {
        // Registers this object as the listener, so abandonFocus() has to pass the same object to
        // remove the request.
        return audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @TargetApi(Build.VERSION_CODES.O)
    boolean abandonFocus(AudioFocusRequest request) {
        return audioManager.abandonAudioFocusRequest(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    boolean abandonFocus() {
        return audioManager.abandonAudioFocus(this) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                // Also the late answer to a delayed request.
                service.focusState = AudioService.FocusState.Focused;
                // Full volume undoes the lowering to DUCK_VOLUME from a ducking loss.
                service.setVolume(1.0f);
                service.resumeAfterFocusLoss();
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // focusState is left unchanged, so playback goes on at the lower volume.
                service.setVolume(DUCK_VOLUME);
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                // The request stays on the focus stack, so focus comes back by itself.
                service.processPauseRequest(false);
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                service.focusState = AudioService.FocusState.NoFocus;
                // NoFocus is set before the pause request, so the service already sees it while
                // pausing.
                service.processPauseRequest(true);
                break;
            default:
                break;
        }
    }
}
