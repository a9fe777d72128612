/*
 * Handles each request on the IntentService worker thread, one at a time, so loads never overlap.
 * The result goes back only within the app through LocalBroadcastManager, and receivers tell the
 * outcomes apart by action.
 */
package com.mivorio.dev752692.app851250;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private cache file FILENAME into a new AudioCacheMap and registers it with
 * AudioCacheService under that name before broadcasting LOADED; a missing file gives
 * FILE_NOT_FOUND, an unreadable one ERROR. Each broadcast carries FILENAME and the request's
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    static final String EXTRA_FILENAME = "com.mivorio.dev752692.app851250.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.mivorio.dev752692.app851250.extra.MERGE_AND_DELETE";
    static final String BROADCAST_LOADED = "com.mivorio.dev752692.app851250.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.mivorio.dev752692.app851250.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.mivorio.dev752692.app851250.AudioCacheLoader.broadcast.ERROR";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Starts as LOADED and is switched only in a catch, so a LOADED broadcast always means the
        // map was registered; a failed load registers nothing.
        Intent broadcast = new Intent(BROADCAST_LOADED);
        try {
            AudioCacheService.registerCache(filename, AudioCacheMap.load(this, filename));
        } catch (FileNotFoundException e) {
            // Caught before IOException because it is a subclass; a missing file is an expected
            // case and is not logged.
            broadcast.setAction(BROADCAST_FILE_NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            broadcast.setAction(BROADCAST_ERROR);
        }
        // Receivers' filters must list CATEGORY_DEFAULT, since every category on the intent has to
        // be present in the filter for it to match.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        // Echoed back unchanged, and false when the request lacked it, so the receiver decides
        // what to do with the loaded map.
        broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
