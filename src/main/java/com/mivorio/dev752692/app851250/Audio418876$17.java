package com.mivorio.dev752692.app851250;

final class Audio418876$17 implements DialogCallback {
    final Audio418876 activity;
    final AudioItem val$item;

    Audio418876$17(Audio418876 activity, AudioItem item) {
        this.activity = activity;
        val$item = item;
    }

    @Override
    public final void onComplete(DialogData data) {
        activity.removeDialog(3);
        Audio418876.clearTrackInfoLoading(activity);
        activity.trackInfoTitle = val$item.title;
        if (data != null) {
            activity.trackInfoArtist = data.artist;
            activity.trackInfoAlbum = data.album;
            activity.trackInfoYear = data.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Always cleared here, whatever data holds.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        Audio418876.bindTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        Audio418876.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
