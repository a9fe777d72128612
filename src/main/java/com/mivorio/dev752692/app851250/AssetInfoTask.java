/*
 * Reads the tags of one asset on a background thread through MediaMetadataRetriever, using
 * readTags and release from TrackInfoTask, and returns them as an AudioEntry.
 */
package com.mivorio.dev752692.app851250;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of an asset, and closes it. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected AudioEntry doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; its start offset and length pick out the asset's
            // bytes within the file the descriptor points into.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                    files[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            // A file the decoder cannot read has no info
            e.printStackTrace();
            return AudioEntry.empty();
        } finally {
            // Runs on success and on failure alike, so the retriever is released and the
            // descriptor closed even when AudioEntry.empty() is returned.
            release(retriever);
            try {
                files[0].close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
