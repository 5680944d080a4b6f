package com.fenraRex;

import java.util.Locale;

/**
 * Formats a playback time for the player's time labels.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /** The time in ms as "m:ss" (0 gives "0:00"). */
    public static String format(int ms) {
        int seconds = Math.max(ms, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
