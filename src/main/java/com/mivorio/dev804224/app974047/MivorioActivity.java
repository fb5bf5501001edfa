package com.mivorio.dev804224.app974047;

import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: lays out the screen through its setContentView hook, sets up its
 * toolbar, reports its colours once known and loads its ad once after the start.
 */
public abstract class MivorioActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;
    private final Handler handler = new Handler();
    private boolean adLoadPosted;

    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    /**
     * Sets the screen's layout, which holds the toolbar with id toolbar.
     */
    protected abstract void setContentView();

    /**
     * Called once the toolbar's background and text colours are known.
     */
    protected void onToolbarSwatchReady(int bgColor, int textColor) {
    }

    /**
     * Called once, a moment after the screen has started, to load its ad.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be in place before the toolbar is looked up below.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                // Only a detail screen with a parent to go back to shows the up arrow.
                if (actionBar != null) {
                    actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() && isParentReachable());
                }
            }
        }
        if (getHandleCustomWindowColor()) {
            // Window.setStatusBarColor exists only from API 21.
            getWindow().setStatusBarColor(ThemeUtils.getColor(this, R.attr.colorPrimaryDark));
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // With no toolbar_theme the text colour is -1, which as an ARGB int is 0xFFFFFFFF, opaque
        // white.
        int textColor = themeResId != 0 ? ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId)) : -1;
        // onPostCreate runs after onCreate and any state restore, so the toolbar set up in
        // onCreate is already there.
        onToolbarSwatchReady(ThemeUtils.getColor(this, R.attr.colorPrimary), textColor);
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.logScreenView(getActivityTypeForAnalytics(), getActivityTitleForAnalytics());
        // onStart runs each time the screen comes back to the front; the flag keeps this to one ad
        // load per instance.
        if (!adLoadPosted) {
            adLoadPosted = true;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delay may end after the screen was closed; a finishing screen loads no
                    // ad.
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            }, AD_LOAD_DELAY_MILLIS);
        }
    }

    @Override
    protected void onDestroy() {
        // Drops the pending ad load, so it never runs on a destroyed screen.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            // Without a support action bar the window's own title is set.
            setTitle(resId);
        }
    }

    /**
     * Finishes the options menu after a screen has inflated its own items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showAll) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes this screen instead of starting the parent, so the user returns to whatever
        // screen opened it.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Finds whether a screen has a parent screen it can go up to.
     */
    static class ParentHelper {
        /**
         * A parent is reachable when one of the screen's parent class names, other than its own,
         * is an activity of this app.
         */
        boolean isReachable(MivorioActivity activity, String style) {
            PackageManager packageManager = activity.getPackageManager();
            for (String className : activity.getParentClassNamesArray()) {
                // A screen that lists its own class as a parent does not count as having one.
                if (className.equals(activity.getClass().getName())) {
                    continue;
                }
                try {
                    // getActivityInfo throws NameNotFoundException when no activity of that class
                    // is declared in this package.
                    packageManager.getActivityInfo(new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not one of ours
                }
            }
            return false;
        }
    }
}
