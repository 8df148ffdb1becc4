/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq;

/** Maps a face index to its name (e000 .. e104, as in the app's face list) and back. */
public class QQFace {
	public static final int COUNT = 105;

	public static String getFaceName(int index) {
		return String.format("e%03d", index);
	}

	/** -1 for a name that is no face. */
	public static int getFaceIndex(String name) {
		if (name == null || !name.matches("e\\d{3}"))
			return -1;
		int index = Integer.parseInt(name.substring(1));
		return index < COUNT ? index : -1;
	}
}
