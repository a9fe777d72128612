/*
 * Answers fixed facts about the app: the theme index is always 0, and the name is the app_name
 * string whatever index is passed in.
 */
package com.mivorio.dev752692.app851250;

import android.content.Context;

/** Facts about the app. */
public final class AppInfo {
    private AppInfo() {
    }

    /** Index of the app's theme among its themes; the app has one. */
    static int getThemeIndex(Context context) {
        return 0;
    }

    /** The app's name. */
    static String getName(Context context, int themeIndex) {
        return context.getString(R.string.app_name);
    }
}
