package com.renverix.india.romantic.songs;

import android.content.Context;

public class PodcastPreferences {

	/** The app has no setting for it: every screen streams. */
	public static PlayerType getPlayerType(Context c) {
		return (PlayerType.STREAM);
	}
}
