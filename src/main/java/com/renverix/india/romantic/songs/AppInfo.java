package com.renverix.india.romantic.songs;

import android.content.Context;

public class AppInfo {

	/** The string resource of the app's name, as the manifest labels the app. */
	public static int getNameResId(Context c) {
		return (c.getApplicationInfo().labelRes);
	}

	public static String getName(Context c, int nameResId) {
		return (c.getString(nameResId));
	}
}
