/*
 * Drives the logged-in main screen under Robolectric against the QQ server in net, with
 * HostSearchManager registered as a shadow for the search test. Each test starts from
 * login(false). It then acts through views, dialogs and menu items, and polls with host.waitFor
 * until a server round trip shows on screen, in net.server or in a Peer's events. The helpers read
 * the buddy list through its adapter, so assertions go by group and child index rather than by
 * view position. Buddy status and login state are also read straight from QQService's static
 * mBuddyMap and user.
 */
package com.android.aqq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.preference.ListPreference;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.aqq.bean.QQBuddy;

import edu.tsinghua.lumaqq.qq.packets.in.ReceiveIMPacket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

/** The main screen, its search, preferences and logout. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostSearchManager.class)
public class MainScreenTest extends AppTest {

	@Before
	public void setUp() throws Exception {
		// Every test here starts logged in, and the helpers below read their views from main.
		login(false);
	}


	/**
	 * Reads a main-screen label afresh on each call, so waitFor conditions that call it again and
	 * again always see the latest text.
	 */
	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Asks the list for its adapter on every call rather than keeping one, so the helpers follow
	 * whatever adapter the list holds at that moment.
	 */
	private ExpandableListAdapter buddyList() {
		return ((ExpandableListView) main.findViewById(R.id.user_list_view)).getExpandableListAdapter();
	}

	/**
	 * Builds a fresh group view with no convertView and no parent just to read its name label. For
	 * example, group 0 reads "在线好友 (1/1)" while one friend is online.
	 */
	private String groupHeader(int group) {
		return ((TextView) buddyList().getGroupView(group, false, null, null).findViewById(R.id.name)).getText().toString();
	}

	/**
	 * Returns child 0 of the first group whose toString equals groupName and that has children.
	 * Returns null when no such group exists or every matching group is empty.
	 */
	private QQBuddy firstOf(String groupName) {
		ExpandableListAdapter adapter = buddyList();
		for (int g = 0; g < adapter.getGroupCount(); g++) {
			if (adapter.getGroup(g).toString().equals(groupName) && adapter.getChildrenCount(g) > 0)
				return (QQBuddy) adapter.getChild(g, 0);
		}
		return null;
	}

	@Test
	public void showsMeAndMyBuddiesKeptCurrent() throws Exception {
		// The first wait needs three things: the server's signature for 10001 shown, the status
		// line reading name plus 在线, and the 同学 group holding at least one buddy. That last part
		// means firstOf no longer returns null in the wait below.
		host.waitFor("my signature", 10000, new AndroidHost.Condition() {
			public boolean holds() {
				return text(R.id.user_signature).equals(net.server.getSignature(10001))
						&& text(R.id.user_info).equals("小明 (在线)") && firstOf("同学") != null;
			}
		});

		// A friend logging in elsewhere goes online and to the top of its group.
		Peer zhang = new Peer(net, 10003, "pass3");
		// Peer's constructor returns only after the friend's login-ok event arrives. The app then
		// has to move 10003 to the top of 同学 with status 10.
		host.waitFor("三儿 online first", 10000, new AndroidHost.Condition() {
			public boolean holds() {
				QQBuddy first = firstOf("同学");
				return first.getQQ() == 10003 && first.getStatus() == 10;
			}
		});
		// Group 0 counts online friends; with only 三儿 online it reads 1/1, and its single child is
		// 10003.
		assertEquals("在线好友 (1/1)", groupHeader(0));
		assertEquals(10003, ((QQBuddy) buddyList().getChild(0, 0)).getQQ());

		// My status goes to the server and comes back.
		main.findViewById(R.id.user_info).performClick();
		// Item 2 of the status dialog is the choice that makes the label read 离开 and the server
		// store 30 for 10001.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		host.waitFor("away", 10000, new AndroidHost.Condition() {
			public boolean holds() {
				return text(R.id.user_info).equals("小明 (离开)");
			}
		});
		// The status change also swaps the icon of notification 0 to the away drawable.
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(R.drawable.message_away, shadowOf(nm).getNotification(0).icon);
		assertEquals(30, net.server.getStatus(10001));

		// My signature: set, seen by the friend, then deleted.
		main.findViewById(R.id.user_signature).performClick();
		// The signature dialog's EditText is filled and confirmed with the positive button. The
		// wait covers the trip to the server before the label changes.
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(edit).getView().findViewById(R.id.edit)).setText("新的签名");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.waitFor("the new signature", 10000, new AndroidHost.Condition() {
			public boolean holds() {
				return text(R.id.user_signature).equals("新的签名");
			}
		});
		// zhang.await(12312) waits up to 10 seconds for the friend's signature-changed event,
		// whose source packet carries the new text.
		assertEquals("新的签名", ((ReceiveIMPacket) zhang.await(12312).getSource()).signature);
		main.findViewById(R.id.user_signature).performClick();
		edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(edit).getView().findViewById(R.id.edit)).setText("");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.waitFor("no signature", 10000, new AndroidHost.Condition() {
			public boolean holds() {
				return text(R.id.user_signature).equals("") && net.server.getSignature(10001).equals("");
			}
		});

		// The friend logs out: offline again.
		zhang.logout();
		// Reads the static QQService.mBuddyMap directly, waiting for 10003's status to reach 20
		// after the friend logs out.
		host.waitFor("三儿 offline", 10000, new AndroidHost.Condition() {
			public boolean holds() {
				return QQService.mBuddyMap.get(10003).getStatus() == 20;
			}
		});
		// With no friend online, group 0 drops to 0/0.
		assertEquals("在线好友 (0/0)", groupHeader(0));

		// Tapping a buddy opens its chat.
		ExpandableListView list = (ExpandableListView) main.findViewById(R.id.user_list_view);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// Group 2 is expanded so its children get flat positions, which performItemClick needs.
		list.expandGroup(2);
		// Drains any activity started earlier, so the next call returns the chat intent.
		shadowOf(main).getNextStartedActivity();
		list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(2, 0)), 0);
		Intent chat = shadowOf(main).getNextStartedActivity();
		assertEquals(ChatWindowActivity.class.getName(), chat.getComponent().getClassName());
		// The chat intent carries the clicked buddy's number as buddyQQ and the logged-in account
		// 10001 as myQQ.
		assertEquals(((QQBuddy) adapter.getChild(2, 0)).getQQ(), chat.getIntExtra("buddyQQ", 0));
		assertEquals(10001, chat.getIntExtra("myQQ", 0));
	}

	@Test
	public void searchFromTheMenuListsMatchingBuddiesAndSuggestions() throws Exception {
		// Search reads buddies that the app stores through QQData for account 10001. The test
		// waits until 老周 matches one buddy and "100" matches seven before it opens search.
		host.waitFor("the buddies saved", 15000, new AndroidHost.Condition() {
			public boolean holds() {
				com.android.aqq.provider.QQData data = new com.android.aqq.provider.QQData(main, 10001);
				return data.queryBuddys("老周").size() == 1 && data.queryBuddys("100").size() == 7;
			}
		});
		shadowOf(main).clickMenuItem(R.id.menu_search);
		// host.search returns the results activity for the query; here 哥 matches only 10002.
		SearchQueryResults results = host.search("哥");
		ListView list = (ListView) results.findViewById(R.id.result_list_view);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(10002, ((QQBuddy) list.getAdapter().getItem(0)).getQQ());

		// The suggestion provider takes "100" as its selection argument and returns one row per
		// matching buddy, seven here. Each row is titled "name (100xx)".
		Cursor c = main.getContentResolver().query(Uri.parse("content://com.android.aqq.SuggestionProvider/search_suggest_query"),
				null, null, new String[] { "100" }, null);
		assertEquals(7, c.getCount());
		c.moveToFirst();
		assertTrue(c.getString(c.getColumnIndex("suggest_text_1")).matches(".+ \\(100\\d\\d\\)"));
		c.close();
	}

	@Test
	public void preferencesHoldTheKeysTheCodeReads() throws Exception {
		// Face themes are the folders beside "default", each listed once.
		File[] themes = { new File("/sdcard/.aQQData/faces/t1"), new File("/sdcard/.aQQData/faces/t2") };
		// The theme folders must exist while MainPref builds its list, and they are removed right
		// after it starts.
		for (File theme : themes)
			theme.mkdirs();
		shadowOf(main).clickMenuItem(R.id.menu_preference);
		MainPref pref = host.nextStarted();
		for (File theme : themes)
			theme.delete();
		// Every key named here must exist in the preference screen; the key doubles as the
		// assertion message.
		for (String key : new String[] { "faces_preference", "status_preference", "sig_auto_update_preference",
				"sig_update_inteval_preference", "MUTE_LOGIN" })
			assertNotNull(key, pref.findPreference(key));
		CharSequence[] faces = ((ListPreference) pref.findPreference("faces_preference")).getEntries();
		// Entries are sorted before comparing, so directory listing order doesn't matter. The list
		// must hold default, t1 and t2, each exactly once.
		assertEquals("[default, t1, t2]", Arrays.toString(Arrays.stream(faces).map(Object::toString).sorted().toArray()));
	}

	@Test
	public void logoutReturnsToTheLoginScreenWhereAnotherAccountLogsIn() throws Exception {
		// Logout starts the login screen and clears the logged-in flag at once, while the server
		// sees 10001 go offline later.
		shadowOf(main).clickMenuItem(R.id.menu_logout);
		LoginActivity login = host.nextStarted();
		assertFalse(QQService.user.isLoggedIn());
		host.waitFor("offline on the server", 5000, new AndroidHost.Condition() {
			public boolean holds() {
				return !net.server.isOnline(10001);
			}
		});

		// The next account's own signature shows, though the switch clears the last one's data.
		QQNetwork.typeAndLogin(login, "10002", "pass2", false, false);
		// main is replaced with the new account's screen so that text() reads from it.
		main = QQNetwork.awaitMainScreen(host);
		// The expected name and signature are what the server data holds for 10002.
		host.waitFor("the other account's signature", 10000, () -> text(R.id.user_info).equals("王小二 (在线)")
				&& text(R.id.user_signature).equals("努力学习，天天向上"));
	}
}
