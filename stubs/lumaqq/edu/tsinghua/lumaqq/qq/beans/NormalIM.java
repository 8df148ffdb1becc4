/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.beans;

import java.util.ArrayList;
import java.util.List;

/** A one-to-one message's fragments. */
public class NormalIM implements java.io.Serializable {
	public List<ImMessage> messages = new ArrayList<ImMessage>();
}
