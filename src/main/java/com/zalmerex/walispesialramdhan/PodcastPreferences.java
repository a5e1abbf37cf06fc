/*
 * getPlayerType ignores its context and returns PlayerType.STREAM on every call, so no stored
 * setting is read.
 */
package com.zalmerex.walispesialramdhan;

import android.content.Context;

/**
 * Player preferences. The app offers no player setting, so every screen streams.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(final Context context) {
        return PlayerType.STREAM;
    }
}
