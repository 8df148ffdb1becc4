package com.android.aqq.provider;

import android.net.Uri;

/**
 * Content provider over the buddy table: the saved buddies of each user.
 */
public class BuddyProvider extends TableProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.android.aqq.buddy");

	public BuddyProvider() {
		super("buddy");
	}
}
