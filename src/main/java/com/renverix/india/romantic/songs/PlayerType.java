/*
 * Declares STREAM as the only player kind, which PodcastPreferences.getPlayerType always returns.
 */
package com.renverix.india.romantic.songs;

public enum PlayerType {
	STREAM
}
