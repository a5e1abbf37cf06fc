/*
 * Gives the app's display name, read from the manifest label either as a string resource or as
 * literal text.
 */
package com.zalmerex.walispesialramdhan;

import android.content.Context;

/**
 * The app's display name, for share text that names no track.
 */
final class AppName {
    private AppName() {
    }

    /** The label's string id; 0 when the label is not a resource. */
    static int getResourceId(final Context context) {
        return context.getApplicationInfo().labelRes;
    }

    static String getString(final Context context, final int resId) {
        // When the id is 0, the label is loaded through the PackageManager instead of the
        // resources.
        return resId != 0 ? context.getString(resId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
