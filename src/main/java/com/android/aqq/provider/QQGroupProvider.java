package com.android.aqq.provider;

import android.net.Uri;

/**
 * Content provider over the qqgroup table: the saved QQ groups of each user.
 */
public class QQGroupProvider extends TableProvider {
	public static final Uri CONTENT_URI = Uri.parse("content://com.android.aqq.qqgroup");

	public QQGroupProvider() {
		super("qqgroup");
	}
}
