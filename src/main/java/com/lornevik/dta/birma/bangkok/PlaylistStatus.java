package com.lornevik.dta.birma.bangkok;

/**
 * Where a playlist manager is with its playlist; kept in preferences so screens can read it.
 */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	/**
	 * Loading, expanding and saving each have their own error and cancelled values, so a screen
	 * can tell which step stopped.
	 */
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
