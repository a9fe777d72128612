package com.mivorio.dev752692.app851250;

/**
 * Fetches a stream's status as ShoutcastInfoTask does, and reports the entry, or the failing page
 * with its error code (see ShoutcastInfoTask.errorCode) and then runs its failure step. A
 * cancelled fetch reports nothing.
 */
public class TrackInfoFetcher extends ShoutcastInfoTask {
    interface ResultCallback {
        void onResult(AudioEntry entry);

        void onError(String html, int errorCode);
    }

    private final ResultCallback callback;
    private final Runnable failure;

    TrackInfoFetcher(ResultCallback callback, Runnable failure) {
        super(null);
        this.callback = callback;
        this.failure = failure;
    }

    @Override
    protected void onPostExecute(AudioEntry entry) {
        if (errorCode == 0) {
            callback.onResult(entry);
        } else {
            callback.onError(html, errorCode);
            failure.run();
        }
    }
}
