package com.android.aqq;

import android.app.SearchManager;
import android.content.ComponentName;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSearchManager;

/**
 * The system's search UI, as far as the host plays it: it keeps the APP_DATA that the app hands
 * to startSearch, for the search intent that AndroidHost delivers.
 */
@Implements(SearchManager.class)
public class HostSearchManager extends ShadowSearchManager {
	static Bundle appData;

	@Implementation
	protected void startSearch(String initialQuery, boolean selectInitialQuery,
			ComponentName launchActivity, Bundle appSearchData, boolean globalSearch) {
		appData = appSearchData;
	}
}
