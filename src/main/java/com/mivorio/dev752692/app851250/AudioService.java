package com.mivorio.dev752692.app851250;

import android.app.Service;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.MediaPlayer;
import android.os.IBinder;

/** Plays a playlist's tracks. */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum FocusState { NoFocus, Focused }

    FocusState focusState = FocusState.NoFocus;
    AudioFocusHelper focusListener;
    PlaybackState playbackState = PlaybackState.Stopped;
    Player adLoader;
    int startIndex;
    private Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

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

    protected void onTrackProgress(String title, long maxDuration) {
    }

    protected void onSourceChanged(String title) {
    }

    protected void onBufferingStart() {
    }

    protected void onBufferingEnd() {
    }

    protected void onPlaybackPause() {
    }

    protected void onPlaybackResume() {
    }

    void requestAudioFocus() {
    }

    AudioFocusRequest buildAudioFocusRequest() {
        return null;
    }

    void abandonAudioFocus() {
    }

    void startPlayback(Intent intent) {
    }

    int getNotificationType() {
        return 0;
    }

    int getServiceMode() {
        return 1;
    }

    AudioAttributes getAudioAttributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    void setPlaybackState(PlaybackState state) {
        playbackState = state;
    }

    void updateNotification(String text) {
    }

    String getCurrentTitle() {
        return "";
    }

    void startPlayer() {
    }

    void processPauseRequest(boolean fromUser) {
    }

    void processSkipRequest() {
    }

    void processStopRequest() {
    }

    void processRewindRequest() {
    }

    void processUrlRequest(Intent intent) {
    }

    void processPauseIfPlayingRequest() {
    }

    void processPlayIfPausedRequest(Intent intent) {
    }

    Playlist getPlaylist() {
        return playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    Playlist.ShuffleMode getServiceShuffleMode() {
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
        return false;
    }

    boolean hasTrack() {
        return false;
    }

    String getTrackTitle() {
        return getString(R.string.no_track);
    }

    AudioItem getCurrentItem() {
        return null;
    }

    int getDuration() {
        return -1;
    }

    int getPosition() {
        return -1;
    }

    void seek(int millis) {
    }

    void setAutoPlay(boolean autoPlay) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
    }
}
