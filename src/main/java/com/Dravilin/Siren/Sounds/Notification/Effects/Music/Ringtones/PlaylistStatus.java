package com.Dravilin.Siren.Sounds.Notification.Effects.Music.Ringtones;

/**
 * What Audio530061_PlaylistManager last did with a playlist (kept in its shared preferences).
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    SAVING,
    SAVED,
    ERROR_SAVING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING
}
