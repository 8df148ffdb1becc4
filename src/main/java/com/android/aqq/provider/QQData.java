/*
 * Stores and reads one account's buddy groups, buddies, chat groups with their members, and chat
 * messages through content providers. Every read, write and delete filters on the account string
 * except the two single-message deletes, which match by _id alone. The read methods rebuild the
 * cached fields on each call, and getBuddyGroupMap and getBuddyMap return whatever the last
 * getBuddys call built, or null before any call. Writes are synchronized on the instance and reads
 * are not; the bulk save methods with clear set delete the account's rows first, so a full refresh
 * is delete-then-insert. Message reads page newest-first in blocks of PAGE_SIZE.
 */
package com.android.aqq.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.android.aqq.bean.BuddyGroup;
import com.android.aqq.bean.QQBuddy;
import com.android.aqq.bean.QQGroup;
import com.android.aqq.bean.QQGroupMember;
import com.android.aqq.bean.QQMessage;
import com.android.aqq.bean.SortList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QQData {

	/**
	 * Rows per message page, used both for the LIMIT clause in the message reads and for the page
	 * number worked out in getMessagePage and getGroupMessagePage.
	 */
	public static final int PAGE_SIZE = 20;

	private ContentResolver mContent;

	/**
	 * The account id kept as a decimal string because selection arguments and the "user" column
	 * values are passed as strings.
	 */
	private String mUser;

	private List<BuddyGroup> mBuddyGroups = null;

	/**
	 * One SortList per run of equal group_seq values, built by getBuddys.
	 */
	private List<SortList<QQBuddy>> mBuddyList = null;

	/**
	 * Maps a buddy's qq to its group_seq; filled only by getBuddys.
	 */
	private Map<Integer, Integer> mBuddyGroupMap = null;

	/**
	 * Maps a buddy's qq to its QQBuddy; filled only by getBuddys.
	 */
	private Map<Integer, QQBuddy> mBuddyMap = null;

	private List<QQGroup> mQQGroups = null;

	public QQData(Context context, int user) {
		mContent = context.getContentResolver();
		mUser = user + "";
	}

	/**
	 * The cached lists and maps are not cleared here, so they keep the previous account's data
	 * until the matching getter runs again.
	 */
	public void setUser(int user) {
		mUser = user + "";
	}

	public List<BuddyGroup> getBuddyGroups() {
		Cursor cursor = mContent.query(BuddyGroupProvider.CONTENT_URI,
				BuddyGroup.PROJECTION, "user=?", new String[] { mUser },
				"group_seq asc");
		// A new list replaces the cache on every call; a null or empty cursor yields an empty list
		// rather than null.
		mBuddyGroups = new ArrayList<BuddyGroup>();
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				mBuddyGroups.add(new BuddyGroup(cursor));
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return mBuddyGroups;
	}

	/**
	 * Returns null when no row matches the current user and qq; if several rows match, only the
	 * first is read.
	 */
	public QQBuddy getBuddy(int qq) {
		Cursor cursor = mContent.query(BuddyProvider.CONTENT_URI,
				QQBuddy.PROJECTION, "user=? and qq=?",
				new String[] { mUser, qq + "" }, "");
		QQBuddy buddy = null;
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			buddy = new QQBuddy(cursor);
			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}
		return buddy;
	}

	public List<SortList<QQBuddy>> getBuddys() {
		Cursor cursor = mContent.query(BuddyProvider.CONTENT_URI,
				QQBuddy.PROJECTION, "user=?", new String[] { mUser },
				"group_seq asc");
		// The cursor is sorted by group_seq, so each group's buddies arrive consecutively, which
		// the run-splitting below depends on.
		mBuddyList = new ArrayList<SortList<QQBuddy>>();
		mBuddyGroupMap = new HashMap<Integer, Integer>();
		mBuddyMap = new HashMap<Integer, QQBuddy>();
		SortList<QQBuddy> buddys = null;
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			// Starting at -1 makes the first row always open a new list, which holds as long as no
			// stored group_seq is -1.
			int group = -1;
			while (!cursor.isAfterLast()) {
				// a new group starts whenever the group_seq column changes
				if (group != cursor.getInt(1)) {
					buddys = new SortList<QQBuddy>();
					// Only groups that have buddies get a list, so for group_seq values 0,0,2,2,2
					// this yields two lists of sizes 2 and 3, and a list's index need not equal
					// its group_seq.
					mBuddyList.add(buddys);
				}
				group = cursor.getInt(1);
				QQBuddy buddy = new QQBuddy(cursor);
				buddys.add(buddy);
				// If the same qq appears in two rows, the later row wins in both maps.
				mBuddyGroupMap.put(buddy.getQQ(), group);
				mBuddyMap.put(buddy.getQQ(), buddy);
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return mBuddyList;
	}

	/**
	 * Reads all group rows first, closes that cursor, then runs one member query per group, so the
	 * number of queries is one plus the group count.
	 */
	public List<QQGroup> getQQGroups() {
		Cursor cursor = mContent.query(QQGroupProvider.CONTENT_URI,
				QQGroup.PROJECTION, "user=?", new String[] { mUser }, "");
		mQQGroups = new ArrayList<QQGroup>();
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				mQQGroups.add(new QQGroup(cursor));
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		int count = mQQGroups.size();
		for (int i = 0; i < count; i++) {
			QQGroup group = mQQGroups.get(i);
			cursor = mContent.query(QQGroupMemberProvider.CONTENT_URI,
					QQGroupMember.PROJECTION, "user=? and group_id=?",
					new String[] { mUser, group.getClusterId() + "" }, "");
			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Each member row is handed to the group, which builds the member from the
					// cursor's current position.
					group.addMember(cursor);
					cursor.moveToNext();
				}
			}
			if (cursor != null) {
				cursor.close();
			}
		}
		return mQQGroups;
	}

	/**
	 * Returns null when no group row matches, and in that case no member query is made.
	 */
	public QQGroup getQQGroup(int clusterId) {
		Cursor cursor = mContent.query(QQGroupProvider.CONTENT_URI,
				QQGroup.PROJECTION, "user=? and group_id=?",
				new String[] { mUser, clusterId + "" }, "");
		QQGroup group = null;
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			group = new QQGroup(cursor);

			Cursor cursorMember = mContent
					.query(QQGroupMemberProvider.CONTENT_URI,
							QQGroupMember.PROJECTION,
							"user=? and group_id=?",
							new String[] { mUser, group.getClusterId() + "" },
							"");
			if (cursorMember != null && cursorMember.getCount() > 0) {
				cursorMember.moveToFirst();
				while (!cursorMember.isAfterLast()) {
					group.addMember(cursorMember);
					cursorMember.moveToNext();
				}
			}
			cursorMember.close();

			cursor.close();
		} else {
			if (cursor != null) {
				cursor.close();
			}
		}
		return group;
	}

	public Map<Integer, Integer> getBuddyGroupMap() {
		return mBuddyGroupMap;
	}

	public Map<Integer, QQBuddy> getBuddyMap() {
		return mBuddyMap;
	}

	/**
	 * With clear false the new rows are added beside any existing ones; nothing here removes rows
	 * with the same group_seq first.
	 */
	public synchronized void saveBuddyGroups(List<BuddyGroup> buddyGroups,
			boolean clear) {
		if (clear) {
			clearBuddyGroups();
		}
		int count = buddyGroups.size();
		for (int i = 0; i < count; i++) {
			BuddyGroup group = buddyGroups.get(i);
			saveBuddyGroup(group);
		}
	}

	public synchronized void saveBuddyGroup(BuddyGroup group) {
		ContentValues cv = new ContentValues();
		cv.put("user", mUser);
		cv.put("group_seq", group.getGroupSeq());
		cv.put("group_name", group.getGroupName());
		mContent.insert(BuddyGroupProvider.CONTENT_URI, cv);
	}

	public synchronized void clearBuddyGroups() {
		mContent.delete(BuddyGroupProvider.CONTENT_URI, "user=?",
				new String[] { mUser });
	}

	public synchronized void saveBuddys(List<QQBuddy> buddys, boolean clear) {
		if (clear) {
			clearBuddys();
		}
		for (QQBuddy buddy : buddys) {
			saveBuddy(buddy);
		}
	}

	/**
	 * The current account is written into "user" so later reads that filter on it find this row.
	 */
	public synchronized void saveBuddy(QQBuddy buddy) {
		ContentValues cv = new ContentValues();
		cv.put("user", mUser);
		cv.put("qq", buddy.getQQ());
		cv.put("nick", buddy.getNick());
		cv.put("name", buddy.getName());
		cv.put("group_seq", buddy.getGroup());
		cv.put("signature", buddy.getSignature());
		cv.put("birthday", buddy.getBirthday());
		// The head value is stored in its string form.
		cv.put("head", buddy.getHead() + "");
		cv.put("age", buddy.getAge());
		cv.put("gender", buddy.getGender());
		cv.put("user_flag", buddy.getUserFlag());
		cv.put("mobile", buddy.getMobile());
		cv.put("telephone", buddy.getTelephone());
		cv.put("address", buddy.getAddress());
		cv.put("email", buddy.getEmail());
		cv.put("zipcode", buddy.getZipcode());
		cv.put("note", buddy.getNote());
		cv.put("country", buddy.getCountry());
		cv.put("province", buddy.getProvince());
		cv.put("city", buddy.getCity());
		mContent.insert(BuddyProvider.CONTENT_URI, cv);
	}

	public synchronized void clearBuddys() {
		mContent.delete(BuddyProvider.CONTENT_URI, "user=?",
				new String[] { mUser });
	}

	public synchronized void removeBuddy(int qq) {
		mContent.delete(BuddyProvider.CONTENT_URI, "user=? and qq=?",
				new String[] { mUser, qq + "" });
	}

	/**
	 * With clear true both group and member rows for the account are deleted before the inserts.
	 */
	public synchronized void saveQQGroups(List<QQGroup> qqGroups, boolean clear) {
		if (clear) {
			clearQQGroups();
		}
		for (QQGroup group : qqGroups) {
			saveQQGroup(group);
		}
	}

	/**
	 * Inserts the group row, then one member row per member, reusing cv after clear() so no group
	 * columns carry over into member rows.
	 */
	public synchronized void saveQQGroup(QQGroup group) {
		ContentValues cv = new ContentValues();
		cv.put("user", mUser);
		cv.put("group_id", group.getClusterId());
		cv.put("external_id", group.getExternalId());
		cv.put("group_name", group.getName());
		cv.put("type", group.getType());
		cv.put("creator", group.getCreator());
		cv.put("auth_type", group.getAuthType());
		cv.put("category", group.getCategory());
		cv.put("old_category", group.getOldCategory());
		cv.put("version_id", group.getVersionId());
		cv.put("description", group.getDescription());
		cv.put("notice", group.getNotice());
		cv.put("unknown_id", group.getUnknownId());
		mContent.insert(QQGroupProvider.CONTENT_URI, cv);
		int groupId = group.getClusterId();

		// Loops over a copy of the member list rather than over group.getMembers() itself.
		List<QQGroupMember> members = new ArrayList<QQGroupMember>(group.getMembers());
		for (QQGroupMember member : members) {
			cv.clear();
			cv.put("user", mUser);
			cv.put("qq", member.getQQ());
			cv.put("group_id", groupId);
			cv.put("nick", member.getNick());
			cv.put("name", member.getName());
			cv.put("organization", member.getOrganization());
			cv.put("role", member.getRole());
			cv.put("head", member.getHead() + "");
			cv.put("age", member.getAge());
			cv.put("gender", member.getGender());
			cv.put("user_flag", member.getUserFlag());
			mContent.insert(QQGroupMemberProvider.CONTENT_URI, cv);
		}
	}

	/**
	 * Member rows are deleted along with group rows so no members remain for groups that no longer
	 * exist.
	 */
	public synchronized void clearQQGroups() {
		mContent.delete(QQGroupProvider.CONTENT_URI, "user=?",
				new String[] { mUser });
		mContent.delete(QQGroupMemberProvider.CONTENT_URI, "user=?",
				new String[] { mUser });
	}

	/**
	 * The cluster's member rows are deleted too, scoped to the current account.
	 */
	public synchronized void removeQQGroup(int clusterId) {
		mContent.delete(QQGroupProvider.CONTENT_URI, "user=? and group_id=?",
				new String[] { mUser, clusterId + "" });
		mContent.delete(QQGroupMemberProvider.CONTENT_URI,
				"user=? and group_id=?",
				new String[] { mUser, clusterId + "" });
	}

	public synchronized void updateBuddyName(int qq, String name) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		mContent.update(BuddyProvider.CONTENT_URI, cv, "user=? and qq=?",
				new String[] { mUser, qq + "" });
	}

	public synchronized void updateBuddyGroup(int qq, int groupSeq) {
		ContentValues cv = new ContentValues();
		cv.put("group_seq", groupSeq);
		mContent.update(BuddyProvider.CONTENT_URI, cv, "user=? and qq=?",
				new String[] { mUser, qq + "" });
	}

	public synchronized void saveMessages(int buddyQQ, List<QQMessage> messages) {
		for (QQMessage message : messages) {
			saveMessage(buddyQQ, message);
		}
	}

	public synchronized void saveGroupMessages(int clusterId,
			List<QQMessage> messages) {
		for (QQMessage message : messages) {
			saveGroupMessage(clusterId, message);
		}
	}

	/**
	 * Reached through saveMessages; Java's locks are reentrant, so calling this synchronized
	 * method while already holding the lock does not block.
	 */
	private synchronized void saveMessage(int buddyQQ, QQMessage message) {
		ContentValues cv = new ContentValues();
		cv.put("user", mUser);
		cv.put("buddy", buddyQQ);
		cv.put("sender", message.getSender());
		cv.put("content", message.getMessage());
		cv.put("send_time", message.getSendTime());
		mContent.insert(NormalMessageProvider.CONTENT_URI, cv);
	}

	private synchronized void saveGroupMessage(int clusterId, QQMessage message) {
		ContentValues cv = new ContentValues();
		cv.put("user", mUser);
		cv.put("group_id", clusterId);
		cv.put("sender", message.getSender());
		cv.put("content", message.getMessage());
		cv.put("send_time", message.getSendTime());
		mContent.insert(GroupMessageProvider.CONTENT_URI, cv);
	}

	public List<QQMessage> getMessages(int buddyQQ, int page) {
		String selection = "user=? and buddy=? ";
		String[] args = new String[] { mUser, buddyQQ + "" };
		String sortString = "send_time desc";
		// Pages start at 1: page 3 gives "send_time desc limit 40,20", the 41st to 60th newest
		// messages; a page of zero or less adds no limit and returns every message. The limit
		// clause only works if the provider puts the sort string last in its SQL.
		if (page > 0) {
			sortString = sortString + " limit " + (page - 1) * PAGE_SIZE + ","
					+ PAGE_SIZE;
		}
		Cursor cursor = mContent.query(NormalMessageProvider.CONTENT_URI,
				QQMessage.PROJECTION, selection, args, sortString);
		List<QQMessage> messages = new ArrayList<QQMessage>();
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				messages.add(new QQMessage(cursor));
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return messages;
	}

	public List<QQMessage> getGroupMessages(int clusterId, int page) {
		String selection = "user=? and group_id=?";
		String[] args = new String[] { mUser, clusterId + "" };
		String sortString = "send_time desc";
		// Same paging as getMessages: page 1 gives "limit 0,20", the 20 newest group messages.
		if (page > 0) {
			sortString = sortString + " limit " + (page - 1) * PAGE_SIZE + ","
					+ PAGE_SIZE;
		}
		Cursor cursor = mContent.query(GroupMessageProvider.CONTENT_URI,
				QQMessage.PROJECTION, selection, args, sortString);
		List<QQMessage> messages = new ArrayList<QQMessage>();
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				messages.add(new QQMessage(cursor));
				cursor.moveToNext();
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return messages;
	}

	/**
	 * Counts this buddy's messages sent at or after date plus one day (3600*24*1000 ms), then
	 * returns count/PAGE_SIZE+1, the page holding the first message older than that cutoff; 45
	 * newer messages give 45/20+1 = 3, the page listing the 41st to 60th newest.
	 */
	public int getMessagePage(int buddyQQ, long date) {
		String selection = "user=? and buddy=? and send_time>=?";
		String[] args = new String[] { mUser, buddyQQ + "",
				(date + 3600L * 24L * 1000L) + "" };
		Cursor cursor = mContent.query(NormalMessageProvider.CONTENT_URI,
				QQMessage.PROJECTION, selection, args, "");
		Log.d("aQQ", "count=" + cursor.getCount());
		int page = cursor.getCount() / PAGE_SIZE + 1;
		cursor.close();
		return page;
	}

	/**
	 * Same page calculation for a group; with no newer messages the result is page 1.
	 */
	public int getGroupMessagePage(int clusterId, long date) {
		String selection = "user=? and group_id=? and send_time>=?";
		String[] args = new String[] { mUser, clusterId + "",
				(date + 3600L * 24L * 1000L) + "" };
		Cursor cursor = mContent.query(GroupMessageProvider.CONTENT_URI,
				QQMessage.PROJECTION, selection, args, "");
		int page = cursor.getCount() / PAGE_SIZE + 1;
		cursor.close();
		return page;
	}

	public synchronized void removeMessages(int buddyQQ) {
		mContent.delete(NormalMessageProvider.CONTENT_URI,
				"user=? and buddy=?", new String[] { mUser, buddyQQ + "" });
	}

	public synchronized void removeGroupMessages(int clusterId) {
		mContent.delete(GroupMessageProvider.CONTENT_URI,
				"user=? and group_id=?", new String[] { mUser, clusterId + "" });
	}

	/**
	 * Matches on _id only, so the row is removed whichever account owns it.
	 */
	public synchronized void removeMessage(int id) {
		mContent.delete(NormalMessageProvider.CONTENT_URI, "_id=?",
				new String[] { id + "" });
	}

	public synchronized void removeGroupMessage(int id) {
		mContent.delete(GroupMessageProvider.CONTENT_URI, "_id=?",
				new String[] { id + "" });
	}

	/**
	 * Stores the raw image bytes in head_data; if no row matches the user and qq, nothing changes.
	 */
	public synchronized void updateBuddyHead(int qq, byte[] data) {
		ContentValues cv = new ContentValues();
		cv.put("head_data", data);
		mContent.update(BuddyProvider.CONTENT_URI, cv, "user=? and qq=?",
				new String[] { mUser, qq + "" });
	}

	/**
	 * group_id is part of the filter because one qq can be a member of several groups, each with
	 * its own member row.
	 */
	public synchronized void updateMemberHead(int clusterId, int qq, byte[] data) {
		ContentValues cv = new ContentValues();
		cv.put("head_data", data);
		mContent.update(QQGroupMemberProvider.CONTENT_URI, cv,
				"user=? and qq=? and group_id=?",
				new String[] { mUser, qq + "", clusterId + "" });
	}

	public synchronized void updateBuddySignature(int qq,
			String signature) {
		ContentValues cv = new ContentValues();
		cv.put("signature", signature);
		mContent.update(BuddyProvider.CONTENT_URI, cv, "user=? and qq=?",
				new String[] { mUser, qq + "" });
	}

	/**
	 * Substring search: q "12" becomes "%12%" and matches any name, nick or qq containing it; % or
	 * _ inside q act as wildcards since they are not escaped. Results sort by name, or by nick
	 * when name is null or empty, and each match contributes the int in the projection's first
	 * column.
	 */
	public List<Integer> queryBuddys(String q) {
		StringBuffer where = new StringBuffer();
		where.append("user=? and (name like ? or nick like ? or qq like ?)");
		String pattern = "%" + q + "%";

		Cursor cursor = mContent.query(BuddyProvider.CONTENT_URI,
				QQBuddy.PROJECTION, where.toString(), new String[]{mUser, pattern, pattern, pattern}, "case when name isnull or name='' then nick else name end asc");
		List<Integer> result = new ArrayList<Integer>();
		if(cursor!=null && cursor.getCount()>0) {
			cursor.moveToFirst();
			while(!cursor.isAfterLast()) {
				result.add(cursor.getInt(0));
				cursor.moveToNext();
			}
		}
		if(cursor!=null) {
			cursor.close();
		}
		return result;
	}
}
