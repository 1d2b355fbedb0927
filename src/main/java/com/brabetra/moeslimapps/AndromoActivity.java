/*
 * Base for the app's screens. onCreate has the subclass lay out its views and turns on the Up
 * arrow when a parent is reachable. It also posts onDelayedAdLoad to the window's decor view, so
 * it runs later on the main thread. onPostCreate then resolves the toolbar colours from the theme
 * and hands them to onToolbarSwatchReady. Subclasses override the protected hooks to change this.
 * ParentChecker tests whether any of an activity's parent class names can be loaded.
 */
package com.brabetra.moeslimapps;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** Base activity: lays out the content, sets up the action bar and its colours, and handles Up. */
public abstract class AndromoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The subclass lays out its views first; the action bar is read only after that.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
        // Posted rather than called directly so the ad hook runs after onCreate returns; the
        // isFinishing check skips it for an activity closed in the meantime.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    // The swatch comes here, after the subclass's onCreate has built its views (music_controls).
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled() && getSupportActionBar() != null) {
            int backgroundColor = ThemeUtils.resolveColor(this, R.attr.colorPrimary);
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With no toolbar_theme attribute (id 0) the activity's own theme gives the title
            // colour; otherwise the colour is read through a context wrapped in that theme.
            Context toolbarContext = toolbarThemeResId != 0 ? ThemeUtils.wrapTheme(this, toolbarThemeResId) : this;
            onToolbarSwatchReady(backgroundColor, ThemeUtils.getTextColor(toolbarContext));
        }
    }

    protected abstract void setContentView();

    /**
     * Falls back to the activity title when there is no action bar.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            setTitle(resId);
        }
    }

    protected void onToolbarSwatchReady(int backgroundColor, int titleTextColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * The inflater and flag are not read; this only forwards the menu to the platform's default
     * handling.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up closes this screen instead of navigating, so the activity below it on the back stack
        // shows again; when no parent is reachable the item goes to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    /**
     * Empty by default, so ParentChecker finds no parent for a subclass that does not override
     * this.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /** Tells whether one of an activity's parent classes can be loaded. */
    public static class ParentChecker {

        /**
         * flavor is not read. Returns true for the first name Class.forName can load; null or
         * empty names are skipped, and a null array or an activity that is not an AndromoActivity
         * gives false.
         */
        public boolean isParentReachable(Activity activity, String flavor) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] names = ((AndromoActivity) activity).getParentClassNamesArray();
            if (names == null) {
                return false;
            }
            for (String name : names) {
                if (name == null || name.length() == 0) {
                    continue;
                }
                try {
                    Class.forName(name);
                    return true;
                } catch (ClassNotFoundException e) {
                    // Try the next name
                }
            }
            return false;
        }
    }
}
