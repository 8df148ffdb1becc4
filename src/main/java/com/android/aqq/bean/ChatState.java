/*
 * Holds one conversation (a buddy chat, a group chat or a temporary chat) with its message list,
 * this chat's unread count, and a static unread total shared by every instance. The constructor
 * used fixes the type, and the type decides whether getId and getName read the buddy or the group.
 * addMessage appends a message and, when it is flagged new, raises both counts;
 * resetNewMessageCount takes this chat's count back out of the total and zeroes it. When a
 * ViewHolder is attached, both methods write the current count into its mMessage view as "(n)".
 */
package com.android.aqq.bean;

import android.text.format.DateFormat;

import java.util.LinkedList;
import java.util.List;

public class ChatState {
	public static final int BUDDY_CHAT = 1;
	public static final int GROUP_CHAT = 2;
	public static final int TEMP_CHAT = 3;
	public static int currentChatId;
	private QQBuddy buddy = null;
	private QQGroup qqGroup = null;
	private long updateTime;
	private List<QQMessage> messageList;
	private int type;
	private int unread;
	private int groupId;
	private ViewHolder mHolder;
	private boolean isFresh;
	private byte[] tempSessionToken;
	private byte[] authInfo;
	/**
	 * Sum of unread counts across all chats, guarded by the ChatState.class lock, which the static
	 * synchronized accessors below also take.
	 */
	private static int totalUnread;

	public ChatState(QQBuddy buddy) {
		this.buddy = buddy;
		this.type = BUDDY_CHAT;
		messageList = new LinkedList<QQMessage>();
		this.unread = 0;
		isFresh = true;
	}

	/**
	 * Temporary chat with a buddy; only this constructor sets groupId, so it stays 0 for the other
	 * types.
	 */
	public ChatState(QQBuddy buddy, int groupId) {
		this.buddy = buddy;
		messageList = new LinkedList<QQMessage>();
		this.unread = 0;
		isFresh =  true;
		this.groupId = groupId;
		this.type = TEMP_CHAT;
	}
	public ChatState(QQGroup qqGroup) {
		this.qqGroup = qqGroup;
		this.type = GROUP_CHAT;
		messageList = new LinkedList<QQMessage>();
		this.unread = 0;
		isFresh = true;
	}

	public int getUnread() {
		return unread;
	}

	/**
	 * Takes the instance lock, then the class lock for the total. updateTime follows the message
	 * added last, even if it is not new. Example: a new message with unread at 2 makes it 3 and
	 * shows "(3)".
	 */
	public synchronized void addMessage(QQMessage message, boolean isNew) {
		this.messageList.add(message);
		this.updateTime = message.getSendTime();
		if (isNew) {
			this.unread++;
			synchronized (ChatState.class) {
				totalUnread++;
			}
			if (mHolder != null) {
				mHolder.mMessage.setText("(" + unread + ")");
			}
		}
	}

	/**
	 * Subtracting only this chat's share keeps the other chats' unread in the total. The clamp
	 * covers a total already cleared by resetTotalUnread: a total of 0 and unread of 3 gives -3,
	 * which is stored as 0.
	 */
	public synchronized void resetNewMessageCount() {
		synchronized (ChatState.class) {
			totalUnread = totalUnread - unread;
			if (totalUnread < 0) {
				totalUnread = 0;
			}
		}
		this.unread = 0;
		if(mHolder!=null){
			mHolder.mMessage.setText("("+unread+")");
		}
	}

	/**
	 * Returns the QQ number for buddy and temporary chats and the cluster id for group chats; any
	 * other type value yields 0.
	 */
	public int getId() {
		int qq = 0;
		switch (type) {
		case BUDDY_CHAT:
			qq = buddy.getQQ();
			break;
		case GROUP_CHAT:
			qq = qqGroup.getClusterId();
			break;
		case TEMP_CHAT:
			qq = buddy.getQQ();
			break;
		}
		return qq;
	}

	/**
	 * Reads the buddy, which the group constructor leaves null.
	 */
	public String getNick() {
		return this.buddy.getNick();
	}


	public List<QQMessage> getMessages() {
		return messageList;
	}

	public String getName() {
		return type==BUDDY_CHAT?buddy.toString():type==GROUP_CHAT?qqGroup.toString():buddy.toString();
	}

	public QQBuddy getBuddy() {
		return buddy;
	}

	public void setBuddy(QQBuddy buddy) {
		this.buddy = buddy;
	}

	public void setQQGroup(QQGroup qqGroup) {
		this.qqGroup = qqGroup;
	}

	public int getType() {
		return type;
	}

	public QQGroup getQQGroup() {
		return qqGroup;
	}

	public ViewHolder getHolder() {
		return mHolder;
	}

	public void setHolder(ViewHolder holder) {
		this.mHolder = holder;
	}

	public boolean isFresh() {
		return isFresh;
	}

	public void setFresh(boolean isFresh) {
		this.isFresh = isFresh;
	}

	/**
	 * Returns null when no message has been added; otherwise returns the text of the message
	 * appended last.
	 */
	public String getLastMessage(){
		int size = messageList.size();
		String msg = null;
		if(size>0){
			QQMessage qqmessage = messageList.get(size-1);
			msg = qqmessage.getMessage();
		}
		return msg;
	}

	public byte[] getTempSessionToken() {
		return tempSessionToken;
	}

	public void setTempSessionToken(byte[] tempSessionToken) {
		this.tempSessionToken = tempSessionToken;
	}

	public int getGroupId() {
		return groupId;
	}

	public void setGroupId(int groupId) {
		this.groupId = groupId;
	}

	public byte[] getAuthInfo() {
		return authInfo;
	}

	public void setAuthInfo(byte[] authInfo) {
		this.authInfo = authInfo;
	}

	public static synchronized int getTotalUnread() {
		return totalUnread;
	}

	public static synchronized void resetTotalUnread(){
		totalUnread = 0;
	}

	public String getUpdateTime() {
		// Formats the time of day with seconds. Before any message is added, updateTime is 0 and
		// the epoch is formatted.
		return DateFormat.format("kk:mm:ss", updateTime).toString();
	}
}
