/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.beans;

/** The remark that a user keeps for a friend. */
public class FriendRemark implements java.io.Serializable {
	public int qq;
	public String name = "";
}
