/*
 * Saves a registered cache map from a foreground IntentService. Requests run one at a time on the
 * worker thread, each finding its map in AudioCacheService by the request's filename, and the
 * outcome goes out as a local broadcast. It also builds the notification that AudioCacheUpdater
 * shows while it works.
 */
package com.mivorio.dev752692.app851250;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map that AudioCacheService registered under FILENAME to the app-private file of
 * that name, and broadcasts SAVED or ERROR with the filename.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev752692.app851250.extra.FILENAME";
    static final String BROADCAST_SAVED = "com.mivorio.dev752692.app851250.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev752692.app851250.AudioCacheSaver.broadcast.ERROR";
    /**
     * Differs from AudioCacheUpdater's id 3, so the two services post separate notifications.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start goes to the foreground at once.
        startForeground(NOTIFICATION_ID, notification(this));
        // The parent queues the intent for onHandleIntent and stops the service once its queue is
        // empty.
        return super.onStartCommand(intent, flags, startId);
    }

    /** The foreground notification of the cache's saver and updater. */
    static Notification notification(Context context) {
        // "audio_cache" is the channel id; from API 26 a notification only shows on a channel that
        // exists.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel)).build();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = AudioCacheService.getCache(filename);
        // Starts as ERROR and becomes SAVED only after save returns, so both a name with no
        // registered map and a failed write report ERROR.
        Intent broadcast = new Intent(BROADCAST_ERROR);
        if (cache != null) {
            try {
                cache.save(this, filename);
                broadcast.setAction(BROADCAST_SAVED);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Receivers' filters must list CATEGORY_DEFAULT for this broadcast to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
