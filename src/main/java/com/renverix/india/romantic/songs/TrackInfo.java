package com.renverix.india.romantic.songs;

/**
 * What a track-info task found: a live stream's status page (status and listener counts, with the
 * song now playing in title), or a file's tags (title, artist, album, year; null when not found).
 */
public class TrackInfo {
	private static final TrackInfo EMPTY = new TrackInfo();

	/** Non-zero when the stream is online. */
	public int status, currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	public String title, artist, album, year;

	/** The one "nothing found" instance; callers compare with ==. */
	public static TrackInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return title == null ? "" : title;
	}
}
