package com.android.aqq.provider;

import android.net.Uri;

/**
 * Content provider over the buddy_group table: the saved friend groups of each user.
 */
public class BuddyGroupProvider extends TableProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.android.aqq.buddygroup");

	public BuddyGroupProvider() {
		super("buddy_group");
	}
}
