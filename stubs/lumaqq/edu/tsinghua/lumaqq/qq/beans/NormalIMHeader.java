/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.beans;

/** A one-to-one message's sender, type (0xaf: a shake) and send time. */
public class NormalIMHeader implements java.io.Serializable {
	public int sender;
	public int type;
	public long sendTime;
}
