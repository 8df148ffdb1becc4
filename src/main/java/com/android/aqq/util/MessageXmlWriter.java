package com.android.aqq.util;

import android.text.TextUtils;

import com.android.aqq.bean.QQMessage;

/**
 * Builds the XML of exported messages: a messages element with one message element (sender,
 * send time in milliseconds, text) per appended message.
 */
public class MessageXmlWriter {
	private final StringBuilder xml = new StringBuilder();

	/** With the declaration, the text starts with an XML declaration line. */
	public MessageXmlWriter(boolean declaration) {
		if (declaration)
			xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		xml.append("<messages>\n");
	}

	public void append(QQMessage message) {
		xml.append("  <message sender=\"").append(message.getSender())
				.append("\" time=\"").append(message.getSendTime()).append("\">")
				.append(TextUtils.htmlEncode(message.getMessage()))
				.append("</message>\n");
	}

	@Override
	public String toString() {
		return xml + "</messages>\n";
	}
}
