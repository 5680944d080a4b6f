package com.fenraRex;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad service, which is not part of this build: it loads no ad and leaves the
 * screens' ad space empty.
 */
public final class AdManager {

    private AdManager() {
    }

    /** Would load a banner into the layout; loads nothing. */
    public static void loadBanner(Activity activity, LinearLayout layout) {
    }

    /** Would refresh the loaded ads; does nothing. */
    public static void refresh() {
    }
}
