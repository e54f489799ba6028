package com.renverix.india.romantic.songs;

/**
 * App-wide start-up work that needs AndromoApplication's context, run at the end of its onCreate.
 */
public class AppInitializer {

	public static void initialize() {
		// Analytics is on unless the user opts out (setupAnalytics(true))
		AndromoApplication.setupAnalytics(false);
	}
}
