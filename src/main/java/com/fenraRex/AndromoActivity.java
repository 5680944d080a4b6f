package com.fenraRex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the playlist screens. Its onCreate sets the screen's layout through the
 * {@link #setContentView()} hook, shows the layout's toolbar as the action bar (with an Up button
 * only when one of the screen's parent classes exists), and it calls the toolbar colour and the
 * delayed ad hooks.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Time after onCreate at which onDelayedAdLoad is called, in ms. */
    private static final long AD_LOAD_DELAY_MILLIS = 1000;

    private final Handler handler = new Handler();

    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Decides whether a screen can go Up: true when one of the classes the screen names in
     * {@link AndromoActivity#getParentClassNamesArray()} exists in the app.
     */
    public static class ParentChecker {

        /**
         * @param activity the screen
         * @param style the screen's style name ("material"); every style goes Up the same way
         */
        public boolean isReachable(Activity activity, String style) {
            return activity instanceof AndromoActivity
                    && findParentClass((AndromoActivity) activity) != null;
        }
    }

    /** The first of the activity's parent classes that exists, or null. */
    static Class<?> findParentClass(AndromoActivity activity) {
        String[] names = activity.getParentClassNamesArray();
        if (names != null) {
            for (String name : names) {
                try {
                    return Class.forName(name);
                } catch (ClassNotFoundException e) {
                    // not in this app: try the next one
                }
            }
        }
        return null;
    }

    /** True when the screen shows an Up button. */
    protected abstract boolean isParentReachable();

    /** Class names of the screens that Up goes to, the first existing one is used. */
    public abstract String[] getParentClassNamesArray();

    /** The screen's title for analytics. */
    protected abstract String getActivityTitleForAnalytics();

    /** The screen's type for analytics. */
    protected abstract String getActivityTypeForAnalytics();

    /** True when the layout's toolbar is shown as the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** True for a screen that shows the details of one item. */
    protected abstract boolean isDetailActivity();

    /** True when the screen colours the window itself. */
    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout; called by onCreate before the screen looks up its views. */
    protected abstract void setContentView();

    /**
     * Called once the toolbar's colour is known.
     *
     * @param swatchColor the toolbar's colour, -1 for none
     * @param textColor the toolbar's text colour, -1 to take it from the toolbar theme
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);

    /** Called a moment after onCreate, when the ads of the screen may load. */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
        handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar has the theme's primary colour; its text colour comes from the toolbar theme.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Sets the toolbar's title. */
    public void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    /**
     * Finishes the screen's options menu, which the screen has inflated with the inflater.
     *
     * @param addDefaultItems false at every screen; the app has no items to add to every menu
     * @return true, so the menu shows
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass(this);
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }
}
