/*
 * The settings screen. It stores every setting that PrefData and CategoryFullScreen read in the
 * default shared preferences, under the keys they read.
 */
package com.meldavik.routinetimer;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public class Preferences extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
}
