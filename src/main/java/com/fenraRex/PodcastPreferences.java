package com.fenraRex;

import android.content.Context;

/**
 * The player settings of the app.
 */
public final class PodcastPreferences {

    private PodcastPreferences() {
    }

    /** The player the screens use; the app offers no other, so it is always STREAM. */
    public static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
