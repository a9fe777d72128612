/*
 * Subclasses supply doInBackground; the shared helpers turn a MediaMetadataRetriever's tags into
 * an entry and release the retriever. The entry comes back on the UI thread to the one listener
 * fixed at construction.
 */
package com.mivorio.dev752692.app851250;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Fetches the info of one track off the UI thread and hands it to its listener. A cancelled task
 * hands nothing.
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
        // Not called for a cancelled task, since AsyncTask calls onCancelled instead; a subclass
        // that keeps this method needs a non-null listener.
        listener.onTrackInfo(entry);
    }

    /**
     * The entry of the tags of the retriever's data source: its description lists the title,
     * artist, album and year that are set, one a line. A source without them gives the empty
     * entry.
     */
    static AudioEntry readTags(MediaMetadataRetriever retriever) {
        DialogData tags = new DialogData();
        // extractMetadata gives null for a tag the source lacks, and the loop below skips it.
        tags.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        tags.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        tags.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        tags.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);

        StringBuilder description = new StringBuilder();
        // The order is title, artist, album, year; a file with only artist "A" and year "1999"
        // yields "A" and "1999" on two lines.
        for (String tag : new String[]{tags.title, tags.artist, tags.album, tags.year}) {
            if (tag != null && tag.length() > 0) {
                if (description.length() > 0) {
                    description.append(System.getProperty("line.separator"));
                }
                description.append(tag);
            }
        }
        if (description.length() == 0) {
            return AudioEntry.empty();
        }
        AudioEntry entry = new AudioEntry();
        entry.description = description.toString();
        // The raw tags come along as well, so fields that are missing stay null or empty there.
        entry.tags = tags;
        return entry;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            // Catching here keeps a failed release, called from the callers' finally blocks, from
            // replacing their result.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
