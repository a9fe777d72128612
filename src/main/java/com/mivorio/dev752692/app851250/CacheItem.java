/*
 * Mutable cache record of one source URI: download state and progress, local file, cache flag and
 * saved playback position.
 */
package com.mivorio.dev752692.app851250;

/** The cache record of one source URI. */
public class CacheItem {
    enum DownloadState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

    /**
     * empty() hands out this one shared instance on every call instead of a new record.
     */
    private static final CacheItem EMPTY = new CacheItem("");

    /** The source URI: the key of the record in its map. */
    String uri;
    /** Local path of the downloaded file, "" when none. */
    String path = "";
    /** True while the downloaded file is kept in the cache. */
    boolean cached;
    DownloadState state = DownloadState.NONE;
    int progress;
    /** Playback position in milliseconds, kept with the record when the map is saved. */
    int position;

    CacheItem(String uri) {
        this.uri = uri;
    }

    static CacheItem empty() {
        return EMPTY;
    }
}
