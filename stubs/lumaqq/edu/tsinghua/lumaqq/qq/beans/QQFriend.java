/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.beans;

/** A friend or cluster member as the lists carry it; group is the friend group sequence. */
public class QQFriend implements java.io.Serializable {
	public int qqNum;
	public int head;
	public int age;
	public byte gender;
	public String nick = "";
	public int userFlag;
	public int group;
}
