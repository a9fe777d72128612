package com.mivorio.dev752692.app851250;

/**
 * Receives the track info fetch result for one AudioItem.
 */
final class Audio418876$16 implements TrackInfoFetcher.ResultCallback {
    final Audio418876 activity;
    final AudioItem val$item;

    Audio418876$16(Audio418876 activity, AudioItem item) {
        this.activity = activity;
        val$item = item;
    }

    @Override
    public final void onResult(AudioEntry entry) {
        activity.showTrackInfo(val$item, entry);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only these two error codes keep the returned HTML. Other codes leave lastBadHtml
        // unchanged.
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = html;
        }
    }
}
