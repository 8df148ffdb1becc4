/*
 * Holds one buddy's profile in a mutable object that is filled in stages from several sources. A
 * QQFriend from a friend list sets the number, the basics and the group. A ContactInfo adds the
 * detailed fields, a FriendRemark adds the remark name, and a database row rebuilds everything
 * through the Cursor constructor. The status and the in-memory head image are kept only here, and
 * getHeadImage and toString read them to decide what the user sees.
 */
package com.android.aqq.bean;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import com.android.aqq.util.Utils;

import edu.tsinghua.lumaqq.qq.beans.ContactInfo;
import edu.tsinghua.lumaqq.qq.beans.FriendRemark;
import edu.tsinghua.lumaqq.qq.beans.QQFriend;

/**
 * A buddy: what the friend lists, the contact info, the remark and the signature tell of one QQ
 * number. PROJECTION order matches the Cursor constructor's column indexes over the buddy table.
 */
public class QQBuddy {
	/**
	 * Each entry's index is the column index the Cursor constructor reads, so a new column must be
	 * added at the same position in both places.
	 */
	public static final String PROJECTION[] = { "qq", "group_seq", "nick",
			"name", "signature", "birthday", "head", "age", "gender",
			"user_flag", "mobile", "telephone", "address", "email", "zipcode",
			"note", "country", "province", "city" };

	protected int qq;
	/**
	 * String fields start empty so that a buddy built from a number alone gives "" from its
	 * getters; rows read from a cursor may still set them to null, which toString allows for.
	 */
	protected String nick = "";
	protected String name = "";
	protected int group;
	protected String signature = "";
	protected String birthday = "";
	protected int head;
	protected int age;
	protected byte gender;
	protected int userFlag;
	protected String mobile = "";
	protected String telephone = "";
	protected String address = "";
	protected String email = "";
	protected String zipcode = "";
	protected String note = "";
	protected String country = "";
	protected String province = "";
	protected String city = "";
	/** Offline (20) until a status arrives. */
	protected byte status = 20;
	private boolean friend = true;
	/**
	 * Held in memory only: it is not in PROJECTION and copy does not take it.
	 */
	private Bitmap headImage;

	/**
	 * Every other field keeps its default, so the status is 20 and the head is drawn faded until a
	 * status is set.
	 */
	public QQBuddy(int qq) {
		this.qq = qq;
	}

	public QQBuddy(QQFriend friend) {
		this.qq = friend.qqNum;
		setFriendInfo(friend);
	}

	/**
	 * Status, the friend flag and the head image are not stored columns and keep their defaults.
	 */
	public QQBuddy(Cursor cursor) {
		this.qq = cursor.getInt(0);
		this.group = cursor.getInt(1);
		this.nick = cursor.getString(2);
		this.name = cursor.getString(3);
		this.signature = cursor.getString(4);
		this.birthday = cursor.getString(5);
		this.head = cursor.getInt(6);
		this.age = cursor.getInt(7);
		// The column is read as a short and narrowed, so only its low 8 bits survive; a stored 1
		// stays 1.
		this.gender = (byte) cursor.getShort(8);
		this.userFlag = cursor.getInt(9);
		this.mobile = cursor.getString(10);
		this.telephone = cursor.getString(11);
		this.address = cursor.getString(12);
		this.email = cursor.getString(13);
		this.zipcode = cursor.getString(14);
		this.note = cursor.getString(15);
		this.country = cursor.getString(16);
		this.province = cursor.getString(17);
		this.city = cursor.getString(18);
	}

	/**
	 * The group is set only here, so a setMemberInfo call on its own never moves the buddy to
	 * another group.
	 */
	public void setFriendInfo(QQFriend friend) {
		setMemberInfo(friend);
		this.group = friend.group;
	}

	/**
	 * Only these five fields change; the remark, signature, contact details and group stay as they
	 * were.
	 */
	public void setMemberInfo(QQFriend qqFriend) {
		this.nick = qqFriend.nick;
		this.head = qqFriend.head;
		this.age = qqFriend.age;
		this.gender = qqFriend.gender;
		this.userFlag = qqFriend.userFlag;
	}

	/**
	 * A null info is ignored. The note is taken from the introduction, and the remark, signature,
	 * user flag and group are left untouched.
	 */
	public void setContactInfo(ContactInfo info) {
		if (info == null)
			return;
		this.nick = info.nick;
		this.head = info.head;
		this.age = info.age;
		this.gender = info.gender;
		this.birthday = info.birthday;
		this.mobile = info.mobile;
		this.telephone = info.telephone;
		this.address = info.address;
		this.email = info.email;
		this.zipcode = info.zipcode;
		this.note = info.introduction;
		this.country = info.country;
		this.province = info.province;
		this.city = info.city;
	}

	public void setFriendRemark(FriendRemark remark) {
		this.name = remark.name;
	}

	/** Takes the saved data of the same buddy; the group and the status stay as they are. */
	public void copy(QQBuddy b) {
		// The number is not compared, and the friend flag and head image are not taken, so the
		// caller must pass the saved copy of the same buddy.
		this.nick = b.nick;
		this.name = b.name;
		this.signature = b.signature;
		this.birthday = b.birthday;
		this.head = b.head;
		this.age = b.age;
		this.gender = b.gender;
		this.userFlag = b.userFlag;
		this.mobile = b.mobile;
		this.telephone = b.telephone;
		this.address = b.address;
		this.email = b.email;
		this.zipcode = b.zipcode;
		this.note = b.note;
		this.country = b.country;
		this.province = b.province;
		this.city = b.city;
	}

	/** The downloaded head, or the saved one, or the default head; faded while offline. */
	public Bitmap getHeadImage(Context context) {
		// The downloaded head comes first, then the head saved on disk, then the default.
		Bitmap bm = headImage;
		if (bm == null)
			bm = Utils.readLocalBuddyHead(this);
		if (bm == null)
			bm = Utils.getDefaultHead(context);
		// The status is checked on every call, so a status change shows on the next call while the
		// stored head itself stays unfaded; the null check covers the case where even the default
		// head could not be loaded.
		if (bm != null && status == 20)
			bm = Utils.setAlpha(bm, 30);
		return bm;
	}

	/** The remark if there is one, else the nick, else the number. */
	@Override
	public String toString() {
		// For example, an empty name and the nick "Li" give "Li"; an empty name and nick with
		// number 10001 give "10001".
		if (name != null && name.length() > 0)
			return name;
		if (nick != null && nick.length() > 0)
			return nick;
		return "" + qq;
	}

	public int getQQ() { return qq; }
	public String getNick() { return nick; }
	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public int getGroup() { return group; }
	public void setGroup(int group) { this.group = group; }
	public String getSignature() { return signature; }
	public void setSignature(String signature) { this.signature = signature; }
	public String getBirthday() { return birthday; }
	public int getHead() { return head; }
	public int getAge() { return age; }
	public byte getGender() { return gender; }
	public int getUserFlag() { return userFlag; }
	public String getMobile() { return mobile; }
	public String getTelephone() { return telephone; }
	public String getAddress() { return address; }
	public String getEmail() { return email; }
	public String getZipcode() { return zipcode; }
	public String getNote() { return note; }
	public String getCountry() { return country; }
	public String getProvince() { return province; }
	public String getCity() { return city; }
	public byte getStatus() { return status; }
	public void setStatus(byte status) { this.status = status; }
	public boolean isFriend() { return friend; }
	public void setFriend(boolean friend) { this.friend = friend; }
	public Bitmap getHeadImage() { return headImage; }
	public void setHeadImage(Bitmap headImage) { this.headImage = headImage; }
}
