/*
 * Names each stage of loading, expanding and saving a playlist, with a success, error and cancel
 * outcome for each stage.
 */
package com.ralnonix.yanbuajildakhir;

/**
 * The playlist manager's status. Its name() is stored in preferences and read back with valueOf,
 * so a constant must not be renamed.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
