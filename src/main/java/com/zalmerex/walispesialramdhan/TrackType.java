/*
 * Maps a track-types entry to a constant; only STREAM counts as live.
 */
package com.zalmerex.walispesialramdhan;

import java.util.Locale;

/**
 * The kind of a track, from its entry in a section's track_types array (the lower-case name).
 */
public enum TrackType {
    /** A file in the assets, under the playlist's assets folder. */
    ASSET,
    /** A remote audio file. */
    URL,
    /** A live stream. */
    STREAM,
    /** An M3U file, asset path or URL, that expansion replaces by its entries. */
    PLAYLIST;

    public boolean isLive() {
        return this == STREAM;
    }

    static TrackType fromEntry(final String entry) {
        // " stream " becomes STREAM. Locale.US avoids locale-specific case mapping of letters such
        // as i. An unknown name makes valueOf throw IllegalArgumentException, and a null entry
        // throws NullPointerException.
        return valueOf(entry.trim().toUpperCase(Locale.US));
    }
}
