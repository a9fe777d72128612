package com.mivorio.dev752692.app851250;

import android.os.AsyncTask;

/**
 * Fetches the info of one track off the UI thread and hands it to its listener.
 */
public abstract class TrackInfoTask<P> extends AsyncTask<P, Void, AudioEntry> {

    interface Listener {
        void onTrackInfo(AudioEntry entry);
    }

    private final Listener listener;

    TrackInfoTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(AudioEntry entry) {
        listener.onTrackInfo(entry);
    }
}
