/*
 * Subclasses ShoutcastInfoTask with two callbacks in place of a listener; both run on the UI
 * thread after the fetch.
 */
package com.mivorio.dev752692.app851250;

/**
 * Fetches a stream's status as ShoutcastInfoTask does, and reports the entry, or the stream's url
 * with its error code (see ShoutcastInfoTask.errorCode) and then runs its failure step; the url is
 * what Audio418840.isDifferentFromLastBad compares. A cancelled fetch reports nothing.
 */
public class TrackInfoFetcher extends ShoutcastInfoTask {
    interface ResultCallback {
        void onResult(AudioEntry entry);

        void onError(String url, int errorCode);
    }

    private final ResultCallback callback;
    private final Runnable failure;
    private String url;

    TrackInfoFetcher(ResultCallback callback, Runnable failure) {
        // The null listener is never used, because onPostExecute below does not call the inherited
        // one.
        super(null);
        this.callback = callback;
        this.failure = failure;
    }

    @Override
    protected AudioEntry doInBackground(String... urls) {
        // Kept here so that onError can name the stream that failed.
        url = urls[0];
        return super.doInBackground(urls);
    }

    @Override
    protected void onPostExecute(AudioEntry entry) {
        if (errorCode == 0) {
            callback.onResult(entry);
        } else {
            callback.onError(url, errorCode);
            // Runs after onError, so the callback has seen the failure first.
            failure.run();
        }
    }
}
