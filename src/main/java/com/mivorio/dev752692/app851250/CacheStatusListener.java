/*
 * Callback receiving a file's new download status on every change.
 */
package com.mivorio.dev752692.app851250;

/** Told of every status change in an AudioCacheMap. */
public interface CacheStatusListener {
    void onStatusChanged(String fileName, CacheItem.DownloadState status);
}
