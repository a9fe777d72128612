package com.mivorio.dev752692.app851250;

/** Reads the tags of a remote file. */
public class RemoteInfoTask extends TrackInfoTask<String> {
    RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected AudioEntry doInBackground(String... urls) {
        return AudioEntry.empty();
    }
}
