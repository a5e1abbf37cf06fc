/*
 * Three groups of states, one per operation: an in-progress state, then its outcomes. UNKNOWN
 * comes before any operation has reported.
 */
package com.zalmerex.walispesialramdhan;

/**
 * The status of a playlist manager's last LOAD, EXPAND or SAVE. Stored and sent by name(), so the
 * constants keep these names.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
