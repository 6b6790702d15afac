package com.fenretro.sholawatupinipinoffline;

/**
 * What a playlist manager is doing or last did; the managers keep it in their shared preferences
 * and send it with their broadcasts.
 */
public enum PlaylistStatus {
	/**
	 * Loading, expanding and saving each have a start, success and error value.
	 */
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	/**
	 * Only loading and expanding have a cancelled value.
	 */
	CANCELLED_LOADING,
	CANCELLED_EXPANDING
}
