package com.zalmerex.walispesialramdhan;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it loads no ads and hides the ad
 * container, so the screen shows no empty space.
 */
final class AdManager {
    private AdManager() {
    }

    static void loadAd(final Activity activity, final LinearLayout adContainer) {
        if (adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    static void refresh() {
    }
}
