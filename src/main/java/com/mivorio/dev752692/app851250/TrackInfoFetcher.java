package com.mivorio.dev752692.app851250;

/** Fetches a stream's status; reports the entry, or the failing page with its error code. */
public class TrackInfoFetcher {
    interface ResultCallback {
        void onResult(AudioEntry entry);

        void onError(String html, int errorCode);
    }
}
