/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.packets.in._09;

import edu.tsinghua.lumaqq.qq.beans.*;
import edu.tsinghua.lumaqq.qq.packets.InPacket;
import java.util.*;

/** A page of the friends and clusters given after login. */
public class LoginGetListReplyPacket extends InPacket {
	public List<QQFriend> friends = new ArrayList<QQFriend>();
	public List<ClusterInfo> clusters = new ArrayList<ClusterInfo>();
	public boolean hasMore;
}
