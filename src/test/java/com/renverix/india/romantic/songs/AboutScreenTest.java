/*
 * Robolectric tests of the about screen. They check the title and texts it fills from resources
 * and the version, the status bar colour, whether the analytics notice shows, and that the
 * toolbar's up button finishes the activity. Each test builds a new activity through start(), so
 * each screen reads the settings as they were when it was created.
 */
package com.renverix.india.romantic.songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.util.ArrayList;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutScreenTest {

	private static AndromoAboutActivity start() {
		return Robolectric.setupActivity(AndromoAboutActivity.class);
	}

	private static String text(AndromoAboutActivity about, int id) {
		return ((TextView) about.findViewById(id)).getText().toString();
	}

	@Test
	public void showsVersionDeveloperBuildAndCopyright() {
		AndromoAboutActivity about = start();
		assertEquals("About India Romantic Songs", about.getActionBar().getTitle());
		assertEquals("Version 1.0", text(about, R.id.app_version));
		assertEquals("Developed by Sample Studio", text(about, R.id.app_developer));
		assertEquals("Build 5.1.2/476", text(about, R.id.build_version));
		assertEquals("Copyright © 2019", text(about, R.id.copyright));
		assertEquals(about.getColor(R.color.primary_dark), about.getWindow().getStatusBarColor());
	}

	@Test
	public void showsAnalyticsNoticeWhileAnalyticsIsOn() {
		// Each analytics setting is made before start(). The notice is checked on a screen created
		// after the change: false is expected to show it and true to hide it.
		AndromoApplication.setupAnalytics(false);
		assertEquals(View.VISIBLE, start().findViewById(R.id.analytics_notice).getVisibility());
		AndromoApplication.setupAnalytics(true);
		assertEquals(View.GONE, start().findViewById(R.id.analytics_notice).getVisibility());
	}

	@Test
	public void upFinishes() {
		AndromoAboutActivity about = start();
		Toolbar toolbar = about.findViewById(R.id.toolbar);
		ArrayList<View> up = new ArrayList<>();
		// The up button has no id here, so it is found by the toolbar's navigation content
		// description and the first match is clicked.
		toolbar.findViewsWithText(up, toolbar.getNavigationContentDescription(), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		up.get(0).performClick();
		assertTrue(about.isFinishing());
	}
}
