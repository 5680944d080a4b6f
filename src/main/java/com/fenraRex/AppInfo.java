package com.fenraRex;

import android.content.Context;

/**
 * The app's name, as shared text uses it.
 */
public final class AppInfo {

    private AppInfo() {
    }

    /** The string resource of the app's name. */
    public static int getNameResId(Context context) {
        return R.string.app_name;
    }

    /** The app's name from its string resource. */
    public static String getName(Context context, int resId) {
        return context.getString(resId);
    }
}
