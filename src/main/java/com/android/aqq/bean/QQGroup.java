/*
 * Holds one QQ group's information together with its member list. The information is filled from a
 * database row or from a ClusterInfo, while members arrive in pages through initMembers, get
 * details through setMemberInfos, or are added one by one from database rows. Every method that
 * reads or changes the member list synchronizes on the group, except getMembers, which hands out
 * the list itself. Blocking, head downloading and the head image live only in memory.
 */
package com.android.aqq.bean;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.android.aqq.R;
import com.android.aqq.util.Utils;

import edu.tsinghua.lumaqq.qq.beans.ClusterInfo;
import edu.tsinghua.lumaqq.qq.beans.Member;
import edu.tsinghua.lumaqq.qq.beans.QQFriend;

import java.util.ArrayList;
import java.util.List;

/**
 * A QQ group (cluster) with its members. PROJECTION order matches the Cursor constructor over the
 * qqgroup table.
 */
public class QQGroup {
	/**
	 * Each index here is the column index the Cursor constructor reads.
	 */
	public static final String PROJECTION[] = { "group_id", "external_id",
			"group_name", "type", "creator", "auth_type", "category",
			"old_category", "version_id", "description", "notice",
			"unknown_id" };
	/**
	 * Set only by the constructors; neither copy nor setClusterInfo changes it.
	 */
	private int clusterId;
	private int externalId;
	private String name = "";
	private int type;
	private int creator;
	private int authType;
	private int category;
	private int oldCategory;
	private int versionId;
	private String description = "";
	private String notice = "";
	private String unknownId = "";
	/**
	 * These three fields are neither stored in PROJECTION nor taken by copy.
	 */
	private boolean blocked;
	private boolean downloadHeads;
	private Bitmap headImage;
	/**
	 * The list is final and is changed only through synchronized methods or through the reference
	 * that getMembers returns.
	 */
	private final List<QQGroupMember> members = new ArrayList<QQGroupMember>();

	public QQGroup(int clusterId) {
		this.clusterId = clusterId;
	}

	/**
	 * A group read from a row has no members; they come afterwards through addMember(Cursor).
	 */
	public QQGroup(Cursor cursor) {
		this.clusterId = cursor.getInt(0);
		this.externalId = cursor.getInt(1);
		this.name = cursor.getString(2);
		this.type = cursor.getInt(3);
		this.creator = cursor.getInt(4);
		this.authType = cursor.getInt(5);
		this.category = cursor.getInt(6);
		this.oldCategory = cursor.getInt(7);
		this.versionId = cursor.getInt(8);
		this.description = cursor.getString(9);
		this.notice = cursor.getString(10);
		this.unknownId = cursor.getString(11);
	}

	/**
	 * Only the group information changes; members, blocking and the head stay as they are.
	 */
	public void setClusterInfo(ClusterInfo info) {
		this.externalId = info.externalId;
		this.name = info.name;
		this.type = info.type;
		this.creator = info.creator;
		this.authType = info.authType;
		this.category = info.category;
		this.oldCategory = info.oldCategory;
		this.versionId = info.versionId;
		this.description = info.description;
		this.notice = info.notice;
		this.unknownId = info.unknownId;
	}

	/** Takes the saved group's data and members; blocking and the head stay as they are. */
	public synchronized void copy(QQGroup group) {
		this.externalId = group.externalId;
		this.name = group.name;
		this.type = group.type;
		this.creator = group.creator;
		this.authType = group.authType;
		this.category = group.category;
		this.oldCategory = group.oldCategory;
		this.versionId = group.versionId;
		this.description = group.description;
		this.notice = group.notice;
		this.unknownId = group.unknownId;
		// Clearing first replaces the list rather than merging into it; afterwards both groups
		// hold the same member objects.
		members.clear();
		members.addAll(group.members);
	}

	/** A page of members: known ones are updated, new ones added. */
	public synchronized void initMembers(List<Member> list) {
		// Each member costs a linear search. For a page of 10002, 10003 and 10004 where only 10002
		// is known, 10002 is updated and the other two are appended. A number repeated within one
		// page finds the member added earlier and updates it instead of adding it again.
		for (Member m : list) {
			QQGroupMember member = getMember(m.qq);
			if (member == null)
				members.add(new QQGroupMember(m));
			else
				member.setMemberInfo(m);
		}
	}

	/**
	 * Numbers with no member are skipped; this method never adds a member.
	 */
	public synchronized void setMemberInfos(List<QQFriend> infos) {
		for (QQFriend info : infos) {
			QQGroupMember member = getMember(info.qqNum);
			if (member != null)
				member.setMemberInfo(info);
		}
	}

	/**
	 * Returns the first member with that number, or null when none has it.
	 */
	public synchronized QQGroupMember getMember(int qq) {
		for (QQGroupMember member : members) {
			if (member.getQQ() == qq)
				return member;
		}
		return null;
	}

	/** The card name or nick of a member, or the number of one that is unknown. */
	public String getMemberName(int qq) {
		QQGroupMember member = getMember(qq);
		// For an unknown 10005 this gives "10005".
		return member == null ? "" + qq : member.toString();
	}

	/**
	 * Unlike initMembers, this does not check for an existing member, so the same number can be
	 * added twice.
	 */
	public synchronized void addMember(QQGroupMember member) {
		members.add(member);
	}

	public void addMember(Cursor cursor) {
		addMember(new QQGroupMember(cursor));
	}

	public List<QQGroupMember> getMembers() {
		// This is the live list, not a copy, and it is returned without the group's lock.
		return members;
	}

	/** The downloaded head, or the saved one, or the default group head. */
	public Bitmap getHeadImage(Context context) {
		// The same fallback order as a buddy's head, but with no fading.
		Bitmap bm = headImage;
		if (bm == null)
			bm = Utils.readLocalGroupHead(this);
		if (bm == null)
			bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.group_head);
		return bm;
	}

	@Override
	public String toString() {
		// An empty or null name falls back to the external id, so name "" with external id 123456
		// gives "123456".
		return name == null || name.length() == 0 ? "" + externalId : name;
	}

	public int getClusterId() { return clusterId; }
	public int getExternalId() { return externalId; }
	public String getName() { return name; }
	public int getType() { return type; }
	public int getCreator() { return creator; }
	public int getAuthType() { return authType; }
	public int getCategory() { return category; }
	public int getOldCategory() { return oldCategory; }
	public int getVersionId() { return versionId; }
	public String getDescription() { return description; }
	public String getNotice() { return notice; }
	public String getUnknownId() { return unknownId; }
	public boolean isBlocked() { return blocked; }
	public void setBlocked(boolean blocked) { this.blocked = blocked; }
	public boolean isDownloadHeads() { return downloadHeads; }
	public void setDownloadHeads(boolean downloadHeads) { this.downloadHeads = downloadHeads; }
	public Bitmap getHeadImage() { return headImage; }
	public void setHeadImage(Bitmap headImage) { this.headImage = headImage; }
}
