/*
 * Preference fragment whose final onCreatePreferences is empty, so it shows no preferences.
 */
package com.renverix.india.romantic.songs;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

	@Override
	public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	}
}
