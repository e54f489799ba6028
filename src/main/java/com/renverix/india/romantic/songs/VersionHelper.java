/*
 * Reads this app's version name from the package manager, and falls back to an empty string.
 */
package com.renverix.india.romantic.songs;

import android.content.Context;
import android.content.pm.PackageManager;

public class VersionHelper {

	/** The manifest's versionName, or "" when there is none. */
	public static String getVersionName(Context context) {
		try {
			String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			// A manifest without a versionName gives null here, so null is mapped to "".
			return name == null ? "" : name;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
