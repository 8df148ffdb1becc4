/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.packets.in;

import edu.tsinghua.lumaqq.qq.beans.*;
import edu.tsinghua.lumaqq.qq.packets.InPacket;
import java.util.*;

/** Signatures asked for; nextQQ is where the next batch starts, -1 when none is left. */
public class SignatureOpReplyPacket extends InPacket {
	public List<Signature> signatures = new ArrayList<Signature>();
	public int nextQQ = -1;
}
