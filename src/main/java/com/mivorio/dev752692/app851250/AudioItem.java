/*
 * Holds one track's url, texts and playback type, and travels between components as a Parcelable.
 * It also classifies its url: http and https addresses are remote, and urls without a scheme are
 * assets. Two tracks count as the same when their urls match. The constructor does not set album,
 * artist or year, so they stay null until assigned.
 */
package com.mivorio.dev752692.app851250;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The url is an asset path under the playlist's folder, or the address
 * of a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * Shared by every caller of empty(); any change to it would show for all of them.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", PlaybackType.FILE);

    String title;
    String description;
    String url;
    String album;
    String artist;
    String year;
    PlaybackType playbackType;

    AudioItem(String url, String title, String description, PlaybackType playbackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.playbackType = playbackType;
    }

    /** The shared item that stands for "no item". */
    static AudioItem empty() {
        return EMPTY;
    }

    /** Null-safe form of isSameAs. */
    static boolean sameTrack(AudioItem a, AudioItem b) {
        // A null first item is never the same as anything, not even another null.
        return a != null && a.isSameAs(b);
    }

    /** Two items are the same track when they have the same url. */
    boolean isSameAs(AudioItem other) {
        // Example: two items with url "a.mp3" and different titles are the same track; a null url
        // matches nothing, including itself.
        return other != null && url != null && url.equals(other.url);
    }

    boolean isRemote() {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    boolean isAsset() {
        return url != null && url.length() > 0 && !url.contains("://");
    }

    /** An asset's path: under the folder, or at the top of the assets when the folder is empty. */
    String assetPath(String folder) {
        // Example: url "a.mp3" with folder "jazz" gives "jazz/a.mp3"; with "" or null as the
        // folder it stays "a.mp3".
        return folder == null || folder.isEmpty() ? url : folder + "/" + url;
    }

    /** Remote files can be downloaded into the cache; assets and streams cannot. */
    boolean isCacheable() {
        // For a remote url, playbackType must not be null, because isStream() is called on it.
        return isRemote() && !playbackType.isStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        // Written by name and read back with valueOf, so playbackType must not be null when
        // writing.
        out.writeString(playbackType.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Reads in the order writeToParcel wrote: url, title, description, type, then album,
            // artist, year. Java evaluates the arguments left to right, which keeps the first
            // three in order, and the two methods must change together.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    PlaybackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
