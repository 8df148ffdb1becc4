/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.packets.in;

import edu.tsinghua.lumaqq.qq.beans.*;
import edu.tsinghua.lumaqq.qq.packets.InPacket;
import java.util.*;

/** A reply to a cluster command: info pages, member infos, name cards, online members or a temp-session token. */
public class ClusterCommandReplyPacket extends InPacket {
	public byte replyCode;
	public int clusterId;
	public ClusterInfo info;
	public List<Member> members = new ArrayList<Member>();
	public boolean hasMore;
	public int nextStart;
	public List<QQFriend> memberInfos = new ArrayList<QQFriend>();
	public List<CardStub> cardStubs = new ArrayList<CardStub>();
	public List<Integer> onlineMembers = new ArrayList<Integer>();
	public byte[] token;
}
