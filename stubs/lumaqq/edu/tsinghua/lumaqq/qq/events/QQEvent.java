/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.events;

/** An event of a QQClient: type is the event code, source the packet it comes from. */
public class QQEvent extends java.util.EventObject {
	public final int type;
	/** For a timeout: the command code of the request that got no reply. */
	public int operation;

	public QQEvent(int type, Object source) {
		super(source);
		this.type = type;
	}
}
