/*
 * Every screen of the app extends this base. onCreate calls the subclass's setContentView first
 * and then, if isParentReachable says yes, turns on the Up arrow. onPostCreate runs after the
 * subclass's own onCreate and hands the theme's primary colour to onToolbarSwatchReady.
 * onOptionsItemSelected sends Up to the first parent name. The other abstract hooks are only
 * declared here. ParentChecker lets a subclass answer isParentReachable once and reuse the answer.
 */
package com.zalmerex.walispesialramdhan;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's screen base: the subclass's content view, the action bar title and Up to the parent
 * screen, and the toolbar colours once the subclass has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * This check gates both the Up arrow in onCreate and the Up handling in onOptionsItemSelected,
     * so the two always agree for a given answer.
     */
    protected abstract boolean isParentReachable();

    /**
     * Up opens only entry 0. If isParentReachable is true while this array is empty, the indexing
     * in onOptionsItemSelected throws.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /** Sets the screen's layout; runs inside onCreate, before the subclass looks up its views. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set right after super.onCreate and before the action bar is read.
        // getSupportActionBar returns null for a theme without an action bar, and then no Up arrow
        // is shown.
        setContentView();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * After the subclass's onCreate, so its controls exist when they are painted.
     */
    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The theme's primary colour is offered as the swatch, with -1 as the applied colour.
        onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * swatchColor -1 means no swatch; appliedToolbarColor -1 means the toolbar theme's colours.
     */
    protected void onToolbarSwatchReady(final int swatchColor, final int appliedToolbarColor) {
    }

    /**
     * With no action bar, the title goes to the window title instead.
     */
    protected void setToolbarTitle(final int stringResId) {
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringResId);
        } else {
            setTitle(stringResId);
        }
    }

    /** Called where ads may load late; ads are not loaded by the base. */
    public void onDelayedAdLoad() {
    }

    /**
     * This is an overload with an extra inflater and flag, not the framework's
     * onCreateOptionsMenu(Menu). The base adds no items and reports true.
     */
    public boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean flag) {
        return true;
    }

    /** Up opens the first parent screen and closes this one. */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // The class name is resolved in this app's package. finish() closes this screen so it
            // does not stay above the parent on the back stack.
            startActivity(new Intent().setClassName(this, getParentClassNamesArray()[0]));
            finish();
            return true;
        }
        // Every other item, and Up when no parent is reachable, goes to the framework.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Tells whether a screen's parent is an activity of this app. Screens of one kind share an
     * instance, and their parents do not change while the app runs, so the answer is kept.
     */
    public static class ParentChecker {
        /**
         * This is null until the first check and holds the kept answer after that, so later calls
         * skip the PackageManager lookups.
         */
        private Boolean reachable;

        /** The style names the look of the Up arrow; every style reaches the same parent. */
        public boolean isReachable(final AndromoActivity activity, final String style) {
            // Names are tried in array order and the first one that resolves ends the search. An
            // empty array leaves the answer false.
            if (reachable == null) {
                reachable = false;
                for (String name : activity.getParentClassNamesArray()) {
                    try {
                        // getActivityInfo throws NameNotFoundException when the name is not an
                        // activity of this package.
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                        reachable = true;
                        break;
                    } catch (PackageManager.NameNotFoundException e) {
                        // Not an activity of this app: try the next name.
                    }
                }
            }
            return reachable;
        }
    }
}
