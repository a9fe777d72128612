package com.mivorio.dev752692.app851250;

/** Asks a stream's server for its status page. */
public class ShoutcastInfoTask extends TrackInfoTask<String> {
    ShoutcastInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected AudioEntry doInBackground(String... urls) {
        return AudioEntry.empty();
    }
}
