package com.mivorio.dev752692.app851250;

import android.content.res.AssetFileDescriptor;

/** Reads the tags of an asset. */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor> {
    AssetInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    protected AudioEntry doInBackground(AssetFileDescriptor... files) {
        return AudioEntry.empty();
    }
}
