/*
 * Runs SoundboardService through ServiceHost against Robolectric's media player and audio manager,
 * checking each intent action and how audio focus is requested and abandoned. setUp registers
 * 60-second media info for the two bundled WAV assets and for the sound URL so the shadow player
 * can prepare them. It then builds a playlist from the app's track arrays and hands it to the
 * service. send starts the service with an action and a track index and then delivers it, so every
 * assertion after a send sees that command already handled.
 */
package com.mivorio.dev752692.app851250;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

/** SoundboardService's actions and its audio-focus requests, on AudioService. */
@RunWith(RobolectricTestRunner.class)
public class SoundboardServiceTest {
    /**
     * Each action string is this prefix followed by the verb, so ACTION + "PLAY" is the play
     * action.
     */
    private static final String ACTION = "com.mivorio.dev752692.app851250.soundboard.action.";
    private static final String SOUND = "http://localhost:8753/sound.wav";

    private final Context app = RuntimeEnvironment.getApplication();
    private final ShadowAudioManager audioManager = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    private ServiceHost host;
    private SoundboardService service;

    @Before
    public void setUp() throws IOException {
        // Turns an asset's descriptor into a data-source key built from its offset, so the keys
        // registered below match the ones formed when the player opens the same asset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String name : new String[]{"Audio418840/morning.wav", "Audio418840/noon.wav"}) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(name)) {
                // 60 s of duration with no preparation delay leaves room for the 5 s idle steps to
                // move the position while the track is still playing.
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                        new ShadowMediaPlayer.MediaInfo(60_000, 0));
            }
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SOUND), new ShadowMediaPlayer.MediaInfo(60_000, 0));
        host = new ServiceHost();
        service = host.service(SoundboardService.class);
        Playlist.PlaylistExpander sounds = new Playlist.PlaylistExpander(app).setResources(app, R.array.Audio418840_track_files,
                R.array.Audio418840_track_titles, R.array.Audio418840_track_descriptions, R.array.Audio418840_track_types);
        sounds.playlistId = "sounds";
        service.setPlaylist(sounds.build());
    }

    private void send(String action, int index) {
        host.start(new Intent(ACTION + action, null, app, SoundboardService.class)
                .putExtra("com.mivorio.dev752692.app851250.extra.TRACK_INDEX", index));
        host.deliver();
    }

    private void send(String action) {
        // Index -1 is passed for actions that take no track.
        send(action, -1);
    }

    private void idle(long millis) {
        // The later position checks rely on 5 s of main-looper time passing while the track plays.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
    }

    @Test
    public void eachActionRunsOnTheAudioService() {
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        assertEquals("Morning tone", service.getTrackTitle());
        idle(5_000);
        // PLAY while playing restarts the sound.
        send("PLAY", 0);
        assertTrue(service.isPlaying());
        // A position under 1 s after 5 s of play shows that the second PLAY started the track over
        // rather than resuming it.
        assertTrue(service.getPosition() < 1_000);
        idle(5_000);

        send("PAUSE");
        assertTrue(service.isPaused());
        // Sent while already paused, PAUSE_IF_PLAYING leaves the track where it is, so the resume
        // below continues from the paused position.
        send("PAUSE_IF_PLAYING");
        send("PLAY_IF_PAUSED");
        assertTrue(service.isPlaying());
        // At least 5000 ms proves PLAY_IF_PAUSED resumed from where PAUSE stopped, not from the
        // start.
        assertTrue(service.getPosition() >= 5_000);
        // The service is already playing, so this PLAY_IF_PAUSED ignores index 1 and the title
        // stays Morning tone.
        send("PLAY_IF_PAUSED", 1);
        assertEquals("Morning tone", service.getTrackTitle());
        send("PAUSE_IF_PLAYING");
        assertTrue(service.isPaused());

        send("SKIP");
        assertTrue(service.isPlaying());
        assertEquals("Noon tone", service.getTrackTitle());
        // REWIND from the second track goes back to the first and keeps playing.
        send("REWIND");
        assertTrue(service.isPlaying());
        assertEquals("Morning tone", service.getTrackTitle());

        // URL takes the sound from the intent data and its title from the TITLE extra; SOUND was
        // registered in setUp so the shadow player can prepare it.
        host.start(new Intent(ACTION + "URL", Uri.parse(SOUND), app, SoundboardService.class)
                .putExtra("com.mivorio.dev752692.app851250.extra.TITLE", "Bell"));
        host.deliver();
        assertTrue(service.isPlaying());
        assertEquals("Bell", service.getTrackTitle());

        send("STOP");
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
        // After STOP the service has stopped itself, and a later start command with a null intent
        // still returns START_NOT_STICKY.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(null, 0, 99));
    }

    @Test
    public void focusIsRequestedForATransientDuckableSoundAndAbandonedWithTheSameRequest() {
        // With focus denied the track loads but stays paused; the second PLAY, with focus granted,
        // asks again and plays.
        audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        send("PLAY", 1);
        // Denied: the sound waits, and the next request asks again.
        assertTrue(service.isPaused());
        audioManager.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        send("PLAY", 1);
        assertTrue(service.isPlaying());
        AudioFocusRequest request = audioManager.getLastAudioFocusRequest().audioFocusRequest;
        assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.getFocusGain());
        assertTrue(request.willPauseWhenDucked());
        assertTrue(request.acceptsDelayedFocusGain());

        send("STOP");
        // Abandoning must pass the very AudioFocusRequest object that was granted, after which
        // focusState is back to NoFocus.
        assertSame(request, audioManager.getLastAbandonedAudioFocusRequest());
        assertEquals(AudioService.FocusState.NoFocus, service.focusState);
    }

    @Test
    public void beforeApi26FocusIsRequestedAndAbandonedThroughTheListener() {
        int sdk = Build.VERSION.SDK_INT;
        // Setting SDK_INT to API 25 sends the service down the older listener-based
        // requestAudioFocus path, so the shadow records no AudioFocusRequest object; the finally
        // block restores the real level for the tests that follow.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            send("PLAY", 0);
            assertTrue(service.isPlaying());
            ShadowAudioManager.AudioFocusRequest request = audioManager.getLastAudioFocusRequest();
            assertEquals(null, request.audioFocusRequest);
            assertSame(service.focusListener, request.listener);
            assertEquals(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK, request.durationHint);
            assertEquals(AudioManager.STREAM_MUSIC, request.streamType);
            send("STOP");
            assertSame(service.focusListener, audioManager.getLastAbandonedAudioFocusListener());
            assertEquals(AudioService.FocusState.NoFocus, service.focusState);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
