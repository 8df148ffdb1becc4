/*
 * Shows the login preferences and keeps each listed entry's summary equal to its stored value, or
 * to the string resource named summary_ plus the key when the value is empty.
 */
package com.android.aqq;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import com.android.aqq.util.Utils;

public class LoginPref extends PreferenceActivity {
	/**
	 * Each key is looked up with findPreference, so each must exist in login_preferences.
	 */
	private static final String[] prefs = { "login_preference",
			"server_preference", "customer_server_preference",
			"tcp_server_preference", "tcp_customer_server_preference" };

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.login_preferences);
		for (int i = 0; i < prefs.length; i++) {
			Preference pref = findPreference(prefs[i]);
			// Returning true lets the new value be stored; the summary is updated before that
			// happens.
			pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				public boolean onPreferenceChange(Preference preference,
						Object newValue) {
					String key = preference.getKey();
					if ("".equals(newValue)) {
						preference.setSummary(Utils
								.getResourceStringId("summary_" + key));
					} else {
						preference.setSummary(newValue.toString());
					}
					return true;
				}
			});
		}
	}

	protected void onStart() {
		super.onStart();
		// Sets the summaries from the stored values each time the screen starts, because the
		// listeners react only to changes.
		for (int i = 0; i < prefs.length; i++) {
			Preference pref = findPreference(prefs[i]);
			String value = pref.getSharedPreferences().getString(prefs[i], "");
			if ("".equals(value)) {
				pref.setSummary(Utils.getResourceStringId("summary_" + prefs[i]));
			} else {
				pref.setSummary(value);
			}
		}
	}

	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}
