/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.packets;

/**
 * What the server sends: a reply carries the sequence of its request, a push sequence 0;
 * eventType is the QQEvent type that the client fires for it.
 */
public class InPacket implements java.io.Serializable {
	public int command;
	public int sequence;
	public int eventType;

	public InPacket() {
	}

	public InPacket(int eventType) {
		this.eventType = eventType;
	}
}
