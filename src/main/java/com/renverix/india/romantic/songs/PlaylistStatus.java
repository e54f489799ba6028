package com.renverix.india.romantic.songs;

/** The state of a PlaylistManager's last job. The names are stored in preferences. */
public enum PlaylistStatus {
	UNKNOWN, LOADING, EXPANDING, SAVING, SAVED, FRESH, STALE, NOT_FOUND, ERROR_LOADING, ERROR_SAVING,
	ERROR_EXPANDING, EXPANDED, CANCELLED_LOADING, CANCELLED_EXPANDING
}
