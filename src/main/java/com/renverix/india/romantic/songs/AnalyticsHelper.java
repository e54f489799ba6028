package com.renverix.india.romantic.songs;

import android.content.Context;

/**
 * Stand-in for the analytics service, which can't be had here: it keeps whether analytics is on
 * and sends nothing.
 */
public class AnalyticsHelper {
	private static volatile boolean enabled;

	public static void start(Context context) {
		enabled = true;
	}

	public static void stop() {
		enabled = false;
	}

	public static boolean isEnabled() {
		return enabled;
	}
}
