/*
 * Turns a millisecond position into clock text.
 */
package com.mivorio.dev752692.app851250;

import java.util.Locale;

/** Formats playback times. */
public final class TimeFormat {
    private TimeFormat() {
    }

    /** m:ss, or h:mm:ss from an hour on; a negative time counts as 0. */
    static String format(int millis) {
        // Truncates to whole seconds: 3723000 gives 3723 s, hours 1, "1:02:03"; 59999 gives
        // "0:59". Locale.US keeps the digits ASCII.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
