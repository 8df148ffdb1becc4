/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.packets.out;

import edu.tsinghua.lumaqq.qq.packets.OutPacket;

/** The answer to a friend request: action 0x30 approves, 0x31 rejects. */
public class AddFriendAuthResponsePacket extends OutPacket {
	public AddFriendAuthResponsePacket(int command, int to, int action, String message) {
		super(command, to, action, message);
	}

	public int getTo() { return getInt(0); }
	public int getAction() { return getInt(1); }
}
