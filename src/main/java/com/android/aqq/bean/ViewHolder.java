/*
 * Holds the views of one list row; ChatState writes its unread count into mMessage.
 */
package com.android.aqq.bean;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {
	public TextView mNick;
	public TextView mQQ;
	public TextView mTime;
	public TextView mMessage;
	public ImageView mUserHead;
	public ImageView imageView;
	public TextView mUnread;
	public TextView mStatus;
}
