package com.renverix.india.romantic.songs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the audio screens: the subclass supplies the layout, the title, the gate and the ads; the
 * options menu gets the way to the other screens of getActivityClasses and to About.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	private static final int MENU_GROUP_SCREENS = 0x41;
	private static final int MENU_ABOUT = 0x40;

	/**
	 * A licence gate: it opens only for the gate "none", so any other gate keeps the screen closed.
	 */
	public static class PermissionChecker {
		public PermissionChecker() {
		}

		public boolean check(Context c, String gate) {
			return "none".equals(gate);
		}
	}

	public abstract String[] getActivityClasses();

	protected abstract String getActivityType();

	protected abstract String getActivityTitle();

	protected abstract boolean checkGate();

	protected abstract void setContentLayout();

	/** -1 for either color keeps the current value or takes the theme's. */
	protected abstract void setControlColors(int backgroundColor, int controlsColor);

	/** The base shows no banner of its own; subclasses add their content ad. */
	public void setupAds() {
	}

	protected void setActivityTitle(int titleRes) {
		setTitle(titleRes);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout is set before the subclass goes on, since it looks its views up right after.
		setContentLayout();
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		setupAds();
		// A closed gate ends the screen; the subclass's onCreate still runs on the set layout.
		if (!checkGate()) {
			finish();
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Only now has the subclass inflated the music controls.
		setControlColors(-1, -1);
	}

	/** Adds an item for each other screen of getActivityClasses, titled with its label, and About. */
	protected boolean onCreateCommonOptionsMenu(MenuInflater inflater, Menu menu) {
		String[] classes = getActivityClasses();
		PackageManager packageManager = getPackageManager();
		for (int i = 0; i < classes.length; i++) {
			if (classes[i].equals(getClass().getName())) {
				continue;
			}
			try {
				CharSequence label = packageManager.getActivityInfo(new ComponentName(this, classes[i]), 0)
						.loadLabel(packageManager);
				menu.add(MENU_GROUP_SCREENS, i, Menu.NONE, label);
			} catch (PackageManager.NameNotFoundException e) {
				// A class the manifest doesn't declare can't be opened, so it gets no item.
			}
		}
		menu.add(Menu.NONE, MENU_ABOUT, Menu.NONE, R.string.menu_about);
		return (true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getGroupId() == MENU_GROUP_SCREENS) {
			startActivity(new Intent().setClassName(this, getActivityClasses()[item.getItemId()]));
			return (true);
		}
		if (item.getItemId() == MENU_ABOUT) {
			startActivity(new Intent(this, AndromoAboutActivity.class));
			return (true);
		}
		return (super.onOptionsItemSelected(item));
	}
}
