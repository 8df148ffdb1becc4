package com.android.aqq.bean;

import android.database.Cursor;

/**
 * A friend group: its sequence on the server and its name. PROJECTION order matches the Cursor
 * constructor.
 */
public class BuddyGroup {
	public static final String PROJECTION[] = { "group_seq", "group_name" };
	private int groupSeq;
	private String groupName;

	public BuddyGroup(int groupSeq, String groupName) {
		this.groupSeq = groupSeq;
		this.groupName = groupName;
	}

	public BuddyGroup(Cursor cursor) {
		this(cursor.getInt(0), cursor.getString(1));
	}

	public int getGroupSeq() { return groupSeq; }
	public String getGroupName() { return groupName; }

	@Override
	public String toString() {
		return groupName;
	}
}
