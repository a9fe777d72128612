/*
 * Drives the playlist screen Audio418840 against a running AudioService in Robolectric, checking
 * both what the controls show and what the service does. setUp registers durations with
 * ShadowMediaPlayer for two assets and the stream, so the player reports tracks of 2:05, 0:04 and
 * 0:02; assets are keyed by the "asset@offset" form the transform gives their descriptors. open()
 * takes a built screen and waits until its list has rows and the service holds a playlist, which
 * every test needs before tapping a row. After each UI action the helpers call host.deliver() and,
 * where time matters, idle the main looper, so timers, track completion and screen updates run in
 * test order.
 */
package com.mivorio.dev752692.app851250;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import audioserver.FileServerStub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/** The playlist screen's music controls, run on AudioService, and AudioService's own rules. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * Prefix for the service's intent actions and extras used in the play-request test.
     */
    private static final String PREFIX = "com.mivorio.dev752692.app851250.";
    /**
     * The stream's MediaInfo is keyed by this string, and the download test uses it as a cache key
     * too.
     */
    private static final String STREAM = "http://localhost:8753/stream";

    private final Context app = RuntimeEnvironment.getApplication();
    private ServiceHost host;
    private AudioService service;
    private ActivityController<Audio418840> controller;
    private Audio418840 activity;

    @Before
    public void setUp() throws IOException {
        // Each asset plays from the app's package file at its own offset.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // 125_000 ms is shown as 2:05 and 4_000 ms as 0:04 in the tests below; the second argument
        // is the preparation delay, 0 here, so preparing finishes at once.
        ShadowMediaPlayer.addMediaInfo(asset("Audio418840/morning.wav"), new ShadowMediaPlayer.MediaInfo(125_000, 0));
        ShadowMediaPlayer.addMediaInfo(asset("Audio418840/noon.wav"), new ShadowMediaPlayer.MediaInfo(4_000, 0));
        // The stream lasts 2_000 ms, so in the repeat test an idle of 2_500 ms after it starts
        // runs past its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(STREAM), new ShadowMediaPlayer.MediaInfo(2_000, 0));
        host = new ServiceHost();
        service = host.service(AudioService.class);
    }

    /**
     * Builds the same DataSource key the player sees for an asset: the transform from setUp turns
     * the descriptor into "asset@" plus its start offset, so the offset alone tells the assets
     * apart. The descriptor is closed on return; only its offset and length are used.
     */
    private DataSource asset(String name) throws IOException {
        try (AssetFileDescriptor afd = app.getAssets().openFd(name)) {
            return DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        }
    }

    /**
     * Waits up to 10_000 ms for the adapter to have rows and for the service to hold a playlist;
     * tapping a row before either would find no view holder or no list.
     */
    private void open(ActivityController<Audio418840> next) {
        controller = next;
        activity = controller.get();
        RecyclerView rows = activity.findViewById(R.id.recycler);
        host.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() > 0
                && service.getPlaylist() != null, 10_000);
    }

    private void open() {
        // setup() runs create through visible, so the screen is fully shown before open waits.
        open(Robolectric.buildActivity(Audio418840.class).setup());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    /**
     * Every click is followed by deliver, and the assertions that follow a click rely on that.
     */
    private void click(int id) {
        activity.findViewById(id).performClick();
        host.deliver();
    }

    private void tapRow(int position) {
        RecyclerView rows = activity.findViewById(R.id.recycler);
        // The list is measured and laid out at 480x800 by hand; without a layout pass
        // findViewHolderForAdapterPosition returns null and the click throws NullPointerException.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 800);
        rows.findViewHolderForAdapterPosition(position).itemView.performClick();
        host.deliver();
    }

    private void play(int position) {
        tapRow(position);
        // play waits up to 5_000 ms for playback to start; tapRow alone is used where a track must
        // not start yet.
        host.waitFor(() -> service.isPlaying(), 5_000);
    }

    /** Lets the clock run, as the player and the screen's timers see it. */
    private void idle(long millis) {
        // idle(0) runs only what is already due, which the seek checks use to let a seek take
        // effect without moving the clock.
        ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS);
        host.deliver();
    }

    private ShadowAudioManager audioManager() {
        return shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
    }

    @Test
    public void rowTapPlaysTheTrackAndTheTitleAndTimesFollow() {
        open();
        play(0);
        assertEquals("Morning tone", text(R.id.track_title));
        // 125_000 ms is 2 minutes 5 seconds, shown as 2:05.
        assertEquals("2:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
        idle(3_500);
        // At 3_500 ms the seconds are truncated: 3.5 s shows as 0:03.
        assertEquals("0:03", text(R.id.time_current));

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // The listener is called directly with 61_000 ms and fromUser true, as a drag on the bar
        // would call it.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 61_000, true);
        idle(0);
        // The bar moves when the service reports the new position.
        assertEquals(61, service.getPosition() / 1000);
        assertEquals(61, seekBar.getProgress() / 1000);
    }

    @Test
    public void pausePlayPrevNextAndStopDoWhatTheButtonsSay() {
        open();
        play(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // The paused time blinks.
        idle(500);
        // Two 500 ms steps show one blink cycle: hidden at 500 ms, shown again at 1_000 ms.
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
        idle(500);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        click(R.id.play);
        assertTrue(service.isPlaying());
        assertEquals("Morning tone", service.getTrackTitle());
        assertEquals(View.VISIBLE, visibility(R.id.pause));

        click(R.id.next);
        // next and prev each start another track, so the test waits for playback again before
        // reading the title.
        host.waitFor(() -> service.isPlaying(), 5_000);
        assertEquals("Noon tone", text(R.id.track_title));
        assertEquals("0:04", text(R.id.time_total));
        click(R.id.prev);
        host.waitFor(() -> service.isPlaying(), 5_000);
        assertEquals("Morning tone", text(R.id.track_title));

        // Stop is reached through the options menu here, not through a button.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
        host.deliver();
        assertTrue(service.isStopped());
        assertFalse(service.hasTrack());
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        open();
        // Track 1 is the 4_000 ms noon asset; one click on the repeat indicator moves OFF to
        // ONE_TRACK.
        play(1);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getServiceRepeatMode());
        // 4_500 ms passes the end of the 4 s track, so with ONE_TRACK the same track restarts and
        // its position is back under 1_000 ms.
        idle(4_500);
        assertEquals("Noon tone", text(R.id.track_title));
        assertTrue(service.isPlaying());
        assertTrue(service.getPosition() < 1_000);

        // The cycle runs OFF, ONE_TRACK, ALL_TRACKS, OFF, so two more clicks from ONE_TRACK reach
        // OFF.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getServiceRepeatMode());
        // With repeat off, another 4_500 ms ends noon and moves on to index 2, the stream.
        idle(4_500);
        assertEquals("Live stream", text(R.id.track_title));
        // A live stream cannot seek.
        int position = service.getPosition();
        service.seek(position + 1_000);
        idle(0);
        assertEquals(position, service.getPosition());
        // Past the last track playback ends.
        idle(2_500);
        // The stream's 2_000 ms are over after 2_500 ms; the index stays on the last track, 2, and
        // does not wrap.
        assertTrue(service.isStopped());
        assertEquals(2, service.getPlaylist().getCurrentIndex());

        // A playlist that is not continuous stops after each track.
        service.getPlaylist().continuous = false;
        play(0);
        // 125_500 ms passes the end of morning's 125_000 ms; the stop in place of moving on to
        // noon comes from continuous being false.
        idle(125_500);
        assertTrue(service.isStopped());
    }

    @Test
    public void shuffleAndRepeatButtonsAndMenuChangeTintToastAndKeepTheModes() {
        open();
        ImageButton shuffle = activity.findViewById(R.id.indicator_shuffle);
        ImageButton repeat = activity.findViewById(R.id.indicator_repeat);
        // The starting filters are kept to compare against later with assertEquals and
        // assertNotEquals, as FrameTest also compares filters.
        Object shuffleOff = shuffle.getColorFilter();
        Object repeatOff = repeat.getColorFilter();

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getServiceShuffleMode());
        assertNotEquals(shuffleOff, shuffle.getColorFilter());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertNotEquals(repeatOff, repeat.getColorFilter());

        // The menu items set a mode directly, unlike the indicators, which step through the cycle.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.repeat_mode_all));
        shadowOf(activity).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getServiceRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getServiceShuffleMode());
        assertEquals(shuffleOff, shuffle.getColorFilter());

        // A new screen reads the kept modes.
        controller.pause().stop().destroy();
        host.deliver();
        open();
        Menu menu = shadowOf(activity).getOptionsMenu();
        // onPrepareOptionsMenu is called by hand so the check marks reflect the current modes
        // before they are read.
        activity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        // From ALL_TRACKS one click goes to OFF, which brings back the filter recorded at the
        // start.
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(repeatOff, ((ImageButton) activity.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    @Test
    public void aRecreatedScreenShowsThePausedTrackAgain() {
        open();
        play(0);
        click(R.id.pause);
        // recreate() gives a new activity instance; open() waits for its list before the paused
        // track is checked.
        open(controller.recreate());
        host.deliver();
        assertEquals("Morning tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals("2:05", text(R.id.time_total));
        // 500 ms in, the blink has hidden the time, which shows the recreated screen took up the
        // paused state.
        idle(500);
        assertEquals(View.INVISIBLE, visibility(R.id.time_current));
    }

    @Test
    public void playingHoldsFocusAndTheNotificationAndFocusLossPauses() {
        open();
        play(0);
        // The listener is read from the service's field, and its callback is then called directly
        // in place of system focus changes.
        AudioFocusHelper focus = service.focusListener;
        // Starting playback asks for full, lasting focus.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audioManager().getLastAudioFocusRequest().audioFocusRequest.getFocusGain());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("Morning tone (playing)", shadowOf(notification).getContentText());
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio418840.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // A transient loss pauses and the next gain resumes, while a permanent loss pauses and a
        // later gain leaves playback paused.
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPaused());

        click(R.id.play);
        assertTrue(service.isPlaying());
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.deliver();
        // assertSame: the request abandoned on stop is the very object that was made when playback
        // began.
        assertSame(audioManager().getLastAudioFocusRequest().audioFocusRequest,
                audioManager().getLastAbandonedAudioFocusRequest());
        assertTrue(shadowOf(service).isForegroundStopped());

        // A delayed grant leaves the track waiting, paused, until focus comes.
        audioManager().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        // tapRow, not play, because playback must not begin until the gain below.
        tapRow(1);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        assertEquals("Noon tone", service.getTrackTitle());
    }

    @Test
    public void aTrackThatCannotPlayStopsAndShowsTheError() throws IOException {
        // Registering an IOException for the noon asset's key makes setting that data source fail.
        ShadowMediaPlayer.addException(asset("Audio418840/noon.wav"), new IOException("unreadable"));
        open();
        tapRow(1);
        assertTrue(service.isStopped());
        assertEquals("Unable to play Noon tone", text(R.id.track_title));

        play(0);
        // invokeErrorListener passes what and extra values to the player's error listener, as a
        // failure during playback would.
        shadowOf(service.player.mediaPlayer).invokeErrorListener(1, 0);
        host.deliver();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Morning tone", text(R.id.track_title));
    }

    @Test
    public void aPlayRequestForAnotherPlaylistLoadsItThroughItsManager() throws Exception {
        // As the screen sends it after a download, while no screen has given the service a list.
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", Audio418840.class.getName())
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
                        Audio418840_PlaylistManager.createLoadIntent(app, "Audio418840_playlist.json"),
                        PendingIntent.FLAG_IMMUTABLE));
        // The play request goes through a PendingIntent and itself carries a further PendingIntent
        // for loading the playlist.
        PendingIntent.getService(app, 2, play, PendingIntent.FLAG_IMMUTABLE).send();
        host.deliver();
        // No saved playlist yet: nothing plays until the manager has one.
        assertTrue(service.isStopped());

        // The service plays from the expanded playlist itself, also when it is not saved.
        Playlist.PlaylistExpander stub = new Playlist.PlaylistExpander(app);
        stub.playlistId = Audio418840.class.getName();
        Audio418840_PlaylistManager.setCurrentPlaylist(stub.build());
        // SAVE_AFTER_EXPANDING false keeps the list out of the file, so playback can only come
        // from the expanded playlist itself.
        host.start(new Intent(PREFIX + "Audio418840.PlaylistManager.action.EXPAND", null, app, Audio418840_PlaylistManager.class)
                .putExtra(PREFIX + "PlaylistManager.extra.FILES_RES_ID", R.array.Audio418840_track_files)
                .putExtra(PREFIX + "PlaylistManager.extra.TITLES_RES_ID", R.array.Audio418840_track_titles)
                .putExtra(PREFIX + "PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio418840_track_descriptions)
                .putExtra(PREFIX + "PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio418840_track_types)
                .putExtra(PREFIX + "PlaylistManager.extra.FILENAME", "Audio418840_playlist.json")
                .putExtra(PREFIX + "PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        host.waitFor(() -> service.isPlaying(), 10_000);
        // Noon tone is track 1, the TRACK_INDEX the play request asked for.
        assertEquals("Noon tone", service.getTrackTitle());
        assertEquals(Audio418840.class.getName(), service.getPlaylist().id);
    }

    @Test
    public void theScreenKeepsTheRecordsOfItsTracksInStepWithTheirFilesAndThePlayer() throws Exception {
        // The file server on 8754 serves the two remote files dawn and dusk.
        try (FileServerStub files = new FileServerStub(8754)) {
            String dawn = files.url("/files/dawn.wav");
            String dusk = files.url("/files/dusk.wav");
            File kept = new File(app.getFilesDir(), "downloads/dawn.wav");
            // dawn's file really exists, while gone.wav is never created, so of the three records
            // with a path only dawn's points at a file.
            assertTrue(kept.getParentFile().mkdirs() && kept.createNewFile());
            String gone = new File(app.getFilesDir(), "downloads/gone.wav").getPath();
            AudioCacheMap records = new AudioCacheMap(null);
            // Four records: dawn downloaded with its file present, noon marked downloaded at the
            // missing path, the stream marked cached at that same path, and dusk queued.
            records.setStatus(dawn, CacheItem.DownloadState.DOWNLOADED);
            records.setPath(dawn, kept.getPath());
            records.setStatus("noon.wav", CacheItem.DownloadState.DOWNLOADED);
            records.setPath("noon.wav", gone);
            records.setCached(STREAM, true);
            records.setPath(STREAM, gone);
            records.setStatus(dusk, CacheItem.DownloadState.QUEUED);
            records.save(app, "audio_cache.dat");
            AudioCacheService.registerCache("audio_cache.dat", null);
            // With auto_download on, the test expects the queued dusk record to end up downloaded.
            app.getSharedPreferences(PodcastPreferences.PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean("auto_download", true).commit();
            AudioCacheService cache = host.service(AudioCacheService.class);

            open();
            play(0);
            // Waits up to 10_000 ms for both the dusk download and morning's record showing
            // PLAYING.
            host.waitFor(() -> cache.isCached(dusk)
                    && cache.getItem("morning.wav").state == CacheItem.DownloadState.PLAYING, 10_000);
            assertTrue(cache.isCached(dawn));
            // noon's record is back to NONE and the stream is no longer cached, both having
            // pointed at the missing file.
            assertEquals(CacheItem.DownloadState.NONE, cache.getItem("noon.wav").state);
            assertFalse(cache.isCached(STREAM));
            // Byte-for-byte comparison with what the file server sends for dusk.wav.
            assertArrayEquals(FileServerStub.tone("dusk.wav"), Files.readAllBytes(new File(cache.getFilePath(dusk)).toPath()));

            click(R.id.pause);
            // Pausing is expected to move morning's record to PAUSED within 5_000 ms.
            host.waitFor(() -> cache.getItem("morning.wav").state == CacheItem.DownloadState.PAUSED, 5_000);
        }
    }
}
