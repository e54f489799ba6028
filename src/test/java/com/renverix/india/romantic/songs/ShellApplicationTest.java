/*
 * Checks that the application Robolectric builds is an AndromoApplication whose onCreate has
 * stored its context and started analytics.
 */
package com.renverix.india.romantic.songs;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ShellApplicationTest {

	// Stopping analytics, and the notice that follows it, is AboutScreenTest's
	@Test
	public void onCreateKeepsContextAndStartsAnalytics() {
		Application app = RuntimeEnvironment.getApplication();
		assertTrue(app instanceof AndromoApplication);
		// getContext must return the very same application context object, not an equal one.
		assertSame(app.getApplicationContext(), AndromoApplication.getContext());
		// onCreate's initializer starts analytics
		assertTrue(AnalyticsHelper.isEnabled());
	}
}
