/*
 * Answers whether the device is online and reads the cache and auto-download switches from the
 * shared preferences file. Every query goes through the static context, so init must run first;
 * before it each call throws a NullPointerException.
 */
package com.mivorio.dev752692.app851250;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network and cache settings. Its callers pass no context, so the application context is held
 * here, set by init when AudioCacheService is created.
 */
public final class ConnectivityUtils {
    /** Keys of the cache settings in PodcastPreferences' file. */
    private static final String KEY_CACHE_ENABLED = "cache_enabled";
    private static final String KEY_AUTO_DOWNLOAD = "auto_download";

    private static Context context;

    private ConnectivityUtils() {
    }

    static void init(Context context) {
        // The application context lives as long as the process, so the static field holds no
        // service or screen.
        ConnectivityUtils.context = context.getApplicationContext();
    }

    /** True while the active network is connected. */
    static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null answer, meaning no active network, counts as disconnected.
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether downloaded files are kept; on unless the user turned it off. */
    static boolean isCacheEnabled() {
        return settings().getBoolean(KEY_CACHE_ENABLED, true);
    }

    /** Whether queued tracks are downloaded without asking; off unless the user turned it on. */
    static boolean isAutoDownloadEnabled() {
        return settings().getBoolean(KEY_AUTO_DOWNLOAD, false);
    }

    private static SharedPreferences settings() {
        // Looked up on every call, so a setting changed elsewhere in the app counts at once.
        return context.getSharedPreferences(PodcastPreferences.PREFS_NAME, Context.MODE_PRIVATE);
    }
}
