package android.support.multidex;

import android.content.Context;

/**
 * Stand-in for the support library's MultiDex. From API 21 the runtime loads every dex file of
 * the app itself, so install has nothing left to do.
 */
public final class MultiDex {

	private MultiDex() {
	}

	public static void install(Context context) {
	}
}
