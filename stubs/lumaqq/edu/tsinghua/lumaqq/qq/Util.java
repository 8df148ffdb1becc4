/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq;

import java.nio.charset.Charset;

public class Util {
	/** The bytes of a string in the protocol's charset (GBK). */
	public static byte[] getBytes(String s) {
		return s.getBytes(Charset.forName("GBK"));
	}
}
