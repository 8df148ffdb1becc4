/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.packets.out;

import edu.tsinghua.lumaqq.qq.packets.OutPacket;

/** Asks for the authorisation info needed to act on another user. */
public class AuthInfoOpPacket extends OutPacket {
	public AuthInfoOpPacket(int command, int to, int type) {
		super(command, to, type);
	}

	public int getTo() { return getInt(0); }
}
