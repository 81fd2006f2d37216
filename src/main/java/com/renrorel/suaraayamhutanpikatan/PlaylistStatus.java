/*
 * Lists the states of the playlist work in three groups, loading, expanding and saving, each
 * opening with its running state.
 */
package com.renrorel.suaraayamhutanpikatan;

/**
 * Last state of Audio273992_PlaylistManager's work, stored by name in its SharedPreferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
