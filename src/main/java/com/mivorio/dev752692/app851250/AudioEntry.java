/*
 * Holds what a track-info fetch returns: stream counters and bitrate, a description, and for files
 * their tags. empty() gives one shared instance that means "no info".
 */
package com.mivorio.dev752692.app851250;

/**
 * Track info: a description, and for a stream the status its server reports.
 */
public class AudioEntry {
    /**
     * Shared by every caller, so it must not be modified; any write would show up in every later
     * "no info" result.
     */
    private static final AudioEntry EMPTY = new AudioEntry();

    /** Non-zero when the stream's source is connected. */
    int online;
    int currentListeners;
    int listenerLimit;
    int peakListeners;
    int maxListeners;
    int bitrate;
    String description = "";
    /** The tags of an asset or a remote file, which the description lists; null for a stream. */
    DialogData tags;

    /** The shared entry that stands for "no info"; callers compare it by identity. */
    static AudioEntry empty() {
        return EMPTY;
    }

    String getDescription() {
        // Never returns null: a null description reads as "".
        return description != null ? description : "";
    }
}
