/*
 * Names the stages a playlist goes through while it loads, expands and saves, with an outcome for
 * each stage.
 */
package com.mivorio.dev752692.app851250;

/**
 * Status of a playlist manager, stored by name in its preferences and sent in its broadcasts.
 */
public enum PlaylistStatus {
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
