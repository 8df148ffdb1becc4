/*
 * Models a group member as a buddy that also carries an organization number and a role. It is
 * built from a protocol Member, from a database row, or from a bare QQ number. The two
 * setMemberInfo overloads fill in profile fields from a QQFriend or group fields from a Member.
 * getShrinkHeadImage loads the member's locally stored head image and fades it for status 20.
 */
package com.android.aqq.bean;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.android.aqq.util.Utils;

import edu.tsinghua.lumaqq.qq.beans.Member;
import edu.tsinghua.lumaqq.qq.beans.QQFriend;

public class QQGroupMember extends QQBuddy {
	/**
	 * The Cursor constructor reads columns by index in this order; group_id (1) and head_data (10)
	 * are not read by it.
	 */
	public static final String PROJECTION[] = { "qq",
			"group_id", "nick",
			"name", "organization",
			"role", "head",
			"age", "gender",
			"user_flag", "head_data" };
	private int organization;
	private byte role;

	public QQGroupMember(Member member) {
		super(member.qq);
		this.organization = member.organization;
		this.role = member.role;
	}

	public QQGroupMember(Cursor cursor) {
		super(cursor.getInt(0));
		this.nick = cursor.getString(2);
		this.name = cursor.getString(3);
		this.organization = cursor.getInt(4);
		// Role and gender are read as shorts and narrowed to bytes.
		this.role = (byte) cursor.getShort(5);
		this.head = cursor.getInt(6);
		this.age = cursor.getInt(7);
		this.gender = (byte) cursor.getShort(8);
		this.userFlag = cursor.getInt(9);
	}

	public QQGroupMember(int qq) {
		super(qq);
	}
	
	@Override
	public void setMemberInfo(QQFriend qqFriend) {
		// Integer division, so a friend head of 9 is stored as 4.
		this.head = qqFriend.head / 3+1;
		this.age = qqFriend.age;
		this.gender = qqFriend.gender;
		this.nick = qqFriend.nick;
		this.userFlag = qqFriend.userFlag;
	}

	public int getOrganization() {
		return organization;
	}

	public void setOrganization(int organization) {
		this.organization = organization;
	}

	public byte getRole() {
		return role;
	}

	public void setRole(byte role) {
		this.role = role;
	}

	public void setMemberInfo(Member member) {
		this.organization = member.organization;
		this.role = member.role;
	}
	
	public Bitmap getShrinkHeadImage(Context context){
		Bitmap headImg = Utils.readLocalBuddyHead(this, 2);
		// Only status 20 changes the image; any other status returns it as loaded, and a missing
		// image passes through as null.
		switch(this.status){
		case 20:
			// dim the head image of offline members
			if(headImg!=null){
				headImg = Utils.setAlpha(headImg, 30);
			}
			break;
		}
		return headImg;
	}
}
