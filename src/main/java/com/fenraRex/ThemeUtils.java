package com.fenraRex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Theme look-ups for the screens' controls: a theme attribute's resource or colour, and the
 * colours of the controls in the toolbar theme.
 */
public final class ThemeUtils {

    private ThemeUtils() {
    }

    /** The resource id the theme gives the attribute, 0 when none. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        if (context.getTheme().resolveAttribute(attr, value, true)) {
            return value.resourceId;
        }
        return 0;
    }

    /** The context with the theme laid over its own. */
    public static Context getThemedContext(Context context, int themeRes) {
        return new ContextThemeWrapper(context, themeRes);
    }

    /** The colour the theme gives the attribute (black when none). */
    public static int getAttrColor(Context context, int attr) {
        TypedArray array = context.obtainStyledAttributes(new int[]{attr});
        try {
            return array.getColor(0, Color.BLACK);
        } finally {
            array.recycle();
        }
    }

    /** The primary text colour of the themed context: the title, times and transport icons. */
    public static int getPrimaryColor(Context themed) {
        return getAttrColor(themed, android.R.attr.textColorPrimary);
    }

    /**
     * The colour of the shuffle and repeat indicators when off: the primary colour with the
     * themed context's disabled alpha.
     */
    public static int getSecondaryColor(Context themed, int primary) {
        TypedArray array = themed.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
        float alpha;
        try {
            alpha = array.getFloat(0, 0.5f);
        } finally {
            array.recycle();
        }
        return Color.argb(Math.round(Color.alpha(primary) * alpha), Color.red(primary),
                Color.green(primary), Color.blue(primary));
    }
}
