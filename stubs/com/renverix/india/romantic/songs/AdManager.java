package com.renverix.india.romantic.songs;

/**
 * Stand-in for the ad network behind the screens' content ads, which this build can't have: it
 * loads no ad, so R.id.contentAdLayout stays empty.
 */
public class AdManager {

	/** Would load a content ad into R.id.contentAdLayout. */
	public static void load() {
	}

	/** Would reset the ads when a screen restarts. */
	public static void reset() {
	}
}
