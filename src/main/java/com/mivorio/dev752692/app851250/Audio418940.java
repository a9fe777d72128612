/*
 * Gives a playlist screen a track-info flow in which the title comes from the fetched tags rather
 * than the item, and the url of the shown track is kept in currentUrl. When dialog 3 is prepared
 * for a pending item, fetchTrackInfo gets four callbacks bound to this activity and that item. The
 * tags and no-info paths fill the trackInfo fields and swap dialog 3 for dialog 2. The failure
 * path only shows a toast. The status path forwards stream status, or remembers a url for some
 * error codes.
 */
package com.mivorio.dev752692.app851250;

import android.app.Dialog;
import android.widget.Toast;

/** A playlist screen whose track-info step runs through its own four callbacks below. */
public class Audio418940 extends Audio418840 {
    /**
     * The url of the item whose info was last shown. The tags and no-info paths set it; the
     * failure path leaves it untouched.
     */
    String currentUrl;

    /** Its track-info step (dialog 3) passes its own objects to fetchTrackInfo. */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Read once, so the check and the callbacks all see the same item.
        AudioItem item = pendingItem;
        if (id == 3 && item != null) {
            fetchTrackInfo(item, new StatusCallback(this, item), new TagsCallback(this, item),
                    new NoInfoCallback(this, item), new FailureCallback(this));
        } else {
            // Other dialog ids, and dialog 3 with no pending item, go to the parent.
            super.onPrepareDialog(id, dialog);
        }
    }

    /**
     * Forwards the stream status to the outer activity and keeps the url of a stream that gave
     * none.
     */
    static final class StatusCallback implements TrackInfoFetcher.ResultCallback {
        final Audio418940 outer;
        final AudioItem item;

        StatusCallback(Audio418940 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * Stream status received.
         * @param entry status of the stream
         */
        @Override
        public final void onResult(AudioEntry entry) {
            // Uses the item captured at creation, so a later change of pendingItem does not
            // redirect the result.
            outer.showTrackInfo(item, entry);
        }

        /**
         * The fetch failed.
         *
         * @param url the stream's url
         * @param errorCode error code; the url is kept for -1 and -3
         */
        @Override
        public final void onError(String url, int errorCode) {
            // Example: errorCode -1 or -3 stores url in lastBadUrl; any other code, such as 0,
            // keeps the earlier value.
            switch (errorCode) {
                case -1 :
                // Fall through
                case -3 :
                    outer.lastBadUrl = url;
                    break;
                default :
                    // Nothing to do.
            }
        }
    }

    // Receives the title / artist / album read from the track.
    static final class TagsCallback implements DialogCallback {
        final Audio418940 outer;
        final AudioItem item;

        TagsCallback(Audio418940 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        /**
         * All details retrieved and ready to go.
         * @param details details retrieved (may be <code>null</code>)
         */
        @Override
        public final void onComplete(DialogData details) {
            // Dialog 3 is removed first. Dialog 2 is shown last, after every detail field and
            // showingTrackInfo are set.
            outer.removeDialog(3);
            Audio418940.clearTrackInfoLoading(outer);
            // Save the track details.
            outer.currentUrl = item.url;
            // currentUrl was already updated above, whether or not details arrived. With details
            // present, the title here is the tag title, not the item's title.
            if (details != null) {
                outer.trackInfoTitle = details.title;
                outer.trackInfoArtist = details.artist;
                outer.trackInfoAlbum = details.album;
            } else {
                // Null details clear the title, artist and album to empty strings rather than keep
                // values from the previous track.
                outer.trackInfoTitle = "";
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
            }
            // Extra info is always cleared, whether or not details arrived.
            outer.trackInfoShoutcast = "";
            // The description always comes from the item, whatever details holds.
            outer.trackInfoDescription = item.description;
            // Bound only after every field has been assigned, so it sees this track's values.
            Audio418940.bindTrackInfoFields(outer);
            outer.showingTrackInfo = true;
            Audio418940.prepareTrackInfoDialog(outer);
            outer.showDialog(2);
        }
    }

    // When we don't need to find the title / artist.
    static final class NoInfoCallback implements Runnable {
        /**
         * Sets the track details from the item alone, with title, artist and album left empty.
         */
        final Audio418940 outer;
        final AudioItem item;

        NoInfoCallback(Audio418940 outer, AudioItem item) {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run() {
            outer.removeDialog(3);
            Audio418940.clearTrackInfoLoading(outer);
            // Unlike the tags path, prepareTrackInfoDialog runs here before the details are replaced.
            Audio418940.prepareTrackInfoDialog(outer);
            // Save the track details.
            outer.currentUrl = item.url;
            // On this path even the title is emptied; only the description comes from the item.
            outer.trackInfoTitle = "";
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Audio418940.bindTrackInfoFields(outer);
            outer.showingTrackInfo = true;
            // Shown last, after showingTrackInfo is set, as on the tags path.
            outer.showDialog(2);
        }
    }

    // When we can't find the stream title / artist.
    static final class FailureCallback implements Runnable {
        /**
         * Holds only the activity, since the failure path never uses the item.
         */
        final Audio418940 outer;


        FailureCallback(Audio418940 outer) {
            this.outer = outer;
        }

        @Override
        public final void run() {
            // Dialog 3 is removed and a long toast shown. The current track details are left unchanged.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
