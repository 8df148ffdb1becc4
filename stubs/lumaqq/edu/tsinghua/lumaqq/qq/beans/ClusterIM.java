/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.beans;

import java.util.ArrayList;
import java.util.List;

/** A message said in a cluster. */
public class ClusterIM implements java.io.Serializable {
	public int clusterId;
	public int externalId;
	public int sender;
	public long sendTime;
	public List<ImMessage> messages = new ArrayList<ImMessage>();
}
