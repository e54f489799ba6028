/*
 * Turns milliseconds into m:ss text, dropping leftover milliseconds; 59999 ms becomes 59 seconds,
 * which gives "0:59".
 */
package com.renverix.india.romantic.songs;

import java.util.Locale;

public class TimeFormatter {

	/** Milliseconds as "m:ss"; 0 gives "0:00". */
	public static String format(int ms) {
		int seconds = ms / 1000;
		return (String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
	}
}
