/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.beans;

/** Who a pushed message is from; type 0x8c/0x8d marks a cluster member's temp-session message. */
public class ReceiveIMHeader implements java.io.Serializable {
	public int sender;
	public int receiver;
	public int type;
}
