package com.mivorio.dev752692.app851250;

final class Audio418876$18 implements Runnable {
    final Audio418876 activity;
    final AudioItem val$item;

    Audio418876$18(Audio418876 activity, AudioItem item) {
        this.activity = activity;
        val$item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio418876.clearTrackInfoLoading(activity);
        Audio418876.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = val$item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = val$item.description;
        Audio418876.bindTrackInfoFields(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
