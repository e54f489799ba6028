package com.renverix.india.romantic.songs;

/**
 * Receives the tags of a file: TrackInfo title, artist, album and year, or null when there are
 * none.
 */
public interface InfoListener {
	void onInfoLoaded(TrackInfo info);
}
