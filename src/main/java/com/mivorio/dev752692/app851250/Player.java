/*
 * Wraps one MediaPlayer per track: the constructor routes all of its events to AudioService and
 * sets audio output and a wake lock. open then sets the source and starts asynchronous
 * preparation, and seekTo is used only where hasCapability allows it.
 */
package com.mivorio.dev752692.app851250;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.PowerManager;

import java.io.IOException;

/**
 * The media player of AudioService, with what it can do for the source it plays. One is made for
 * each track; the service hears its events.
 */
public class Player {
    enum Capability { SEEK_TO }

    final MediaPlayer mediaPlayer = new MediaPlayer();
    /** A live stream has no position to seek to. */
    private final boolean live;

    Player(AudioService service, AudioItem item) {
        // Fixed at construction from the item, so the seek capability never changes for this
        // player.
        live = item.playbackType.isStream();
        mediaPlayer.setOnPreparedListener(service);
        mediaPlayer.setOnCompletionListener(service);
        mediaPlayer.setOnErrorListener(service);
        mediaPlayer.setOnInfoListener(service);
        mediaPlayer.setOnSeekCompleteListener(service);
        // Audio attributes need API 21; older versions select the music stream instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mediaPlayer.setAudioAttributes(service.getAudioAttributes());
        } else {
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        // Keeps the CPU running while the screen is off.
        mediaPlayer.setWakeMode(service, PowerManager.PARTIAL_WAKE_LOCK);
    }

    /**
     * Sets the item's source and starts preparing it: an asset under assets/folder/ (or at the
     * top of the assets when the folder is empty), else the url of a remote file or a stream.
     */
    void open(Context context, String folder, AudioItem item) throws IOException {
        if (item.isAsset()) {
            // The descriptor is closed in finally even when setDataSource throws.
            AssetFileDescriptor afd = context.getAssets().openFd(item.assetPath(folder));
            try {
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
        } else {
            mediaPlayer.setDataSource(item.url);
        }
        // Returns at once; the service's OnPreparedListener is told when playback can start, or
        // its OnErrorListener if preparation fails.
        mediaPlayer.prepareAsync();
    }

    boolean hasCapability(Capability capability) {
        // SEEK_TO is the only capability, and a live stream never has it.
        return capability == Capability.SEEK_TO && !live;
    }

    void seekTo(int millis) {
        mediaPlayer.seekTo(millis);
    }
}
