package com.android.aqq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.aqq.bean.QQBuddy;
import com.android.aqq.provider.QQData;

import edu.tsinghua.lumaqq.qq.packets.in.FriendAddedPacket;
import edu.tsinghua.lumaqq.qq.packets.in.SystemNotificationPacket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The buddy info screen and friend requests. */
@RunWith(RobolectricTestRunner.class)
public class BuddyTest extends AppTest {

	@Before
	public void setUp() throws Exception {
		login(false);
		// Waiting until buddy 10009 is stored with the remark 老周 makes sure the download has
		// finished before any test reads the list or the database.
		host.waitFor("the download", 15000, () -> new QQData(main, 10001).getBuddy(10009) != null
				&& "老周".equals(new QQData(main, 10001).getBuddy(10009).getName()));
	}


	private String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void infoScreenShowsTheBuddyAndRefreshesFromTheServer() throws Exception {
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.user_list_view);
		// The group at index 2 must be expanded before its child has a flat list position.
		list.expandGroup(2);
		int pos = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0));
		final QQBuddy buddy = (QQBuddy) list.getExpandableListAdapter().getChild(2, 0);
		list.getOnItemLongClickListener().onItemLongClick(list, null, pos, 0);
		// The second entry of the long-press dialog must start BuddyInfoActivity, or the cast on
		// the next line fails.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		final BuddyInfoActivity info = host.nextStarted();
		assertEquals(buddy.getNick(), text(info, R.id.nick));
		assertEquals(buddy.getName(), text(info, R.id.name));
		assertEquals(buddy.getSignature(), text(info, R.id.signature));

		// Stale values make the refresh prove itself; otherwise the screen could already show the
		// server's values and the wait would pass at once.
		buddy.setName("旧备注");
		buddy.setSignature("旧签名");
		// The expected values are read from the server before the refresh, so they do not depend
		// on the app.
		final String remark = net.server.getRemark(10001, buddy.getQQ());
		final String signature = net.server.getSignature(buddy.getQQ());
		shadowOf(info).clickMenuItem(R.id.menu_refresh_info);
		host.waitFor("the refreshed info", 10000, () -> text(info, R.id.name).equals(remark)
				&& text(info, R.id.signature).equals(signature) && text(info, R.id.description).contains("手机："));
		final QQData data = new QQData(main, 10001);
		// The database is polled on its own, so the test does not assume the save happens together
		// with the screen update.
		host.waitFor("the info saved", 10000, () -> data.getBuddy(buddy.getQQ()) != null
				&& remark.equals(data.getBuddy(buddy.getQQ()).getName())
				&& signature.equals(data.getBuddy(buddy.getQQ()).getSignature()));
	}

	private QQDialogActivity openRequest(int from) throws Exception {
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// The notification's id is the asker's number, 10004.
		host.waitFor("the request", 10000, () -> shadowOf(nm).getNotification(from) != null);
		Notification request = shadowOf(nm).getNotification(from);
		assertEquals("好友请求", shadowOf(request).getContentTitle().toString());
		// Launching the saved intent of the content intent does what a tap on the notification
		// would.
		return host.launch(host.savedIntent(request.contentIntent));
	}

	@Test
	public void approvedRequestAddsTheFriendToTheChosenGroupWithItsRemark() throws Exception {
		final Peer li = new Peer(net, 10004, "pass4");
		li.client.user_Add(10001, "我是李四");
		QQDialogActivity request = openRequest(10004);
		assertEquals("我是李四", text(request, R.id.request_info_edit));
		request.findViewById(R.id.approve_button).performClick();

		// Peeking leaves the intent queued, so its ACTION extra of 2 can be checked before
		// nextStarted consumes it.
		host.waitFor("the added friend's dialog", 10000, () -> shadowOf(host.app()).peekNextStartedActivity() != null);
		Intent next = shadowOf(host.app()).peekNextStartedActivity();
		assertEquals(2, next.getIntExtra("ACTION", 0));
		QQDialogActivity added = host.nextStarted();
		((Spinner) added.findViewById(R.id.group_spinner)).setSelection(1);
		((EditText) added.findViewById(R.id.remark_edit)).setText("小李");
		added.findViewById(R.id.confirm_button).performClick();

		// The peer must receive event 12291, and its FriendAddedPacket must name 10001.
		assertEquals(10001, ((FriendAddedPacket) li.await(12291).getSource()).friend);
		host.waitFor("the server's list", 10000, () -> net.server.getFriendGroup(10001, 10004) == 1
				&& "小李".equals(net.server.getRemark(10001, 10004)));
		// The new buddy must sit in child list 2 under the same object as the map's; contains
		// falls back to identity because QQBuddy does not override equals.
		assertTrue(host.service().getChildData().get(2).contains(QQService.mBuddyMap.get(10004)));
		// The new friend's nick and signature come from the server, to the list and the database.
		final QQData data = new QQData(main, 10001);
		host.waitFor("the friend's info", 10000, () -> data.getBuddy(10004) != null
				&& "李四".equals(data.getBuddy(10004).getNick()) && "只在群里说话".equals(data.getBuddy(10004).getSignature()));
		QQBuddy buddy = QQService.mBuddyMap.get(10004);
		assertEquals("李四", buddy.getNick());
		assertEquals("只在群里说话", buddy.getSignature());
		QQBuddy saved = data.getBuddy(10004);
		// The remark and group come from the choices made in the dialog: 小李 and spinner position
		// 1.
		assertEquals("小李", saved.getName());
		assertEquals(1, saved.getGroup());
	}

	@Test
	public void cancelOnlyClosesAndRejectTellsTheAsker() throws Exception {
		Peer li = new Peer(net, 10004, "pass4");
		li.client.user_Add(10001, "加个好友");
		QQDialogActivity request = openRequest(10004);
		// The intent is kept so the same request can be opened again after cancel finishes the
		// activity.
		Intent again = request.getIntent();
		request.findViewById(R.id.cancel_button).performClick();
		assertTrue(request.isFinishing());

		request = host.launch(again);
		request.findViewById(R.id.reject_button).performClick();
		// Rejecting must send the peer event 28678 whose SystemNotificationPacket comes from
		// 10001.
		assertEquals(10001, ((SystemNotificationPacket) li.await(28678).getSource()).from);
		assertNull(li.find(12291));
		// After the rejection the peer has no 12291 event, and the server still reports -1 for
		// 10004 in 10001's groups.
		assertEquals(-1, net.server.getFriendGroup(10001, 10004));
	}
}
