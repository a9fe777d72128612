/*
 * Adds a track-info flow to a playlist screen from Audio418840: when dialog 3 is prepared for a
 * pending item, fetchTrackInfo gets four callbacks bound to this activity and that item. The tags
 * and no-info callbacks fill the trackInfo fields, bind them and replace dialog 3 with dialog 2.
 * The failure callback only removes dialog 3 and shows a toast. The status callback forwards
 * stream status, or records the url for some error codes.
 */
package com.mivorio.dev752692.app851250;

import android.app.Dialog;
import android.widget.Toast;

/** A playlist screen whose track-info step runs through its own four callbacks below. */
public class Audio418876 extends Audio418840 {
    /** Its track-info step (dialog 3) passes its own objects to fetchTrackInfo. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Read once into a local, so the null check and the callbacks use the same item.
        AudioItem item = pendingItem;
        if (id == 3 && item != null) {
            fetchTrackInfo(item, new StatusCallback(this, item), new TagsCallback(this, item),
                    new NoInfoCallback(this, item), new FailureCallback(this));
        } else {
            // Other dialogs, and dialog 3 with no pending item, keep the parent's preparation.
            super.onPrepareDialog(id, dialog);
        }
    }

    /**
     * Receives the track info fetch result for one AudioItem.
     */
    static final class StatusCallback implements TrackInfoFetcher.ResultCallback {
        final Audio418876 activity;
        final AudioItem item;

        StatusCallback(Audio418876 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onResult(AudioEntry entry) {
            // Uses the item captured when the callback was made, not whatever pendingItem holds by
            // the time the result arrives.
            activity.showTrackInfo(item, entry);
        }

        @Override
        public final void onError(String url, int errorCode) {
            // Only these two error codes keep the stream's url. Other codes leave lastBadUrl
            // unchanged.
            if (errorCode == -3 || errorCode == -1) {
                activity.lastBadUrl = url;
            }
        }
    }

    static final class TagsCallback implements DialogCallback {
        final Audio418876 activity;
        final AudioItem item;

        TagsCallback(Audio418876 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void onComplete(DialogData data) {
            // Dialog 3 is removed before any field changes, and dialog 2 is shown only at the end,
            // once every field and showingTrackInfo are set.
            activity.removeDialog(3);
            Audio418876.clearTrackInfoLoading(activity);
            // The title always comes from the item, never from the tags, so it does not depend on
            // data.
            activity.trackInfoTitle = item.title;
            if (data != null) {
                activity.trackInfoArtist = data.artist;
                activity.trackInfoAlbum = data.album;
                // When data is null, these become empty strings rather than keeping the previous
                // track's artist, album and year.
                activity.trackInfoYear = data.year;
            } else {
                activity.trackInfoArtist = "";
                activity.trackInfoAlbum = "";
                activity.trackInfoYear = "";
            }
            // Always cleared here, whatever data holds.
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            // Runs after every field is assigned, so it sees this track's values;
            // prepareTrackInfoDialog follows it on this path.
            Audio418876.bindTrackInfoFields(activity);
            activity.showingTrackInfo = true;
            Audio418876.prepareTrackInfoDialog(activity);
            activity.showDialog(2);
        }
    }

    static final class NoInfoCallback implements Runnable {
        final Audio418876 activity;
        final AudioItem item;

        NoInfoCallback(Audio418876 activity, AudioItem item) {
            this.activity = activity;
            this.item = item;
        }

        @Override
        public final void run() {
            activity.removeDialog(3);
            Audio418876.clearTrackInfoLoading(activity);
            // Here prepareTrackInfoDialog runs before the fields are replaced, which is the
            // reverse of the order in TagsCallback.
            Audio418876.prepareTrackInfoDialog(activity);
            activity.trackInfoTitle = item.title;
            // With no tags, only the item's title and description are kept; artist, album, year
            // and extra info are emptied.
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
            activity.trackInfoShoutcast = "";
            activity.trackInfoDescription = item.description;
            Audio418876.bindTrackInfoFields(activity);
            activity.showingTrackInfo = true;
            activity.showDialog(2);
        }
    }

    static final class FailureCallback implements Runnable {
        final Audio418876 activity;

        FailureCallback(Audio418876 activity) {
            this.activity = activity;
        }

        @Override
        public final void run() {
            // Leaves the trackInfo fields and showingTrackInfo as they were.
            activity.removeDialog(3);
            // The info dialog is not shown on this path.
            Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
