/*
 * Interface through which downloads report a cached file's status and download progress.
 */
package com.mivorio.dev752692.app851250;

/** Takes status and progress reports for cached files. */
public interface CacheStatusNotifier {
    void notifyStatus(String fileName, CacheItem.DownloadState status);

    void setDownloadProgress(String fileName, int progress);
}
