package com.mivorio.dev752692.app851250;

/** Network and cache settings. */
public final class ConnectivityUtils {
    private ConnectivityUtils() {
    }

    static boolean isConnected() {
        return true;
    }

    static boolean isCacheEnabled() {
        return true;
    }

    static boolean isAutoDownloadEnabled() {
        return false;
    }
}
