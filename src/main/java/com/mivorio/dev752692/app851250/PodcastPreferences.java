/*
 * Reads the stored playback type from a private preferences file, under the key KEY_PLAYBACK_TYPE.
 */
package com.mivorio.dev752692.app851250;

import android.content.Context;
import android.content.SharedPreferences;

/** The user's podcast settings. */
public final class PodcastPreferences {
    static final String PREFS_NAME = "com.mivorio.dev752692.app851250.PodcastPreferences";
    static final String KEY_PLAYBACK_TYPE = "playback_type";

    private PodcastPreferences() {
    }

    /** How episodes are played; STREAM unless the user chose otherwise. */
    static PlaybackType getPlaybackType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // valueOf throws IllegalArgumentException when the stored text is not the exact name of a
        // PlaybackType constant, so whatever writes this key must store name().
        return PlaybackType.valueOf(prefs.getString(KEY_PLAYBACK_TYPE, PlaybackType.STREAM.name()));
    }
}
