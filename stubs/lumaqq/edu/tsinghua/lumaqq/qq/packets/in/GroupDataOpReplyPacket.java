/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.packets.in;

import edu.tsinghua.lumaqq.qq.beans.*;
import edu.tsinghua.lumaqq.qq.packets.InPacket;
import java.util.*;

/** The names and sequences of the friend groups. */
public class GroupDataOpReplyPacket extends InPacket {
	public List<String> groupNames = new ArrayList<String>();
	public List<Integer> groupSeqs = new ArrayList<Integer>();
}
