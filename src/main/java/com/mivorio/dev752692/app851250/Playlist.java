/*
 * Holds an ordered track list with a current index and computes next and previous moves under
 * shuffle and repeat modes. PlaylistExpander merges parallel string arrays of entries, fetches any
 * M3U playlists they name over HTTP and builds a Playlist, moving the asset folder into the
 * playlist so asset urls become bare file names. PlaylistLoader writes every field and track to a
 * private JSON file and reads them back, restoring the current index only after the tracks exist.
 * In shuffle mode a stored play order is kept until the item count changes; sequential order is
 * rebuilt on each move.
 */
package com.mivorio.dev752692.app851250;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * An ordered list of tracks with a current position and its shuffle and repeat modes. Entries of
 * the type "playlist" name a remote M3U playlist; PlaylistExpander turns them into its tracks.
 */
public class Playlist {

    enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    enum PlaylistSource { AUTOMATIC }

    /** MANUAL is the user's next; COMPLETION is the end of a track. */
    enum PlaylistEventType { MANUAL, COMPLETION }

    static final String TYPE_STREAM = "stream";
    static final String TYPE_PLAYLIST = "playlist";

    /**
     * Shared by every playlist and created lazily by prepare(); shuffle locks on Playlist.class
     * around its use, the same lock prepare takes.
     */
    private static Random random;

    String id;
    String title;
    String key;
    /** Assets folder of the asset tracks, "" when there are none. */
    String folder = "";
    String creator;
    String image;
    String annotation;
    String info;
    boolean continuous = true;
    boolean autoPlay;
    /** The entries this playlist was built from, before expansion. */
    String[] files;
    String[] titles;
    String[] descriptions;
    String[] trackTypes;
    PlaylistSource source = PlaylistSource.AUTOMATIC;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /** Play order while shuffled: the item indexes in the order they are played. */
    private List<Integer> order;
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or a valid item index.
     */
    private int currentIndex = -1;

    /**
     * True when any entry of the arrays names a playlist to expand, by its type or its ".m3u"
     * file.
     */
    static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        String[] files = res.getStringArray(trackFilesRes);
        // Runs to the longer array so that a file without a type, or a type without a file, is
        // still checked; the missing side is passed as null.
        for (int i = 0; i < Math.max(types.length, files.length); i++) {
            if (isPlaylistEntry(i < files.length ? files[i] : null, i < types.length ? types[i] : null)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isPlaylistEntry(String file, String type) {
        // The extension check ignores case, so "LIST.M3U" counts, as does any entry typed
        // "playlist".
        return TYPE_PLAYLIST.equals(type) || (file != null && file.toLowerCase().endsWith(".m3u"));
    }

    /** Makes the shared random source that shuffle uses ready. */
    static synchronized void prepare() {
        if (random == null) {
            random = new Random();
        }
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getItemUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // Any out-of-range value, such as 5 in a 3-item list, is stored as -1 rather than kept.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isCurrentIndex(int index) {
        // The -1 guard keeps "no current track" from matching a caller's -1 position.
        return index != -1 && index == currentIndex;
    }

    AudioItem getCurrent() {
        return getItem(currentIndex);
    }

    int size() {
        return items.size();
    }

    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOf(String url) {
        if (url == null) {
            return -1;
        }
        String name = fileName(url);
        for (int i = 0; i < items.size(); i++) {
            if (name.equals(fileName(items.get(i).url))) {
                return i;
            }
        }
        return -1;
    }

    private static String fileName(String url) {
        return url == null ? "" : url.substring(url.lastIndexOf('/') + 1);
    }

    /** Same playlist: the same id. */
    boolean matches(Playlist other) {
        // A null id never matches, not even a playlist against itself.
        return other != null && id != null && id.equals(other.id);
    }

    boolean equalsPlaylist(Object other) {
        return this == other
                || (other instanceof Playlist && matches((Playlist) other) && sameContent((Playlist) other));
    }

    /** The same tracks, in any order. */
    boolean sameContent(Playlist other) {
        // Each of this list's items must be found in the other by isSameAs; positions are ignored.
        if (other == null || other.size() != size()) {
            return false;
        }
        for (AudioItem item : items) {
            if (other.indexOf(item) == -1) {
                return false;
            }
        }
        return true;
    }

    /** Draws a new play order; the current track keeps playing and the rest follow it. */
    void shuffle() {
        prepare();
        List<Integer> newOrder = new ArrayList<>();
        // The current track is left out of the draw; e.g. with 4 items and current index 2, [0, 1,
        // 3] is shuffled to, say, [3, 0, 1] and 2 is put in front, giving [2, 3, 0, 1].
        for (int i = 0; i < items.size(); i++) {
            if (i != currentIndex) {
                newOrder.add(i);
            }
        }
        synchronized (Playlist.class) {
            Collections.shuffle(newOrder, random);
        }
        // With no valid current track nothing is put in front and all indexes are shuffled.
        if (isValidIndex(currentIndex)) {
            newOrder.add(0, currentIndex);
        }
        order = newOrder;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one built for a different item count, is redrawn, so adding or
            // removing tracks while shuffled gives a fresh order.
            if (order == null || order.size() != items.size()) {
                shuffle();
            }
            return order;
        }
        // Sequential order is just 0..size-1, built anew on each call.
        List<Integer> sequential = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequential.add(i);
        }
        return sequential;
    }

    /**
     * Moves to the next track of the play order. At the end of a track ONE_TRACK stays on it;
     * past the last track the list wraps for a manual move or ALL_TRACKS, and otherwise stays
     * where it is and returns false: playback ends there.
     */
    boolean advance(PlaylistEventType event) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeat of one track applies only to COMPLETION, so a manual next still leaves the track.
        if (event == PlaylistEventType.COMPLETION && repeatMode == RepeatMode.ONE_TRACK
                && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        // indexOf gives -1 when there is no current track, so position becomes 0 and the first
        // track of the order is chosen.
        int position = playOrder.indexOf(currentIndex) + 1;
        // E.g. 3 items in sequence at index 2: position 3 is past the end, so a COMPLETION without
        // ALL_TRACKS returns false with the index unchanged, while MANUAL or ALL_TRACKS wraps to
        // index 0.
        if (position >= playOrder.size()) {
            if (event != PlaylistEventType.MANUAL && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /** Moves to the previous track of the play order, wrapping to the last one. */
    void previousTrack() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> playOrder = playOrder();
        // From the first track, or with no current track (indexOf -1 gives -2), the position wraps
        // to the last entry of the order.
        int position = playOrder.indexOf(currentIndex) - 1;
        if (position < 0) {
            position = playOrder.size() - 1;
        }
        currentIndex = playOrder.get(position);
    }

    /**
     * Builds playlists from parallel arrays of files, titles, descriptions and track types.
     * expand adds entries and fetches the remote playlists they name; cancel may come from
     * another thread while it runs.
     */
    static class PlaylistExpander {
        private enum State { STARTING, RUNNING, DONE, CANCELLED }

        String key;
        PlaylistSource source = PlaylistSource.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String playlistId;
        String title;
        String creator;
        String image;
        String annotation;
        String info;
        boolean continuous = true;
        boolean autoPlay;
        String[] files;
        String[] titles;
        String[] descriptions;
        String[] trackTypes;

        /**
         * volatile so that a cancel from another thread is seen by the loop in expand between
         * entries.
         */
        private volatile State state = State.STARTING;
        /** Tracks made by expand; null until it runs. */
        private List<AudioItem> expanded;

        PlaylistExpander(Context context) {
        }

        PlaylistExpander(String id, String title) {
            this.playlistId = id;
            this.title = title;
        }

        PlaylistExpander setResources(Context context, int filesRes, int titlesRes, int descriptionsRes,
                                      int trackTypesRes) {
            Resources res = context.getResources();
            files = res.getStringArray(filesRes);
            titles = res.getStringArray(titlesRes);
            descriptions = res.getStringArray(descriptionsRes);
            trackTypes = res.getStringArray(trackTypesRes);
            return this;
        }

        boolean isStarting() {
            return state == State.STARTING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        void cancel() {
            state = State.CANCELLED;
        }

        /**
         * Adds the entries whose file is not among this expander's entries yet, then makes the
         * tracks: each playlist entry is fetched and gives the tracks it lists; one that cannot be
         * fetched gives none.
         */
        PlaylistExpander expand(String[] newFiles, String[] newTitles, String[] newDescriptions,
                                String[] newTrackTypes) {
            // Only STARTING moves to RUNNING, so a cancel that came before expand is kept rather
            // than overwritten.
            if (state == State.STARTING) {
                state = State.RUNNING;
            }
            List<String[]> entries = entries(files, titles, descriptions, trackTypes);
            for (String[] entry : entries(newFiles, newTitles, newDescriptions, newTrackTypes)) {
                boolean known = false;
                // Duplicates are judged by the file string only; e.g. existing files ["a", "b"]
                // and new ["b", "c"] give ["a", "b", "c"], and the new "b"'s title and type are
                // dropped.
                for (String[] old : entries) {
                    known |= old[0].equals(entry[0]);
                }
                if (!known) {
                    entries.add(entry);
                }
            }
            // Writes the merged entries back into the arrays, so build later copies the merged
            // list into the playlist.
            setEntries(entries);
            List<AudioItem> tracks = new ArrayList<>();
            for (String[] entry : entries) {
                if (isCancelled()) {
                    return this;
                }
                if (isPlaylistEntry(entry[0], entry[3])) {
                    // A playlist entry yields the tracks of its fetched file, each described by
                    // the entry's title; a failed fetch is logged and adds nothing, so the
                    // remaining entries still load.
                    try {
                        tracks.addAll(fetchM3u(entry[0], entry[1]));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                } else {
                    tracks.add(track(entry));
                }
            }
            // If every entry was a playlist that failed to load, this list is empty and build
            // returns null.
            expanded = tracks;
            // Only RUNNING becomes DONE, so a cancel that arrived during the last entry is not
            // overwritten.
            if (state == State.RUNNING) {
                state = State.DONE;
            }
            return this;
        }

        /**
         * The playlist of this expander's entries, or of the tracks expand made; null when expand
         * made none.
         */
        Playlist build() {
            List<AudioItem> tracks = expanded;
            // Without a completed expand the entries become tracks directly, with no fetching, so
            // a "playlist" entry turns into a FILE track of its own url.
            if (tracks == null) {
                tracks = new ArrayList<>();
                for (String[] entry : entries(files, titles, descriptions, trackTypes)) {
                    tracks.add(track(entry));
                }
            } else if (tracks.isEmpty()) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.title = title;
            playlist.key = key;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.creator = creator;
            playlist.image = image;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.continuous = continuous;
            playlist.autoPlay = autoPlay;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            // Each asset track with a '/' sets folder and keeps only its file name; e.g.
            // "music/intro.mp3" gives folder "music" and url "intro.mp3". The last such track
            // decides the folder.
            for (AudioItem item : tracks) {
                if (item.isAsset() && item.url.contains("/")) {
                    int slash = item.url.lastIndexOf('/');
                    playlist.folder = item.url.substring(0, slash);
                    item.url = item.url.substring(slash + 1);
                }
                playlist.items.add(item);
            }
            return playlist;
        }

        private static List<String[]> entries(String[] files, String[] titles, String[] descriptions,
                                              String[] types) {
            List<String[]> entries = new ArrayList<>();
            // A null files array gives no entries, and titles, descriptions and types are read
            // only at the files' indexes.
            for (int i = 0; files != null && i < files.length; i++) {
                entries.add(new String[]{files[i], at(titles, i), at(descriptions, i), at(types, i)});
            }
            return entries;
        }

        private void setEntries(List<String[]> entries) {
            files = new String[entries.size()];
            titles = new String[entries.size()];
            descriptions = new String[entries.size()];
            trackTypes = new String[entries.size()];
            for (int i = 0; i < entries.size(); i++) {
                files[i] = entries.get(i)[0];
                titles[i] = entries.get(i)[1];
                descriptions[i] = entries.get(i)[2];
                trackTypes[i] = entries.get(i)[3];
            }
        }

        private static String at(String[] values, int i) {
            // A missing array or an index past its end gives "" rather than null, so a short
            // titles array leaves later tracks untitled.
            return values != null && i < values.length ? values[i] : "";
        }

        private static AudioItem track(String[] entry) {
            // Only the type "stream" makes a STREAM item; every other type, including "", makes a
            // FILE item.
            return new AudioItem(entry[0], entry[1], entry[2],
                    TYPE_STREAM.equals(entry[3]) ? PlaybackType.STREAM : PlaybackType.FILE);
        }

        /** Reads an M3U playlist; "#EXTINF:seconds,title" names the track that follows it. */
        private static List<AudioItem> fetchM3u(String address, String playlistTitle) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
            // Connecting and each read give up after 5 seconds with an IOException, which expand
            // catches.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            List<AudioItem> tracks = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String trackTitle = null;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // The title is the text after the first comma; e.g. "#EXTINF:215,Intro"
                        // gives "Intro".
                        trackTitle = line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String url = new URL(new URL(address), line).toString();
                        tracks.add(new AudioItem(url, trackTitle != null ? trackTitle : fileName(url),
                                playlistTitle, PlaybackType.FILE));
                        // Reset so that an #EXTINF title applies only to the location line right
                        // after it; a location without one is titled with its file name.
                        trackTitle = null;
                    }
                }
            } finally {
                connection.disconnect();
            }
            return tracks;
        }
    }

    /**
     * Writes a playlist to an app-private JSON file and reads it back. state may be set to
     * CANCELLED from another thread while a file is read.
     */
    static class PlaylistLoader {
        enum LoadState { OPENING, LOADING, DONE, ERROR, CANCELLED }

        /**
         * volatile so that a CANCELLED set from another thread stops the read loop in
         * readFileInfo.
         */
        volatile LoadState state = LoadState.OPENING;
        /** When the file was saved, in milliseconds since the epoch. */
        long savedTimeMillis;

        private final Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
            this(null);
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isOpening() {
            return state == LoadState.OPENING;
        }

        boolean isLoading() {
            return state == LoadState.LOADING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasError() {
            return state == LoadState.ERROR;
        }

        /**
         * Reads the file and the time it was saved. A missing file throws FileNotFoundException,
         * an unreadable one IOException.
         */
        void readFileInfo(Context context, String filename) throws IOException {
            // A cancel before opening leaves the state CANCELLED and touches no file.
            if (isCancelled()) {
                return;
            }
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                // Set only after the file opened; a missing file throws from openFileInput with
                // the state still OPENING.
                state = LoadState.LOADING;
                byte[] buffer = new byte[8192];
                int count;
                // A cancel mid-read stops copying, and the partial content is then dropped by the
                // check below.
                while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                    content.write(buffer, 0, count);
                }
            }
            if (isCancelled()) {
                return;
            }
            try {
                json = new JSONObject(content.toString("UTF-8"));
                // getLong requires the key, so a file without savedTimeMillis is treated as
                // unreadable, just like bad JSON.
                savedTimeMillis = json.getLong("savedTimeMillis");
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException("Unreadable playlist " + filename, e);
            }
            state = LoadState.DONE;
        }

        /** The playlist of the file that readFileInfo read. */
        Playlist readPlaylist(Context context) {
            // Needs a successful readFileInfo first, since json is only set there.
            Playlist result = new Playlist();
            result.id = json.optString("id", null);
            result.title = json.optString("title", null);
            result.key = json.optString("key", null);
            result.folder = json.optString("folder", "");
            result.creator = json.optString("creator", null);
            result.image = json.optString("image", null);
            result.annotation = json.optString("annotation", null);
            result.info = json.optString("info", null);
            result.continuous = json.optBoolean("continuous", true);
            result.autoPlay = json.optBoolean("autoPlay", false);
            // valueOf throws IllegalArgumentException for a stored name that is not one of the
            // enum's constants.
            result.shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", ShuffleMode.SEQUENTIAL.name()));
            result.repeatMode = RepeatMode.valueOf(json.optString("repeatMode", RepeatMode.OFF.name()));
            result.files = strings(json.optJSONArray("files"));
            result.titles = strings(json.optJSONArray("titles"));
            result.descriptions = strings(json.optJSONArray("descriptions"));
            result.trackTypes = strings(json.optJSONArray("trackTypes"));
            JSONArray tracks = json.optJSONArray("items");
            for (int i = 0; tracks != null && i < tracks.length(); i++) {
                JSONObject track = tracks.optJSONObject(i);
                AudioItem item = new AudioItem(track.optString("url"), track.optString("title"),
                        track.optString("description"), PlaybackType.valueOf(track.optString("type")));
                item.album = track.optString("album", null);
                item.artist = track.optString("artist", null);
                item.year = track.optString("year", null);
                result.items.add(item);
            }
            // Set after the items are restored, because setCurrentIndex checks the index against
            // them; a stored index past the tracks becomes -1.
            result.setCurrentIndex(json.optInt("currentIndex", -1));
            return result;
        }

        /** Writes the playlist given to the constructor, stamped with the current time. */
        void write(Context context, String filename) throws IOException {
            try {
                JSONObject out = new JSONObject();
                // The stamp is kept in this loader too, so savedTimeMillis matches the file just
                // written.
                savedTimeMillis = System.currentTimeMillis();
                out.put("savedTimeMillis", savedTimeMillis);
                // Needs a loader built with a playlist. JSONObject.put drops the key for a null
                // value, so null fields are left out and readPlaylist's null defaults bring them
                // back.
                out.put("id", playlist.id);
                out.put("title", playlist.title);
                out.put("key", playlist.key);
                out.put("folder", playlist.folder);
                out.put("creator", playlist.creator);
                out.put("image", playlist.image);
                out.put("annotation", playlist.annotation);
                out.put("info", playlist.info);
                out.put("continuous", playlist.continuous);
                out.put("autoPlay", playlist.autoPlay);
                out.put("shuffleMode", playlist.shuffleMode.name());
                out.put("repeatMode", playlist.repeatMode.name());
                out.put("currentIndex", playlist.currentIndex);
                // A null array is written as an empty JSON array, so it reads back as an empty
                // array rather than null.
                out.put("files", array(playlist.files));
                out.put("titles", array(playlist.titles));
                out.put("descriptions", array(playlist.descriptions));
                out.put("trackTypes", array(playlist.trackTypes));
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("url", item.url).put("title", item.title)
                            .put("description", item.description).put("type", item.playbackType.name())
                            .put("album", item.album).put("artist", item.artist).put("year", item.year));
                }
                out.put("items", tracks);
                // MODE_PRIVATE replaces any earlier file of that name and keeps it readable only
                // by this app.
                try (FileOutputStream stream = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                    stream.write(out.toString().getBytes(StandardCharsets.UTF_8));
                }
                state = LoadState.DONE;
            } catch (JSONException e) {
                state = LoadState.ERROR;
                throw new IOException(e);
            }
        }

        private static JSONArray array(String[] values) {
            JSONArray array = new JSONArray();
            for (int i = 0; values != null && i < values.length; i++) {
                array.put(values[i]);
            }
            return array;
        }

        private static String[] strings(JSONArray array) {
            // A missing array stays null; otherwise each element is read back with optString.
            if (array == null) {
                return null;
            }
            String[] values = new String[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = array.optString(i);
            }
            return values;
        }
    }
}
