/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.packets.in;

import edu.tsinghua.lumaqq.qq.beans.*;
import edu.tsinghua.lumaqq.qq.packets.InPacket;
import java.util.*;

/** A page of remarks (remarks) or one remark (remark); hasRemark is false when none came. */
public class FriendDataOpReplyPacket extends InPacket {
	public boolean hasRemark;
	public Map<Integer, FriendRemark> remarks = new HashMap<Integer, FriendRemark>();
	public FriendRemark remark;
}
