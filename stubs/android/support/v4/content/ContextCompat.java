package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the support library's ContextCompat: the calls the app makes, handed on to
 * android.content.Context.
 */
public class ContextCompat {

	public static int checkSelfPermission(Context context, String permission) {
		return context.checkSelfPermission(permission);
	}

	public static void startForegroundService(Context context, Intent intent) {
		context.startForegroundService(intent);
	}
}
