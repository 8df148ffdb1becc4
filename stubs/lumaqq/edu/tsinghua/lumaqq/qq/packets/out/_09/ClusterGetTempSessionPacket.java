/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.packets.out._09;

import edu.tsinghua.lumaqq.qq.packets.OutPacket;

/** Asks for the token that lets a temp-session message reach a cluster member. */
public class ClusterGetTempSessionPacket extends OutPacket {
	public ClusterGetTempSessionPacket(int command, int buddyQQ, int clusterId) {
		super(command, buddyQQ, clusterId);
	}

	public int getBuddyQQ() { return getInt(0); }
}
