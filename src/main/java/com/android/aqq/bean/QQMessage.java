package com.android.aqq.bean;

import android.database.Cursor;
import android.text.format.DateFormat;

/**
 * One message of a chat: who sent it, when (milliseconds) and its text (Html with face img tags).
 * PROJECTION order matches the Cursor constructor.
 */
public class QQMessage {
	public static final String PROJECTION[] = { "_id", "sender", "content", "send_time" };
	private int id;
	private int sender;
	private String message;
	private long sendTime;

	public QQMessage(int sender, long sendTime, String message) {
		this.sender = sender;
		this.sendTime = sendTime;
		this.message = message;
	}

	public QQMessage(Cursor cursor) {
		this(cursor.getInt(1), cursor.getLong(3), cursor.getString(2));
		this.id = cursor.getInt(0);
	}

	public String formatSendTime() {
		return DateFormat.format("yyyy-MM-dd kk:mm:ss", sendTime).toString();
	}

	public int getId() { return id; }
	public int getSender() { return sender; }
	public String getMessage() { return message; }
	public long getSendTime() { return sendTime; }
}
