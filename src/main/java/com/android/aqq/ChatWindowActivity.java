/*
 * Displays and sends the messages of one buddy, group or temp-session chat whose ChatState the
 * caller has already put in QQService.mChatStateMap. The window renders that state's message list
 * a piece at a time: mShown counts the entries already inflated, and showNewMessages appends the
 * rest on resume, after a send, and when the handler is told of an arrival. Typed text is split
 * into text and face fragments, sent through the client in the way the chat type needs, then added
 * locally as my own message. ChatState.currentChatId holds this chat's id only between onResume
 * and onPause.
 */
package com.android.aqq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.aqq.bean.ChatState;
import com.android.aqq.bean.QQBuddy;
import com.android.aqq.bean.QQGroup;
import com.android.aqq.bean.QQMessage;
import com.android.aqq.util.Utils;

import edu.tsinghua.lumaqq.qq.QQFace;
import edu.tsinghua.lumaqq.qq.beans.ImMessage;
import edu.tsinghua.lumaqq.qq.events.QQEvent;
import edu.tsinghua.lumaqq.qq.packets.in.ClusterCommandReplyPacket;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The chat window of the ChatState kept in QQService.mChatStateMap under the "buddyQQ" extra (a
 * buddy's number, or a group's cluster id). Its handler is registered in QQService.handlers under
 * "" + that id; the main screen hands it the messages that arrive, the service the temp-session
 * token (event 64).
 */
public class ChatWindowActivity extends Activity {
	/**
	 * Request code that matches the QQFaceActivity result in onActivityResult.
	 */
	private static final int REQUEST_FACE = 1;
	/** A face picked from QQFaceActivity stands in the typed text as [e012] until it is sent. */
	private static final Pattern FACE_PATTERN = Pattern.compile("\\[(e\\d{3})\\]");

	/**
	 * The chat id from the "buddyQQ" extra; it keys both mChatStateMap and this window's entry in
	 * QQService.handlers.
	 */
	private int mId;
	private int mMyQQ;
	private ChatState mChatState;
	private EditText mText;
	private LinearLayout mLinearLayout;
	private ScrollView mScrollView;
	private Html.ImageGetter mImageGetter;
	/**
	 * How many of mChatState's messages are already in mLinearLayout; it only grows, so each
	 * message is inserted once.
	 */
	private int mShown;
	/** A temp-session message waiting for its token. */
	private List<ImMessage> mPending;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mId = getIntent().getIntExtra("buddyQQ", 0);
		mMyQQ = getIntent().getIntExtra("myQQ", 0);
		mChatState = QQService.mChatStateMap == null ? null : QQService.mChatStateMap.get(mId);
		// With no state for the id, the window closes before inflating anything; onDestroy then
		// skips the handler removal, because nothing was registered.
		if (mChatState == null) {
			finish();
			return;
		}
		if (mChatState.getType() == ChatState.GROUP_CHAT) {
			setContentView(R.layout.group_chat_window);
			QQGroup group = mChatState.getQQGroup();
			((ImageView) findViewById(R.id.group_head)).setImageBitmap(group.getHeadImage(this));
			((TextView) findViewById(R.id.name)).setText(group.toString());
		} else {
			setContentView(R.layout.chat_window);
			QQBuddy buddy = mChatState.getBuddy();
			((ImageView) findViewById(R.id.buddy_head)).setImageBitmap(buddy.getHeadImage(this));
			((TextView) findViewById(R.id.buddy_name)).setText(buddy.toString());
			((TextView) findViewById(R.id.buddy_signature)).setText(buddy.getSignature());
			// Only buddy chats have the shake button; the shake is also added locally as my own
			// message.
			findViewById(R.id.btn_shake).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					QQService.client.im_SendShake(mId);
					addMine(getString(R.string.info_im_shake));
				}
			});
		}
		setTitle(mChatState.getName());
		mImageGetter = new FaceImageGetter(this);
		mText = (EditText) findViewById(R.id.TextSend);
		mLinearLayout = (LinearLayout) findViewById(R.id.LinearLayout);
		mScrollView = (ScrollView) findViewById(R.id.ScrollView01);
		findViewById(R.id.ButtonSend).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				send();
			}
		});
		findViewById(R.id.btn_emotion).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				startActivityForResult(new Intent(ChatWindowActivity.this, QQFaceActivity.class), REQUEST_FACE);
			}
		});
		// Registered last, after every view that showNewMessages touches has been found.
		QQService.handlers.put("" + mId, mHandler);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ChatState.currentChatId = mId;
		// Catches up on messages that arrived while the window was paused.
		showNewMessages();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ChatState.currentChatId = 0;
	}

	@Override
	protected void onDestroy() {
		if (mChatState != null)
			QQService.handlers.remove("" + mId);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The picked face code is wrapped as [code], the form FACE_PATTERN later turns into a face
		// fragment.
		if (requestCode == REQUEST_FACE && resultCode == RESULT_OK)
			mText.append("[" + data.getStringExtra("face") + "]");
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// msg.obj is not read here; only the list kept in mChatState is shown, so what counts
			// as new depends on that list.
			case 16384:
			case 16388:
			case 16398:
				showNewMessages();
				break;
			case 64:
				// The token is stored on the state so later sends skip the request, and a message
				// waiting in mPending goes out with it once.
				byte[] token = ((ClusterCommandReplyPacket) ((QQEvent) msg.obj).getSource()).token;
				mChatState.setTempSessionToken(token);
				if (mPending != null) {
					QQService.client.im_SendTempSession(mId, mChatState.getGroupId(), token, mPending);
					mPending = null;
				}
				break;
			}
		}
	};

	/** Splits the typed text into text and face fragments. */
	static List<ImMessage> toFragments(String text) {
		List<ImMessage> fragments = new ArrayList<ImMessage>();
		Matcher m = FACE_PATTERN.matcher(text);
		int start = 0;
		// Example: for "hi[e012]yo" with e012 accepted by getFaceIndex, the fragments are text
		// "hi", a face, and text "yo"; a code it rejects leaves start unmoved, so the bracket text
		// stays in the next text fragment.
		while (m.find()) {
			int face = QQFace.getFaceIndex(m.group(1));
			if (face < 0)
				continue;
			if (m.start() > start)
				fragments.add(ImMessage.text(text.substring(start, m.start())));
			fragments.add(ImMessage.face(face));
			start = m.end();
		}
		// Trailing text after the last face; an empty string gives an empty list.
		if (start < text.length())
			fragments.add(ImMessage.text(text.substring(start)));
		return fragments;
	}

	private void send() {
		String text = mText.getText().toString();
		// Empty input is ignored, so nothing is sent and nothing is added locally.
		if (text.length() == 0)
			return;
		List<ImMessage> fragments = toFragments(text);
		switch (mChatState.getType()) {
		case ChatState.GROUP_CHAT:
			QQService.client.cluster_SendIM(mId, fragments);
			break;
		case ChatState.TEMP_CHAT:
			// A temp session with a cluster member needs its token first (event 64).
			if (mChatState.getTempSessionToken() == null) {
				// The fragments wait here until the handler's event 64 sends them with the token.
				mPending = fragments;
				QQService.client.cluster_GetTempSession(mId, mChatState.getGroupId());
			} else {
				QQService.client.im_SendTempSession(mId, mChatState.getGroupId(),
						mChatState.getTempSessionToken(), fragments);
			}
			break;
		default:
			QQService.client.im_Send(mId, fragments);
			break;
		}
		mText.setText("");
		// The local copy is built from the same fragments that were sent, not from the raw typed
		// text.
		addMine(Utils.parseIMMessage(this, fragments));
	}

	private void addMine(String text) {
		// Stamped with my number and the current time, so insert() labels it as mine and gives it
		// the highlight background.
		mChatState.addMessage(new QQMessage(mMyQQ, System.currentTimeMillis(), text), false);
		showNewMessages();
	}

	/** Shows the messages not shown yet; the open window's chat has nothing unread. */
	private void showNewMessages() {
		List<QQMessage> messages = mChatState.getMessages();
		// Holding the state's monitor keeps code that locks the same object from changing the list
		// between the size check and the get.
		synchronized (mChatState) {
			for (; mShown < messages.size(); mShown++)
				insert(messages.get(mShown));
		}
		// Everything in the list is now on screen, so this chat's unread count is cleared.
		mChatState.resetNewMessageCount();
		// Posted so the scroll runs after the newly added views are laid out, reaching the newest
		// message.
		mScrollView.post(new Runnable() {
			public void run() {
				mScrollView.fullScroll(View.FOCUS_DOWN);
			}
		});
	}

	private void insert(QQMessage message) {
		TextView text = (TextView) LayoutInflater.from(this).inflate(R.layout.chat_text_view, null);
		String sender;
		// The label is "我" for my own messages, the member's group name in a group chat, and the
		// buddy's name otherwise.
		if (message.getSender() == mMyQQ)
			sender = "我";
		else if (mChatState.getType() == ChatState.GROUP_CHAT)
			sender = mChatState.getQQGroup().getMemberName(message.getSender());
		else
			sender = mChatState.getBuddy().toString();
		String html = sender + "：[" + message.formatSendTime() + "]\n" + message.getMessage();
		// Newlines become <br> because Html.fromHtml treats a plain newline as a space; img tags
		// are resolved by FaceImageGetter.
		text.setText(Html.fromHtml(html.replaceAll("\n", "<br>"), mImageGetter, null));
		text.setBackgroundResource(message.getSender() == mMyQQ ? R.drawable.chat_text_highlight_background
				: R.drawable.chat_text_background);
		mLinearLayout.addView(text);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only group chats have a menu; returning false shows none.
		if (mChatState.getType() != ChatState.GROUP_CHAT)
			return false;
		getMenuInflater().inflate(R.menu.menu_group_chat, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh_members) {
			final QQGroup group = mChatState.getQQGroup();
			// Yes refreshes the members and downloads their heads, No refreshes them without
			// heads, and Cancel does nothing.
			new AlertDialog.Builder(this).setTitle(R.string.title_refresh_members)
					.setMessage(R.string.info_download_member_heads)
					.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							refreshMembers(group, true);
						}
					}).setNeutralButton(R.string.button_no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							refreshMembers(group, false);
						}
					}).setNegativeButton(R.string.button_cancel, null).show();
		}
		return super.onOptionsItemSelected(item);
	}

	/** Runs the group's info chain again; SaveQQGroupTask reads the download-heads flag. */
	private void refreshMembers(QQGroup group, boolean downloadHeads) {
		// The flag is set before the request, so the chain that cluster_GetInfo starts can read
		// it.
		group.setDownloadHeads(downloadHeads);
		QQService.client.cluster_GetInfo(group.getClusterId(), 0);
	}
}
