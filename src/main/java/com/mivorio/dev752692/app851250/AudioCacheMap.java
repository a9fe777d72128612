/*
 * Keeps one CacheItem per source URI and converts the records to and from a JSON file in
 * app-private storage. Getters never create records and answer CacheItem.empty() for null or
 * unknown keys; setters create the record first through item(). createPath picks a file name in
 * the shared download directory that neither a file on disk nor another URI's record uses. State
 * changes are pushed to an optional listener.
 */
package com.mivorio.dev752692.app851250;

import android.content.Context;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache records by source URI, with the local paths of their files. The saver, loader and updater
 * write and read it on their worker threads, hence the concurrent map.
 */
public class AudioCacheMap {
    interface DeleteCallback {
        void onDeleted(String fromUri, String toPath, boolean deleted);
    }

    /**
     * A shared map with no records; its getters answer with CacheItem.empty().
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** The app-private download folder, set by AudioCacheService.onCreate. */
    static String directory = "";

    CacheStatusListener statusListener;
    DeleteCallback deleteCallback;
    /**
     * Keyed by source URI. ConcurrentHashMap rejects null keys, which is why the getters check for
     * null.
     */
    final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

    AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** Copies the other map's records into this one; on the same key the other's record wins. */
    void merge(AudioCacheMap other) {
        // Example: with A→x here and A→y, B→z in other, this map ends with A→y and B→z. putAll
        // stores the same record objects and does not copy them.
        items.putAll(other.items);
    }

    boolean contains(String key) {
        return key != null && items.containsKey(key);
    }

    CacheItem getItem(String key) {
        // get on a ConcurrentHashMap throws on null, so a null key is answered with the empty item
        // instead.
        CacheItem item = key != null ? items.get(key) : null;
        return item != null ? item : CacheItem.empty();
    }

    /** The record of the key, created when absent. */
    private CacheItem item(String key) {
        // Precondition: key must not be null, because the map rejects null keys; callers of the
        // setters must pass a real URI.
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
        }
        return item;
    }

    boolean isCached(String key) {
        return getItem(key).cached;
    }

    void setCached(String key, boolean cached) {
        item(key).cached = cached;
    }

    String getPath(String key) {
        return getItem(key).path;
    }

    void setPath(String key, String path) {
        item(key).path = path;
    }

    /**
     * A path in the download folder named after the URI's file, numbered when that name is taken
     * by an existing file or by another record.
     */
    String createPath(String key) {
        // The base name comes from URLUtil.guessFileName with no content disposition or mime type
        // to go on.
        String name = URLUtil.guessFileName(key, null, null);
        File file = new File(getDirectory(), name);
        // Example: with song.mp3 on disk and 1_song.mp3 held by another URI's record, the loop
        // tries song.mp3, then 1_song.mp3, and returns 2_song.mp3.
        for (int i = 1; file.exists() || isPathUsed(key, file.getPath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    private boolean isPathUsed(String key, String path) {
        for (CacheItem item : items.values()) {
            // Records of the same URI are skipped, so only a path held by another URI's record
            // counts as used here.
            if (path.equals(item.path) && !key.equals(item.uri)) return true;
        }
        return false;
    }

    String getDirectory() {
        return directory;
    }

    /** Creates the record when absent and tells the status listener when the state changes. */
    void setStatus(String key, CacheItem.DownloadState status) {
        CacheItem item = item(key);
        // Setting the same state again returns early, so the listener only hears real changes.
        if (item.state == status) return;
        item.state = status;
        // Read once into a local, so the listener checked for null is the same one that gets
        // called.
        CacheStatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, status);
    }

    CacheItem.DownloadState getStatus(String key) {
        return getItem(key).state;
    }

    void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    void setPosition(String key, int position) {
        item(key).position = position;
    }

    /**
     * Writes the records to the app-private file. Synchronized, so the saver and the updater do
     * not write the same map at once.
     */
    synchronized void save(Context context, String filename) throws IOException {
        try {
            JSONArray array = new JSONArray();
            // The iterator is weakly consistent: records added while a save runs may or may not be
            // written, and no exception is thrown.
            for (CacheItem item : items.values()) {
                // progress is not written, so it does not survive a save and load.
                array.put(new JSONObject().put("uri", item.uri).put("path", item.path)
                        .put("cached", item.cached).put("state", item.state.name())
                        .put("position", item.position));
            }
            // MODE_PRIVATE replaces any earlier file of that name instead of appending to it.
            try (FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                stream.write(new JSONObject().put("items", array).toString().getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException e) {
            // JSON errors are wrapped, so callers only have to handle IOException.
            throw new IOException(e);
        }
    }

    /**
     * Reads a map from the app-private file. A missing file throws FileNotFoundException, an
     * unreadable one IOException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // A missing file makes openFileInput throw FileNotFoundException, which passes out
        // unwrapped so the loader can report it apart from other errors.
        try (InputStream in = context.openFileInput(filename)) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                content.write(buffer, 0, count);
            }
        }
        try {
            AudioCacheMap map = new AudioCacheMap(null);
            JSONArray array = new JSONObject(content.toString("UTF-8")).getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.getJSONObject(i);
                // getString makes uri required: an entry without it ends the whole load with an
                // IOException, while the other fields fall back to defaults.
                CacheItem item = map.item(json.getString("uri"));
                item.path = json.optString("path", "");
                item.cached = json.optBoolean("cached");
                // NONE is used when an entry has no state.
                item.state = CacheItem.DownloadState.valueOf(json.optString("state", "NONE"));
                item.position = json.optInt("position");
            }
            return map;
        } catch (JSONException e) {
            throw new IOException("Unreadable cache " + filename, e);
        }
    }
}
