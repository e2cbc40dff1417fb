package com.torbevio.dangduthouseremik;

/**
 * What the playlist manager is doing or last did; stored by the manager and read by the screen.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	EXPANDING,
	SAVING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING,
	SAVED,
	ERROR_SAVING
}
