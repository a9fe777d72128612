package com.mivorio.dev752692.app851250;

import java.util.concurrent.ConcurrentHashMap;

/** Cache records by source URI, with the local paths of their files. */
public class AudioCacheMap {
    interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean status);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    CacheStatusListener statusListener;
    DeleteCallback deleteCallback;
    final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    void merge(AudioCacheMap other) {
    }

    boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    CacheItem getItem(String key) {
        return CacheItem.empty();
    }

    boolean isCached(String key) {
        return false;
    }

    void setCached(String key, boolean cached) {
    }

    String getPath(String key) {
        return "";
    }

    void setPath(String key, String path) {
    }

    String createPath(String key) {
        return "";
    }

    String getDirectory() {
        return "";
    }

    void setStatus(String key, CacheItem.DownloadState status) {
    }

    CacheItem.DownloadState getStatus(String key) {
        return CacheItem.DownloadState.NONE;
    }

    void setProgress(String key, int progress) {
    }

    void setPosition(String key, int position) {
    }
}
