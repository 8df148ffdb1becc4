/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.packets.in;

import edu.tsinghua.lumaqq.qq.beans.*;
import edu.tsinghua.lumaqq.qq.packets.InPacket;
import java.util.*;

/** A pushed message: an IM, a cluster IM, a signature change or a system message. */
public class ReceiveIMPacket extends InPacket {
	public ReceiveIMHeader header;
	public NormalIMHeader normalHeader;
	public NormalIM normalIM;
	public int clusterId;
	public ClusterIM clusterIM;
	public int signatureOwner;
	public String signature;
	public String sysMessage;
}
