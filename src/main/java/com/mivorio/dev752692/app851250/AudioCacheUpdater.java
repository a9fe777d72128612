/*
 * Applies one finished download to a cache file from a foreground IntentService. It finds the map
 * (registered, read from disk, or new), marks the key cached and DOWNLOADED at the given path,
 * saves it, and broadcasts the outcome locally. Requests are handled one at a time on the worker
 * thread.
 */
package com.mivorio.dev752692.app851250;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not AudioCacheService's current one: KEY is
 * marked downloaded at PATH in the file AUDIO_CACHE_FILENAME. SAVED or ERROR carries all the
 * request's extras back, among them KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT.
 */
public class AudioCacheUpdater extends IntentService {
    static final String ACTION_SET_DOWNLOADED = "com.mivorio.dev752692.app851250.AudioCacheUpdater.action.SET_DOWNLOADED";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.mivorio.dev752692.app851250.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.mivorio.dev752692.app851250.extra.KEY";
    static final String EXTRA_PATH = "com.mivorio.dev752692.app851250.extra.PATH";
    static final String BROADCAST_SAVED = "com.mivorio.dev752692.app851250.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.mivorio.dev752692.app851250.AudioCacheUpdater.broadcast.ERROR";
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Started with startForegroundService, so each start goes to the foreground at once.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action ends here with no broadcast at all, so a sender waiting for SAVED or
        // ERROR hears nothing.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;
        String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        Intent broadcast = new Intent(BROADCAST_SAVED);
        // All extras are copied before the work starts, so SAVED and ERROR both carry the same
        // request data.
        broadcast.putExtras(intent.getExtras());
        try {
            // A map still registered under the name is changed in place, so a later save of it
            // keeps the record; otherwise the file is read, or a new map made when it is missing.
            AudioCacheMap cache = AudioCacheService.getCache(filename);
            if (cache == null) {
                try {
                    cache = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    // A missing file starts an empty map, and the save below creates the file.
                    cache = new AudioCacheMap(null);
                }
            }
            // Locks the map so this read-modify-write cannot interleave with AudioCacheMap.save,
            // which is synchronized on the same object. setStatus also tells that map's status
            // listener, if it has one.
            synchronized (cache) {
                cache.setPath(key, intent.getStringExtra(EXTRA_PATH));
                cache.setCached(key, true);
                cache.setStatus(key, CacheItem.DownloadState.DOWNLOADED);
                cache.save(this, filename);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Reached when an existing file is unreadable or the save fails; a registered map may
            // already have been changed in memory by then.
            broadcast.setAction(BROADCAST_ERROR);
        }
        // Receivers' filters must list CATEGORY_DEFAULT, as with the other cache services.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
