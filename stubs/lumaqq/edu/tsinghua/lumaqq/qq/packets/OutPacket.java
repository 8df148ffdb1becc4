/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.packets;

/** A request: its command code, the sequence that the client gives it, and its arguments. */
public class OutPacket implements java.io.Serializable {
	public final int command;
	public int sequence;
	public final Object[] args;

	public OutPacket(int command, Object... args) {
		this.command = command;
		this.args = args;
	}

	public int getInt(int i) {
		return ((Number) args[i]).intValue();
	}
}
