/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.packets.in;

import edu.tsinghua.lumaqq.qq.beans.*;
import edu.tsinghua.lumaqq.qq.packets.InPacket;
import java.util.*;

/** Statuses of friends: the online list asked for, or a friend's change pushed. */
public class FriendStatusPacket extends InPacket {
	public Map<Integer, Byte> statuses = new LinkedHashMap<Integer, Byte>();
}
