package com.android.aqq;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;

import com.android.aqq.util.Utils;

/**
 * The preferences that the code reads: faces theme, status notification, signature auto-update
 * and its interval, and mute login.
 */
public class MainPref extends PreferenceActivity {
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// The face themes are the folders that hold face pictures.
		ListPreference faces = (ListPreference) findPreference("faces_preference");
		String[] themes = Utils.getFaceDirectories();
		faces.setEntries(themes);
		faces.setEntryValues(themes);
	}
}
