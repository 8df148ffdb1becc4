/*
 * Covers two paths: leaving the app from the login screen while chats are open, and the message
 * history screen. The first test has 10002 send a private and a group message, logs out, and
 * presses back on the login screen. It then checks that the screen and the service stay up until
 * QQData holds both chats, after which the service stops itself and the screen finishes. The
 * second test saves 45 messages directly through QQData and opens the history from the buddy's
 * long-press menu. It then walks paging, the date picker, the per-message menu, export and
 * remove-all.
 */
package com.android.aqq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.aqq.bean.QQMessage;
import com.android.aqq.provider.QQData;

import edu.tsinghua.lumaqq.qq.beans.ImMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/** Saving chats when the app is left from the login screen and the message history. */
@RunWith(RobolectricTestRunner.class)
public class MessageHistoryTest extends AppTest {


	@Test
	public void leavingFromTheLoginScreenSavesOpenChatsAndStopsTheService() throws Exception {
		// Each test here logs in itself, with a different argument.
		login(true);
		Peer wang = new Peer(net, 10002, "pass2");
		// The peer sends from 10002 to 10001 and to group 200001. The app keeps one chat state per
		// conversation, so the wait is for two entries in QQService.mChatStateMap.
		wang.client.im_Send(10001, Arrays.asList(ImMessage.text("私聊")));
		wang.client.cluster_SendIM(200001, Arrays.asList(ImMessage.text("群聊")));
		host.waitFor("both chats", 10000, new AndroidHost.Condition() {
			public boolean holds() {
				return QQService.mChatStateMap.size() == 2;
			}
		});

		shadowOf(main).clickMenuItem(R.id.menu_logout);
		LoginActivity login = host.nextStarted();
		// Back is sent as a full down/up pair, the way a real key press arrives.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		// The screen and the service stay until the chats are saved.
		assertFalse(login.isFinishing());
		assertFalse(shadowOf(host.service()).isStoppedBySelf());
		// A QQData for account 10001 reads back what the app saved; each query below must return
		// exactly one message.
		final QQData data = new QQData(login, 10001);
		host.waitFor("the chats saved", 10000, new AndroidHost.Condition() {
			public boolean holds() {
				return data.getMessages(10002, 1).size() == 1 && data.getGroupMessages(200001, 1).size() == 1;
			}
		});
		assertTrue(data.getMessages(10002, 1).get(0).getMessage().equals("私聊"));
		// The service stops itself only after the chats are saved, and the login screen finishes
		// after that.
		assertTrue(shadowOf(host.service()).isStoppedBySelf());
		host.waitFor("the login screen closed", 5000, () -> login.isFinishing());
	}

	/**
	 * Collects message TextViews in display order and skips headers starting with 日期：, so page
	 * sizes count messages only.
	 */
	private static List<TextView> messageViews(QQMessageActivity history) {
		LinearLayout layout = (LinearLayout) history.findViewById(R.id.LinearLayout);
		List<TextView> views = new ArrayList<TextView>();
		for (int i = 0; i < layout.getChildCount(); i++) {
			View v = layout.getChildAt(i);
			if (v instanceof TextView && !((TextView) v).getText().toString().startsWith("日期："))
				views.add((TextView) v);
		}
		return views;
	}

	@Test
	public void historyPagesDatesCopiesDeletesAndExports() throws Exception {
		login(false);
		// 45 messages, one every 2 hours back from now; the newest offers a phone number.
		long now = System.currentTimeMillis();
		List<QQMessage> saved = new ArrayList<QQMessage>();
		// i runs from 44 down to 0, so messages are saved oldest first. Even i comes from 10002
		// and odd i from 10001, and i == 0 is the newest message, stamped now.
		for (int i = 44; i >= 0; i--)
			saved.add(new QQMessage(i % 2 == 0 ? 10002 : 10001, now - i * 7200000L, i == 0 ? "电话13800010001" : "消息" + i));
		final QQData data = new QQData(main, 10001);
		data.saveMessages(10002, saved);

		// Opened from the buddy's long-press on the main screen.
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.user_list_view);
		list.expandGroup(2);
		int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0));
		// The long-press listener is called directly with the flat position of group 2's first
		// child. Item 2 of the menu that appears opens the history.
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		QQMessageActivity history = host.nextStarted();

		List<TextView> page = messageViews(history);
		// The history opens on the newest page, with the newest message last. 45 messages split
		// into pages of 20, 20 and 5.
		assertEquals(20, page.size());
		assertTrue(page.get(19).getText().toString().endsWith("电话13800010001"));
		Button previous = (Button) history.findViewById(R.id.ButtonPrevious);
		// Two steps back reach the oldest page, which holds the remaining 5.
		previous.performClick();
		previous.performClick();
		assertEquals(5, messageViews(history).size());
		// A third step back stays on the oldest page, whose first message is the oldest one, 消息44.
		previous.performClick();
		assertTrue(messageViews(history).get(0).getText().toString().endsWith("消息44"));
		// Next moves to a full page of 20 again.
		history.findViewById(R.id.ButtonNext).performClick();
		assertEquals(20, messageViews(history).size());

		// The date picker moves to the page that holds that day.
		Calendar day = Calendar.getInstance();
		// This is the oldest message's time, 44 × 7200000 ms = 88 hours before now. Picking its
		// day must show that day's 日期： header.
		day.setTimeInMillis(now - 44 * 7200000L);
		history.findViewById(R.id.ButtonDate).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
		picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		String header = "日期：" + android.text.format.DateFormat.format("yyyy/MM/dd", day);
		LinearLayout shown = (LinearLayout) history.findViewById(R.id.LinearLayout);
		boolean found = false;
		for (int i = 0; i < shown.getChildCount(); i++)
			found |= shown.getChildAt(i) instanceof TextView && ((TextView) shown.getChildAt(i)).getText().toString().equals(header);
		assertTrue(header, found);

		// Long-press: the phone number to the contacts, copy, delete.
		history.findViewById(R.id.ButtonNext).performClick();
		// The date jump leaves some page shown, so Next is pressed until the newest message is
		// last on a full page.
		while (messageViews(history).size() < 20 || !messageViews(history).get(19).getText().toString().endsWith("13800010001"))
			history.findViewById(R.id.ButtonNext).performClick();
		TextView newest = messageViews(history).get(19);
		newest.performLongClick();
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		// The menu size is kept so that copy and delete can be picked as the last two items. The
		// add-to-contacts item is found by its label instead of by a fixed index.
		int items = menu.getListView().getAdapter().getCount();
		int phone = 0;
		while (!menu.getListView().getAdapter().getItem(phone).toString().equals("添加 13800010001 到联系人"))
			phone++;
		shadowOf(menu).clickOnItem(phone);
		// Choosing the number starts an insert-or-edit contact intent carrying the number as its
		// phone extra.
		Intent contact = shadowOf(history).getNextStartedActivity();
		assertEquals(Intent.ACTION_INSERT_OR_EDIT, contact.getAction());
		assertEquals("13800010001", contact.getStringExtra("phone"));
		newest.performLongClick();
		// The second-to-last item copies the message text to the clipboard.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items - 2);
		ClipboardManager clipboard = (ClipboardManager) history.getSystemService(Context.CLIPBOARD_SERVICE);
		assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().endsWith("13800010001"));
		newest.performLongClick();
		// The last item deletes the message, leaving 44 of the 45 saved.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(items - 1);
		assertEquals(44, data.getMessages(10002, 0).size());

		// Export all, then delete all after confirming.
		shadowOf(history).clickMenuItem(R.id.menu_export_messages);
		// Export writes this file and then shows a dialog naming its path, so the wait is on that
		// dialog's message.
		final File file = new File("/sdcard/.aQQData/messages/10001/buddy/10002.xml");
		host.waitFor("the export", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).contains(file.getPath()));
		assertTrue(file.isFile());
		shadowOf(history).clickMenuItem(R.id.menu_remove_all);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(history.getString(R.string.info_remove_all_messages), shadowOf(confirm).getMessage().toString());
		// Confirming starts the removal; host.idle() runs pending work before the count is
		// checked.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.idle();
		assertEquals(0, data.getMessages(10002, 0).size());
	}
}
