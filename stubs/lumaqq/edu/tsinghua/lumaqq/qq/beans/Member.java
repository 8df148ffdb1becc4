/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.beans;

/** A cluster member entry of a cluster info page. */
public class Member implements java.io.Serializable {
	public int qq;
	public int organization;
	public byte role;
}
