package com.mivorio.dev752692.app851250;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: the app has no ad network here.
 */
public final class AdManager {
    private AdManager() {
    }

    static void loadAd(Activity activity, LinearLayout container) {
    }

    static void refresh() {
    }
}
