/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.packets.in._09;

import edu.tsinghua.lumaqq.qq.beans.*;
import edu.tsinghua.lumaqq.qq.packets.InPacket;
import java.util.*;

/** The answer to a login: replyCode 0 with the user's contact info, else a refusal. */
public class LoginVerifyReplyPacket extends InPacket {
	public byte replyCode;
	public String replyMessage = "";
	public ContactInfo contactInfo;
}
