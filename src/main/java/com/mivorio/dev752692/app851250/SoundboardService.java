/*
 * A playback service built on AudioService that defines the soundboard's action strings and sends
 * each start intent, by its action, to the matching base-class request handler. Audio focus is
 * requested as a transient gain that allows ducking. From Android O it goes through one cached
 * AudioFocusRequest, and on older releases through the stream-less listener calls. A play request
 * that arrives while a track is playing rewinds that track first. The service is never restarted
 * after being killed, and each bind returns a LocalBinder around it.
 */
package com.mivorio.dev752692.app851250;

import android.annotation.TargetApi;
import android.content.Intent;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

public class SoundboardService extends AudioService {
    protected AudioFocusRequest audioFocusRequest = null;

    /**
     * These five strings match branches in onStartCommand, which also accepts URL,
     * PAUSE_IF_PLAYING and PLAY_IF_PAUSED actions that have no getter here.
     */
    @Override
    public final String getPlayAction() {
        return "com.mivorio.dev752692.app851250.soundboard.action.PLAY";
    }

    @Override
    public final String getPauseAction() {
        return "com.mivorio.dev752692.app851250.soundboard.action.PAUSE";
    }

    @Override
    public final String getStopAction() {
        return "com.mivorio.dev752692.app851250.soundboard.action.STOP";
    }

    @Override
    public final String getSkipAction() {
        return "com.mivorio.dev752692.app851250.soundboard.action.SKIP";
    }

    @Override
    public final String getRewindAction() {
        return "com.mivorio.dev752692.app851250.soundboard.action.REWIND";
    }

    /**
     * These callbacks are final with empty bodies, so progress, source, buffering, pause and
     * resume events add nothing in this service or any subclass.
     */
    @Override
    protected final void onTrackProgress(String title, long maxDuration) {

    }
    @Override
    protected final void onSourceChanged(String title) {

    }
    @Override
    protected final void onBufferingStart() {
    }
    @Override
    protected final void onBufferingEnd() {
    }

    @Override
    protected final void onPlaybackPause() {
    }

    @Override
    protected final void onPlaybackResume() {
    }

    @Override
    final void requestAudioFocus() {
        // Focus is requested only when not already Focused and a listener exists. The state flips
        // only when the request succeeds, so a refused request leaves it unchanged and a later
        // call tries again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState != FocusState.Focused && focusListener != null) {
                if (focusListener.requestFocus(buildAudioFocusRequest())) {
                    focusState = FocusState.Focused;
                }
            }
        } else {
            if (focusState != FocusState.Focused && focusListener != null && focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)) {
                focusState = FocusState.Focused;
            }
        }
    }


    @Override
    @TargetApi(Build.VERSION_CODES.O)
    final AudioFocusRequest buildAudioFocusRequest() {
        // Built once and then cached, so abandonAudioFocus passes the very instance that was
        // requested. With setWillPauseWhenDucked the system calls the listener instead of lowering
        // the volume itself.
        if (audioFocusRequest == null) {
            audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK)
                .setAudioAttributes(getAudioAttributes())
                .setAcceptsDelayedFocusGain(true)
                .setWillPauseWhenDucked(true)
                .setOnAudioFocusChangeListener(focusListener)
                .build();
        }

        return audioFocusRequest;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.O)
    final void abandonAudioFocus() {
        // This mirrors the request path: it acts only while Focused and drops to NoFocus only if
        // the listener reports that focus was released.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusState == FocusState.Focused && focusListener != null) {
                if (focusListener.abandonFocus(buildAudioFocusRequest())) {
                    focusState = FocusState.NoFocus;
                }
            }
        } else {
            if (focusState == FocusState.Focused && focusListener != null) {
                if (focusListener.abandonFocus()) {
                    focusState = FocusState.NoFocus;
                }
            }
        }
    }

    @Override
    final void startPlayback(Intent intent) {
        // The seek happens only with a live player that is Playing and supports SEEK_TO, and
        // before the intent reaches the base class.
        if (playbackState == PlaybackState.Playing && player != null && player.hasCapability(Player.Capability.SEEK_TO)) {
            player.seekTo(0);
        }
        super.startPlayback(intent);
    }

    @Override
    final int getNotificationVisibility() {
        // PUBLIC shows the full notification contents on the lock screen.
        return NotificationCompat.VISIBILITY_PUBLIC;
    }

    @Override
    final int getServiceMode() {
        // START_NOT_STICKY tells the system not to recreate the service after it is killed for
        // memory.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // The state is set to Playing before the notification and player start; for a title "Bell"
        // the text is "Bell (" plus the localized playing string plus ")".
        setPlaybackState(PlaybackState.Playing);
        updateNotification(getCurrentTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
        startPlayer();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent carries no action to route, so the method returns at once.
        if (intent == null) {
            return START_NOT_STICKY;
        }

        // Unknown actions match no branch and do nothing; PAUSE passes true to
        // processPauseRequest, and every path returns START_NOT_STICKY.
        String action = intent.getAction();
        if ("com.mivorio.dev752692.app851250.soundboard.action.PLAY".equals(action)) {
            startPlayback(intent);
        } else if ("com.mivorio.dev752692.app851250.soundboard.action.PAUSE".equals(action)) {
            processPauseRequest(true);
        } else if ("com.mivorio.dev752692.app851250.soundboard.action.SKIP".equals(action)) {
            processSkipRequest();
        } else if ("com.mivorio.dev752692.app851250.soundboard.action.STOP".equals(action)) {
            processStopRequest();
        } else if ("com.mivorio.dev752692.app851250.soundboard.action.REWIND".equals(action)) {
            processRewindRequest();
        } else if ("com.mivorio.dev752692.app851250.soundboard.action.URL".equals(action)) {
            processUrlRequest(intent);
        } else if ("com.mivorio.dev752692.app851250.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
            processPauseIfPlayingRequest();
        } else if ("com.mivorio.dev752692.app851250.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
            processPlayIfPausedRequest(intent);
        }
        return START_NOT_STICKY;
    }
}
