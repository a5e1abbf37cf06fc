/*
 * Gives fixed answers for the store type, extracts an id parameter from a sublink, and opens a
 * link with one fallback before giving up with a toast.
 */
package com.zalmerex.walispesialramdhan;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Store links for Market245097. This build is for Google Play, so the Amazon and alternate market
 * branches are never taken.
 */
final class PlayStoreLinks {
    private PlayStoreLinks() {
    }

    static boolean isAmazonStore() {
        return false;
    }

    static boolean isAlternateMarket() {
        return false;
    }

    /**
     * The id parameter of a sublink such as "details?id=com.example", or "" when it has none.
     */
    static String getAmazonAppId(final String sublink) {
        // Takes the first id= and reads up to the next & or to the end:
        // details?id=com.example&hl=en gives com.example.
        final int start = sublink.indexOf("id=");
        if (start < 0) {
            return "";
        }
        final int end = sublink.indexOf('&', start);
        return end < 0 ? sublink.substring(start + 3) : sublink.substring(start + 3, end);
    }

    /**
     * No alternate market is configured for this build.
     */
    static String getAlternateMarketId(final Context context, final String sublink) {
        return "";
    }

    /**
     * Views uri; when no app takes it, views fallbackUrl; when neither opens, shows a toast.
     */
    static void openLink(final Context context, final String uri, final String fallbackUrl) {
        // uri is tried first. Only an ActivityNotFoundException moves on to the fallback, so other
        // exceptions propagate.
        for (String link : new String[]{uri, fallbackUrl}) {
            try {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                // The context may be the application, which starts no activity without a task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            } catch (ActivityNotFoundException e) {
                // Try the next link.
            }
        }
        // Reached only when no activity was found for either link.
        Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
    }
}
