package com.mivorio.dev804224.app974047;

/**
 * The last state a PlaylistManager stored for its playlist, kept by name in its preferences.
 */
public enum PlaylistStatus {
    /**
     * Stored by name(), so renaming a constant loses any value stored under the old name.
     */
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
