/*
 * Runs in the background: it points a MediaMetadataRetriever at the first url given and turns the
 * tags into an entry through TrackInfoTask.readTags.
 */
package com.mivorio.dev752692.app851250;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/** Reads the tags of a remote file from its url. */
public class RemoteInfoTask extends TrackInfoTask<String> {
    RemoteInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected AudioEntry doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload that takes a map is the one for network sources; an empty map sends no
            // extra request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // Not reachable, or not a file the decoder can read
            e.printStackTrace();
            return AudioEntry.empty();
        } finally {
            // Released on every path, including after the empty entry is returned.
            release(retriever);
        }
    }
}
