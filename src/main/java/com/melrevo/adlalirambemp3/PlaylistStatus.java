/*
 * Every state the playlist operations can report, stored by constant name, so renaming a constant
 * makes values saved under the old name unreadable.
 */
package com.melrevo.adlalirambemp3;

/*
    Status of the PlaylistManager operations, persisted by name in SharedPreferences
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
