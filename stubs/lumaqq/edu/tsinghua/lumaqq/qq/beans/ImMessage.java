/*
 * Stand-in for the LumaQQ client library (edu.tsinghua.lumaqq.qq), which can not be had.
 * Only the members that the app and the QQ server stand-in call; see stubs/README.md.
 */
package edu.tsinghua.lumaqq.qq.beans;

/** One fragment of a message: text (type 1) or a face by index (type 2). */
public class ImMessage implements java.io.Serializable {
	public static final int TEXT = 1;
	public static final int FACE = 2;
	private final int type;
	private final String text;
	private final int face;

	private ImMessage(int type, String text, int face) {
		this.type = type;
		this.text = text;
		this.face = face;
	}

	public static ImMessage text(String text) { return new ImMessage(TEXT, text, 0); }
	public static ImMessage face(int face) { return new ImMessage(FACE, "", face); }

	public int getType() { return type; }
	public int getFace() { return face; }

	@Override
	public String toString() { return text; }
}
