/*
 * Plays audio tracks as a started and bound Android service. onStartCommand routes each action to
 * startPlayback or a process method; play releases the old Player and prepares a new one, and the
 * MediaPlayer callbacks then start, advance, stop or fail it. Every state change passes through
 * setPlaybackState, which mirrors it into the playlist and broadcasts it, while the notification
 * follows each step and a ticker refreshes its progress bar every second. Audio focus must be
 * granted before the player starts, and a request for a playlist not yet loaded parks the service
 * in the static waiting field until onPlaylistLoaded resumes it on the main thread.
 */
package com.mivorio.dev752692.app851250;

import android.annotation.TargetApi;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with a MediaPlayer, one Player per track. Screens bind it for its
 * state and start it with the play, pause, stop, skip (next) and rewind (previous) actions; it
 * tells them what happens through local broadcasts and shows the playing notification.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener,
        MediaPlayer.OnSeekCompleteListener {
    /**
     * Preparing lasts until onPrepared; Paused also covers a prepared track still waiting for
     * audio focus, and only Playing and Paused guarantee a prepared player.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Focused only after a granted request; it returns to NoFocus only when the release succeeds.
     */
    enum FocusState { NoFocus, Focused }

    /**
     * Keys of the extras read from incoming intents (track index, player type, playlist id and
     * load intent, url title) and of those put on the outgoing broadcasts.
     */
    static final String EXTRA_TRACK_INDEX = "com.mivorio.dev752692.app851250.extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev752692.app851250.extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev752692.app851250.extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev752692.app851250.extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_TITLE = "com.mivorio.dev752692.app851250.extra.TITLE";
    static final String EXTRA_STATE = "com.mivorio.dev752692.app851250.extra.STATE";
    static final String EXTRA_SEEK_POSITION = "com.mivorio.dev752692.app851250.extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev752692.app851250.extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev752692.app851250.extra.ERROR_MESSAGE";
    /**
     * Sent only through LocalBroadcastManager, so they stay inside this process.
     */
    static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev752692.app851250.broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev752692.app851250.broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev752692.app851250.broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev752692.app851250.broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = "com.mivorio.dev752692.app851250.broadcast.ERROR";

    /**
     * One id for every state of the playback notification, so startForeground and notify replace
     * the same notification rather than adding new ones.
     */
    private static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "audio_playback";
    /**
     * The ticker's period: the progress bar and text are rebuilt once a second while playing.
     */
    private static final long PROGRESS_PERIOD_MILLIS = 1000;

    /**
     * The service whose play request waits for a playlist, for the playlist managers' static
     * calls. Read and written on the main thread only.
     */
    private static AudioService waiting;

    /**
     * requestAudioFocus asks again only while this is NoFocus, so a granted focus is not requested
     * twice.
     */
    FocusState focusState = FocusState.NoFocus;
    /**
     * Set in onCreate; the focus methods do nothing while it is null.
     */
    AudioFocusHelper focusListener;
    /**
     * Assigned only through setPlaybackState, so the playlist and the screens hear of each change.
     */
    PlaybackState playbackState = PlaybackState.Stopped;
    /** The player of the current track; null while stopped. */
    Player player;
    /** Where playback starts when a play request names no valid track of the playlist. */
    int startIndex;
    private Playlist playlist;
    /** The track the player holds; null while stopped. */
    private AudioItem currentItem;
    /**
     * Set while a play request waits for the playlist it names (see startPlayback); setAutoPlay
     * (false) drops that request.
     */
    private boolean autoPlay;
    /**
     * Id and load intent of the playlist a play request waits for; isWaitingFor matches loaded
     * playlists by this id.
     */
    private String pendingPlaylistId;
    private PendingIntent pendingLoadIntent;
    /** True while paused for a focus loss that may pass; focus coming back resumes playback. */
    private boolean pausedForFocus;
    /** Sent back in STATE_CHANGED as the requests gave it. */
    private int playerType;

    private AudioFocusRequest focusRequest;
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    /**
     * Main-looper handler, so the ticker reads playbackState and the player on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker reposts itself only while Playing, so a pause, stop or new track ends the
            // loop at its next run even without removeCallbacks.
            if (playbackState == PlaybackState.Playing) {
                onTrackProgress(getCurrentTitle(), getDuration());
                handler.postDelayed(this, PROGRESS_PERIOD_MILLIS);
            }
        }
    };

    /**
     * A playlist manager read a playlist file; called on its worker thread, before it broadcasts
     * PLAYLIST_LOADED. A service waiting for that playlist plays the track it was asked for.
     */
    static void onPlaylistLoaded(final Playlist loaded) {
        // The post moves the check from the manager's worker thread to the main thread, where
        // waiting and the player are otherwise used.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A playlist loaded for any other reason, or after the wait was dropped by
                // setAutoPlay(false) or a cancelled load intent, is ignored.
                if (waiting != null && waiting.isWaitingFor(loaded)) {
                    AudioService service = waiting;
                    // Clearing waiting and autoPlay before playing means a second load of the same
                    // playlist does not restart playback.
                    waiting = null;
                    service.autoPlay = false;
                    service.setPlaylist(loaded);
                    // The new intent has no PLAYLIST_ID, so startPlayback skips the load branch
                    // and uses the playlist just set; a startIndex the playlist rejects falls back
                    // to its current track when that one is valid.
                    service.startPlayback(new Intent(service.getPlayAction())
                            .putExtra(EXTRA_TRACK_INDEX, service.startIndex));
                }
            }
        });
    }

    /**
     * A playlist manager expanded a playlist into a new one; called on its worker thread, before
     * it broadcasts PLAYLIST_EXPANDED. A service waiting for that playlist plays the track it was
     * asked for from the new one.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        // Matching is by id alone, so an expanded playlist is handled exactly as a loaded one.
        onPlaylistLoaded(expanded);
    }

    private boolean isWaitingFor(Playlist playlist) {
        // Example: with pendingPlaylistId "a", a playlist whose id is "a" matches only while
        // autoPlay is still true; a playlist with a null id never matches.
        return autoPlay && playlist != null && playlist.id != null && playlist.id.equals(pendingPlaylistId);
    }

    private void sendLoadIntent() {
        try {
            // The track does not play here; it plays when onPlaylistLoaded later sees the matching
            // playlist.
            pendingLoadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            // A cancelled intent will never load the playlist, so the wait is dropped; waiting may
            // still point here, but isWaitingFor now answers false.
            autoPlay = false;
        }
    }

    /**
     * Actions come from overridable methods, and onStartCommand and onPlaylistLoaded compare
     * through them, so a subclass can use its own action strings.
     */
    public String getPlayAction() {
        return "com.mivorio.dev752692.app851250.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.mivorio.dev752692.app851250.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.mivorio.dev752692.app851250.audio.action.STOP";
    }

    public String getSkipAction() {
        return "com.mivorio.dev752692.app851250.audio.action.SKIP";
    }

    public String getRewindAction() {
        return "com.mivorio.dev752692.app851250.audio.action.REWIND";
    }

    /** Every second while playing: the notification shows how far the track is. */
    protected void onTrackProgress(String title, long maxDuration) {
        NotificationCompat.Builder builder = buildNotification(playingText(title));
        // A duration of 0 or less, such as the -1 of getDuration while not prepared, leaves the
        // bar out. Example: duration 180000 ms at position 45000 ms shows the bar a quarter full;
        // a negative position is drawn as 0.
        if (maxDuration > 0) {
            builder.setProgress((int) maxDuration, Math.max(getPosition(), 0), false);
        }
        // Uses notify rather than startForeground: the ticker runs only while Playing, when
        // onPrepared or resume has already put the service in the foreground.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /** A new track is being prepared: the screens and the notification get its title. */
    protected void onSourceChanged(String title) {
        broadcast(new Intent(BROADCAST_TRACK_CHANGED));
        broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, title));
        // The title goes up without the playing suffix while the track prepares; onPrepared adds
        // it.
        updateNotification(title);
    }

    /** While a remote track buffers, the notification drops "playing". */
    protected void onBufferingStart() {
        // Shows the bare title; onBufferingEnd restores the playing suffix.
        updateNotification(getCurrentTitle());
    }

    protected void onBufferingEnd() {
        updateNotification(playingText(getCurrentTitle()));
    }

    /** Paused, the service leaves the foreground; the notification stays, without "playing". */
    protected void onPlaybackPause() {
        // Leaves the foreground but keeps the notification; the notify that follows replaces its
        // text, and a later updateNotification brings the service back to the foreground.
        stopForeground(false);
        notificationManager.notify(NOTIFICATION_ID, buildNotification(getCurrentTitle()).build());
    }

    protected void onPlaybackResume() {
        updateNotification(playingText(getCurrentTitle()));
    }

    /** focusState changes only when the request succeeds; a later call retries. */
    void requestAudioFocus() {
        if (focusState != FocusState.Focused && focusListener != null) {
            boolean granted;
            // From Android O the request object is needed, and the same object is reused so it can
            // be abandoned later; older versions pass the focus type directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                granted = focusListener.requestFocus(buildAudioFocusRequest());
            } else {
                granted = focusListener.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
            }
            if (granted) {
                focusState = FocusState.Focused;
            }
        }
    }

    /** Built once: abandoning focus must pass the request that asked for it. */
    @TargetApi(Build.VERSION_CODES.O)
    AudioFocusRequest buildAudioFocusRequest() {
        if (focusRequest == null) {
            // The listener is taken from focusListener at the first call only; later calls return
            // this same request.
            focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(getAudioAttributes())
                    .setOnAudioFocusChangeListener(focusListener)
                    .build();
        }
        return focusRequest;
    }

    void abandonAudioFocus() {
        // Nothing is released unless focus was granted; a release that fails leaves Focused, so a
        // later call tries again.
        if (focusState == FocusState.Focused && focusListener != null) {
            boolean abandoned;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                abandoned = focusListener.abandonFocus(buildAudioFocusRequest());
            } else {
                abandoned = focusListener.abandonFocus();
            }
            if (abandoned) {
                focusState = FocusState.NoFocus;
            }
        }
    }

    /**
     * Plays the playlist's track TRACK_INDEX; an index that is not the playlist's takes its
     * current track, or startIndex. The track the player holds goes on, or resumes when paused.
     * A request naming another playlist (PLAYLIST_ID) sends its PLAYLIST_LOAD_INTENT, and the
     * track plays once that playlist's manager has loaded it (onPlaylistLoaded).
     */
    void startPlayback(Intent intent) {
        // -1 when the intent names no track; the fallback below then picks one.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        // A request naming another playlist, or any playlist before one is set, only starts a
        // load; the track already held keeps playing meanwhile, and without a load intent the
        // request is dropped.
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
            if (loadIntent != null) {
                pendingPlaylistId = playlistId;
                pendingLoadIntent = loadIntent;
                startIndex = index;
                autoPlay = true;
                // The static field lets the static onPlaylistLoaded find this service; a newer
                // such request replaces the pending id, index and intent.
                waiting = this;
                sendLoadIntent();
            }
            return;
        }
        // A request without PLAYLIST_ID does nothing until some playlist is set.
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            // When the playlist rejects TRACK_INDEX, its current index is used if valid, else
            // startIndex, the index a previous waiting request stored.
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : startIndex;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Set even when the same track goes on, so the playlist's current index follows each
        // request.
        playlist.setCurrentIndex(index);
        // The same track already held is not prepared again: Paused resumes, Playing or Preparing
        // goes on unchanged. A stopped service always prepares afresh.
        if (playbackState != PlaybackState.Stopped && item.isSameAs(currentItem)) {
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        play(item);
    }

    /**
     * The playing notification's visibility on a secure lock screen: private, the track hidden;
     * the soundboard's is 1, public.
     */
    int getNotificationVisibility() {
        return NotificationCompat.VISIBILITY_PRIVATE;
    }

    /** What onStartCommand returns: START_STICKY; the soundboard's is START_NOT_STICKY. */
    int getServiceMode() {
        return START_STICKY;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    /** Also the playlist's state, and broadcast as STATE_CHANGED. */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.playbackState = state;
        }
        broadcast(new Intent(BROADCAST_STATE_CHANGED).putExtra(EXTRA_STATE, state.name())
                .putExtra(EXTRA_PLAYER_TYPE, playerType));
    }

    /** Shows the playing notification with the text, and keeps the service in the foreground. */
    void updateNotification(String text) {
        // startForeground both posts and replaces the notification, so each call also returns a
        // paused service, which left the foreground in onPlaybackPause, to the foreground.
        startForeground(NOTIFICATION_ID, buildNotification(text).build());
    }

    /**
     * The notification's lock-screen visibility is getNotificationVisibility(); a tap opens the screen
     * whose class name is the playlist's id.
     */
    private NotificationCompat.Builder buildNotification(String text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOnlyAlertOnce(true)
                .setVisibility(getNotificationVisibility());
        if (playlist != null && playlist.id != null) {
            // The content intent names its screen by class name in this app, so a playlist's id
            // must be an activity class for the tap to open anything; fromNotification tells that
            // screen how it was opened.
            Intent intent = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
            // Request code 0 and FLAG_UPDATE_CURRENT make every notification share one
            // PendingIntent whose extras are replaced; FLAG_IMMUTABLE exists only from Android M,
            // hence the version check.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            builder.setContentIntent(PendingIntent.getActivity(this, 0, intent, flags));
        }
        return builder;
    }

    private String playingText(String title) {
        return title + " (" + getString(R.string.audio_notification_playing) + ")";
    }

    String getCurrentTitle() {
        // Empty while stopped, so notifications and the error message never receive null.
        return currentItem != null ? currentItem.title : "";
    }

    /** Starts the prepared player once focus is held; without it the track waits, paused. */
    void startPlayer() {
        // Example: another app keeps focus and the request is refused; the prepared track waits
        // Paused with pausedForFocus set, and resumeAfterFocusLoss starts it once focus comes
        // back.
        requestAudioFocus();
        if (focusState != FocusState.Focused) {
            pausedForFocus = true;
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPause();
            return;
        }
        player.mediaPlayer.start();
        // Removing before posting keeps a single ticker when startPlayer runs again after a
        // resume.
        handler.removeCallbacks(progressTicker);
        handler.post(progressTicker);
    }

    private void resume() {
        // Cleared first; startPlayer sets it again if focus is still refused and then switches the
        // state straight back to Paused, so screens see Playing then Paused.
        pausedForFocus = false;
        setPlaybackState(PlaybackState.Playing);
        onPlaybackResume();
        startPlayer();
    }

    /** Focus came back: a track paused for its loss plays on. */
    void resumeAfterFocusLoss() {
        // A user pause clears pausedForFocus, so focus returning after it does not resume
        // playback.
        if (pausedForFocus && playbackState == PlaybackState.Paused) {
            resume();
        }
    }

    void setVolume(float volume) {
        if (player != null) {
            // Same volume on both channels; with no player the value is dropped, not kept for the
            // next track.
            player.mediaPlayer.setVolume(volume, volume);
        }
    }

    /** Prepares the item in a new player; onPrepared starts it. */
    private void play(AudioItem item) {
        // Releasing first keeps at most one MediaPlayer alive; the ticker stays off until
        // onPrepared reaches startPlayer.
        releasePlayer();
        handler.removeCallbacks(progressTicker);
        currentItem = item;
        pausedForFocus = false;
        setPlaybackState(PlaybackState.Preparing);
        onSourceChanged(item.title);
        player = new Player(this, item);
        try {
            player.open(this, playlist != null ? playlist.folder : "", item);
        } catch (IOException | IllegalArgumentException e) {
            // A track that cannot be opened stops the service and broadcasts ERROR; errors after
            // opening reach the same fail through onError.
            fail();
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.mediaPlayer.release();
            // Nulled so a released player is never used again.
            player = null;
        }
    }

    /** Stops, then tells the screens that the track could not be played. */
    private void fail() {
        // Read before processStopRequest, which clears currentItem, so the message still names the
        // failed track.
        String title = getCurrentTitle();
        processStopRequest();
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_play, title)));
    }

    /** fromUser false: a focus loss that may pass, so focus coming back resumes playback. */
    void processPauseRequest(boolean fromUser) {
        if (playbackState == PlaybackState.Playing) {
            // Only a Playing track is paused; a Preparing one keeps preparing and starts when
            // onPrepared runs.
            player.mediaPlayer.pause();
            handler.removeCallbacks(progressTicker);
            // fromUser true clears the flag; false sets it so resumeAfterFocusLoss may play on.
            pausedForFocus = !fromUser;
            setPlaybackState(PlaybackState.Paused);
            onPlaybackPause();
        } else if (fromUser) {
            pausedForFocus = false;
        }
    }

    /** The next track of the play order, wrapping at the end. */
    void processSkipRequest() {
        // When advance returns false, play is not called and the current track goes on.
        if (playlist != null && playlist.advance(Playlist.PlaylistEventType.MANUAL)) {
            play(playlist.getCurrent());
        }
    }

    void processStopRequest() {
        // The ticker and player go first, then focus and the notification (stopForeground(true)
        // removes it), and the Stopped broadcast comes last before stopSelf; a bound service stays
        // alive until its clients unbind.
        handler.removeCallbacks(progressTicker);
        releasePlayer();
        currentItem = null;
        pausedForFocus = false;
        abandonAudioFocus();
        stopForeground(true);
        setPlaybackState(PlaybackState.Stopped);
        stopSelf();
    }

    /** The previous track of the play order, wrapping at the start. */
    void processRewindRequest() {
        // The size check skips an empty playlist; play always prepares a fresh player, even when
        // the previous track is the one just playing.
        if (playlist != null && playlist.size() > 0) {
            playlist.previousTrack();
            play(playlist.getCurrent());
        }
    }

    /** Plays the intent's data url, which need not be in the playlist; TITLE names it. */
    void processUrlRequest(Intent intent) {
        // Without a data url the request is ignored. The track is not set in the playlist, so at
        // its end onCompletion stops unless AudioItem.sameTrack matches it to the playlist's
        // current track.
        String url = intent.getDataString();
        if (url != null) {
            String title = intent.getStringExtra(EXTRA_TITLE);
            // Without TITLE the url itself is the title shown.
            play(new AudioItem(url, title != null ? title : url, "", PlaybackType.FILE));
        }
    }

    void processPauseIfPlayingRequest() {
        if (playbackState == PlaybackState.Playing) {
            // Counted as a user pause, so focus returning later does not resume it.
            processPauseRequest(true);
        }
    }

    /** Only while paused: the request then plays as a play request does. */
    void processPlayIfPausedRequest(Intent intent) {
        if (playbackState == PlaybackState.Paused) {
            // Goes through startPlayback, so the same track resumes while another track or
            // playlist replaces the paused one.
            startPlayback(intent);
        }
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    Playlist.ShuffleMode getServiceShuffleMode() {
        // Defaults while no playlist is set; setRepeatMode likewise does nothing without one.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getServiceRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    PlaybackState getState() {
        return playbackState;
    }

    boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    boolean isStreaming() {
        return currentItem != null && currentItem.playbackType.isStream();
    }

    boolean hasTrack() {
        return currentItem != null;
    }

    String getTrackTitle() {
        return hasTrack() ? currentItem.title : getString(R.string.no_track);
    }

    AudioItem getCurrentItem() {
        return currentItem;
    }

    /** -1 while no track is prepared. */
    int getDuration() {
        // Preparing and Stopped both answer -1, since only Playing and Paused hold a prepared
        // player.
        return isPlaying() || isPaused() ? player.mediaPlayer.getDuration() : -1;
    }

    /** -1 while no track is prepared. */
    int getPosition() {
        return isPlaying() || isPaused() ? player.mediaPlayer.getCurrentPosition() : -1;
    }

    /** Only a prepared track that is not a live stream; POSITION_CHANGED follows. */
    void seek(int millis) {
        if ((isPlaying() || isPaused()) && player.hasCapability(Player.Capability.SEEK_TO)) {
            player.seekTo(millis);
        }
    }

    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    private void broadcast(Intent intent) {
        // Every intent carries CATEGORY_DEFAULT, so a receiver's filter must list that category to
        // match it.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the playback notification silent; from Android O the channel
            // must exist before any notification on it is posted.
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
        // The focus methods skip all work until this is set.
        focusListener = new AudioFocusHelper(this);
    }

    /** A null intent (a restart of the sticky service) is ignored. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // The previous type is the default, so a request without PLAYER_TYPE keeps the last
            // one for later STATE_CHANGED broadcasts.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            // Unknown actions fall through; the service mode is returned either way.
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                processPauseRequest(true);
            } else if (getStopAction().equals(action)) {
                processStopRequest();
            } else if (getSkipAction().equals(action)) {
                processSkipRequest();
            } else if (getRewindAction().equals(action)) {
                processRewindRequest();
            }
        }
        return getServiceMode();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind, holding the service only weakly.
        return new LocalBinder<>(this);
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(progressTicker);
        releasePlayer();
        abandonAudioFocus();
        // Cleared only if it still points here, so a later load cannot call into a destroyed
        // service while another service's wait stays intact.
        if (waiting == this) {
            waiting = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Playing is set and the service enters the foreground before the player starts;
        // startPlayer may still switch to Paused if focus is refused.
        setPlaybackState(PlaybackState.Playing);
        updateNotification(playingText(getCurrentTitle()));
        startPlayer();
    }

    /**
     * At the end of a playlist track the playlist moves on by its repeat and shuffle modes when it
     * is continuous; otherwise, or past its end, playback stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Any other ending goes through processStopRequest, which releases the player, abandons
        // focus and stops the service.
        if (playlist != null && playlist.continuous && AudioItem.sameTrack(playlist.getCurrent(), currentItem)
                && playlist.advance(Playlist.PlaylistEventType.COMPLETION)) {
            play(playlist.getCurrent());
        } else {
            processStopRequest();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
        // which could move on to the next track.
        fail();
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        // Only buffering start and end change the notification; other info codes are left
        // unhandled by returning false.
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            onBufferingStart();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            onBufferingEnd();
        }
        return false;
    }

    @Override
    public void onSeekComplete(MediaPlayer mediaPlayer) {
        // The position as the player reports it after the seek, or -1 if playback left Playing and
        // Paused meanwhile.
        broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, getPosition()));
    }
}
