package com.dalvitix.dev36.nigerianmusicandartistes;

/**
 * Where a playlist manager's load, expand or save stands. The names travel as strings (the STATUS
 * preference and broadcast extra), so they must stay as they are.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
