/*
 * Shows the home layout and opens a screen for each of three audio buttons; the fourth button
 * calls Market245097 instead of starting an activity.
 */
package com.zalmerex.walispesialramdhan;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The app's start: a button for each audio section and one for the store link.
 */
public class MainActivity extends AndromoActivity implements View.OnClickListener {

    /**
     * As the top screen it has no parent to navigate up to, and so no parent class names.
     */
    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    /**
     * The app name and the Main type label this screen in the analytics the base class reports.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.app_name);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Main";
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Supplies the layout; the buttons that onCreate looks up after super.onCreate must be in it.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.activity_main);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.open_audio308770).setOnClickListener(this);
        findViewById(R.id.open_audio308777).setOnClickListener(this);
        findViewById(R.id.open_audio308789).setOnClickListener(this);
        findViewById(R.id.open_market245097).setOnClickListener(this);
    }

    @Override
    public void onClick(final View v) {
        // Dispatches on view id, since one listener serves all four buttons; any other id does
        // nothing.
        final int id = v.getId();
        if (id == R.id.open_audio308770) {
            startActivity(new Intent(this, Audio308770.class));
        } else if (id == R.id.open_audio308777) {
            startActivity(new Intent(this, Audio308777.class));
        } else if (id == R.id.open_audio308789) {
            startActivity(new Intent(this, Audio308789.class));
        } else if (id == R.id.open_market245097) {
            new Market245097().runIntent(this);
        }
    }
}
