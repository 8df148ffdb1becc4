/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.beans;

/** A user's own profile fields. */
public class ContactInfo implements java.io.Serializable {
	public int qq;
	public String nick = "";
	public int head;
	public int age;
	public byte gender;
	public String birthday = "";
	public String mobile = "";
	public String telephone = "";
	public String address = "";
	public String email = "";
	public String zipcode = "";
	public String introduction = "";
	public String country = "";
	public String province = "";
	public String city = "";
}
