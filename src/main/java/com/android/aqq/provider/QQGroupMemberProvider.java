package com.android.aqq.provider;

import android.net.Uri;

/**
 * Content provider over the qqgroup_member table: the saved QQ group members of each user.
 */
public class QQGroupMemberProvider extends TableProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.android.aqq.qqgroupmember");

	public QQGroupMemberProvider() {
		super("qqgroup_member");
	}
}
