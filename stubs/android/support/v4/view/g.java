package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for the support library's MenuItemCompat under the name the app's build calls it by
 * (android.support.v4.view.g). b shows the item's action view (the refresh progress) and a hides
 * it again, handed on to android.view.MenuItem. The item needs an action layout and
 * showAsAction collapseActionView.
 */
public final class g {

	private g() {
	}

	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}

	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}
}
