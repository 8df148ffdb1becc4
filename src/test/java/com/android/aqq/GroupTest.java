/*
 * Exercises cluster 200001 as account 10001 sees it after a login with the true flag. It covers
 * the group list on the main screen, member data stored through QQData, and group chat both ways.
 * It also covers the block switch kept in preferences, member and info refreshes that fetch head
 * pictures, and reading the group back on the next login. setUp waits until the group is stored
 * with its 4 members, and group() reads the live copy in QQService.mQQGroupMap. One test installs
 * a provider that reorders the member list while the group is being saved.
 */
package com.android.aqq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.android.aqq.bean.ChatState;
import com.android.aqq.bean.QQGroup;
import com.android.aqq.bean.QQGroupMember;
import com.android.aqq.provider.QQData;
import com.android.aqq.provider.QQGroupMemberProvider;
import com.android.aqq.provider.QQGroupProvider;

import edu.tsinghua.lumaqq.qq.beans.ImMessage;
import edu.tsinghua.lumaqq.qq.packets.in.ClusterCommandReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.ReceiveIMPacket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** Groups with group messages on: list, members, chat, blocking and the info screen. */
@RunWith(RobolectricTestRunner.class)
public class GroupTest extends AppTest {

	@Before
	public void setUp() throws Exception {
		login(true);
		// Saving happens in the background after login, and the tests compare against the stored
		// copy, so each one waits for it first.
		host.waitFor("the group saved", 15000, new AndroidHost.Condition() {
			public boolean holds() {
				QQGroup saved = new QQData(main, 10001).getQQGroup(200001);
				return saved != null && saved.getMembers().size() == 4;
			}
		});
	}


	private QQGroup group() {
		return QQService.mQQGroupMap.get(200001);
	}

	@Test
	public void groupListMembersChatBlockingAndTheNextLogin() throws Exception {
		main.findViewById(R.id.btn_group).performClick();
		ListView groups = (ListView) main.findViewById(R.id.qqgroup_list_view);
		assertEquals(1, groups.getAdapter().getCount());
		assertEquals("测试群", groups.getAdapter().getItem(0).toString());
		QQGroup saved = new QQData(main, 10001).getQQGroup(200001);
		// Members carry their names in the group (王二 for 10002), not the buddy remark 二哥 that
		// ChatTest expects in private chats.
		assertEquals("王二", saved.getMemberName(10002));
		assertEquals("李四", saved.getMemberName(10004));
		assertEquals(1, saved.getMember(10003).getGender());

		// A member comes online and talks; the group's chat shows it and takes my answer.
		final Peer wang = new Peer(net, 10002, "pass2");
		// Status 20 is set first, so the explicit online-member query is what brings it back to
		// 10.
		group().getMember(10002).setStatus((byte) 20);
		QQService.client.cluster_GetOnlineMember(200001);
		wang.client.cluster_SendIM(200001, Arrays.asList(ImMessage.text("大家好")));
		host.waitFor("the group message", 10000, () -> QQService.mChatStateMap.containsKey(200001)
				&& group().getMember(10002).getStatus() == 10);
		assertEquals(1, QQService.mChatStateMap.get(200001).getUnread());
		// Drains any activity started earlier, so nextStarted returns the chat opened by the
		// click.
		shadowOf(main).getNextStartedActivity();
		groups.performItemClick(null, 0, 0);
		ChatWindowActivity chat = host.nextStarted();
		LinearLayout shown = (LinearLayout) chat.findViewById(R.id.LinearLayout);
		// The queued group message is drawn first, prefixed with the sender's group name.
		assertTrue(((TextView) shown.getChildAt(0)).getText().toString().startsWith("王二："));
		((EditText) chat.findViewById(R.id.TextSend)).setText("你好");
		chat.findViewById(R.id.ButtonSend).performClick();
		// The member gets group messages as event 16384, read from the clusterIM part rather than
		// normalIM.
		assertEquals("你好", ((ReceiveIMPacket) wang.await(16384).getSource()).clusterIM.messages.get(0).toString());

		// Blocked, with its chat closed: the group's messages are dropped; unblocked they come.
		groups.getOnItemLongClickListener().onItemLongClick(groups, null, 0, 0);
		// Item 2 of the long-press menu toggles blocking. The state is kept in the preference
		// named block plus the group id.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("block200001", false));
		// The chat state is removed, so that a message getting through would show up as a new
		// entry in the map.
		QQService.mChatStateMap.remove(200001);
		wang.client.cluster_SendIM(200001, Arrays.asList(ImMessage.text("屏蔽了")));
		// The private message goes out after the group one. Once it has arrived, the blocked group
		// message would have too, so its absence proves the block.
		wang.client.im_Send(10001, Arrays.asList(ImMessage.text("私聊")));
		host.waitFor("the later buddy message", 10000, () -> QQService.mChatStateMap.containsKey(10002));
		assertFalse(QQService.mChatStateMap.containsKey(200001));
		groups.getOnItemLongClickListener().onItemLongClick(groups, null, 0, 0);
		// The same menu item again turns blocking off.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		wang.client.cluster_SendIM(200001, Arrays.asList(ImMessage.text("没屏蔽")));
		host.waitFor("the group message again", 10000, () -> QQService.mChatStateMap.containsKey(200001));

		// The chat's menu refreshes the members, with their heads when asked.
		final File head = new File("/sdcard/.aQQData/heads/10004.png");
		head.delete();
		shadowOf(chat).clickMenuItem(R.id.menu_refresh_members);
		// The refresh runs only after the confirm button. The deleted head file coming back shows
		// that heads were fetched.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.waitFor("the member heads", 10000, () -> head.isFile());

		// The next login takes the group from the database.
		host.waitFor("the group saved again", 10000, () -> new QQData(main, 10001).getQQGroup(200001) != null);
		ContentValues cv = new ContentValues();
		cv.put("group_name", "本地群名");
		// Changes the name in the provider only, so seeing it after the relogin proves the group
		// was read from storage.
		main.getContentResolver().update(QQGroupProvider.CONTENT_URI, cv, "user=? and group_id=?",
				new String[] { "10001", "200001" });
		host.shutdown();
		host = new AndroidHost();
		net.loginToMain(host, 10001, "pass1", true);
		host.waitFor("the saved group", 10000, () -> group() != null && "本地群名".equals(group().getName()));
		assertEquals(4, group().getMembers().size());
	}

	/** Between two member rows the main thread moves a member that came online to the list's end. */
	public static class MovingMemberProvider extends QQGroupMemberProvider {
		/**
		 * The group's live member list, set by the test before the provider is installed.
		 */
		static List<QQGroupMember> members;

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Each row insert moves the first member to the end, changing the list while the save
			// walks it; the save must still write all 4 rows.
			members.add(members.remove(0));
			return super.insert(uri, values);
		}
	}

	@Test
	public void savingAGroupWritesEveryMemberWhileTheListChanges() throws Exception {
		MovingMemberProvider.members = group().getMembers();
		// Registers the subclass under the member provider's authority, so QQData's inserts go
		// through it.
		Robolectric.setupContentProvider(MovingMemberProvider.class, "com.android.aqq.qqgroupmember");
		QQData data = new QQData(main, 10001);
		// The stored group is removed first, so the member count below comes from this save alone.
		data.removeQQGroup(200001);
		data.saveQQGroup(group());
		assertEquals(4, data.getQQGroup(200001).getMembers().size());
	}

	@Test
	public void tempChatFromAMemberTheGroupListDoesNotHoldYet() throws Exception {
		// Member 10004 is dropped from the live list, so the temp message comes from someone the
		// app's group does not hold.
		group().getMembers().remove(group().getMember(10004));
		Peer li = new Peer(net, 10004, "pass4");
		li.client.cluster_GetTempSession(10001, 200001);
		byte[] token = ((ClusterCommandReplyPacket) li.await(64).getSource()).token;
		li.client.im_SendTempSession(10001, 200001, token, Arrays.asList(ImMessage.text("新来的")));
		host.waitFor("the temp chat", 10000, () -> QQService.mChatStateMap.containsKey(10004));
		// Even with no member entry to look up, the chat state is keyed and identified by the
		// sender's number.
		assertEquals(10004, QQService.mChatStateMap.get(10004).getId());
		assertEquals(ChatState.TEMP_CHAT, QQService.mChatStateMap.get(10004).getType());
	}

	@Test
	public void infoScreenShowsTheCacheAndRefreshesWithTheHead() throws Exception {
		ListView groups = (ListView) main.findViewById(R.id.qqgroup_list_view);
		groups.getOnItemLongClickListener().onItemLongClick(groups, null, 0, 0);
		// Item 0 of the long-press menu opens the info screen.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		final QQGroupInfoActivity info = host.nextStarted();
		assertEquals("测试群", ((TextView) info.findViewById(R.id.name)).getText().toString());
		assertEquals("300001", ((TextView) info.findViewById(R.id.external_id)).getText().toString());
		// The screen shows the notice with its \r characters removed.
		assertEquals(group().getNotice().replaceAll("\r", ""), ((TextView) info.findViewById(R.id.notice)).getText().toString());

		final File head = new File("/sdcard/.aQQData/heads/g300001.png");
		head.delete();
		// Replaces the cached info with an old name. The refresh must show 测试群 again and fetch the
		// head named after external id 300001.
		group().setClusterInfo(new edu.tsinghua.lumaqq.qq.beans.ClusterInfo() {
			{
				externalId = 300001;
				name = "旧名字";
			}
		});
		shadowOf(info).clickMenuItem(R.id.menu_refresh_info);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.waitFor("the refreshed info and head", 10000, () -> head.isFile()
				&& ((TextView) info.findViewById(R.id.name)).getText().toString().equals("测试群"));

		// Without a logged-in user the refresh is refused.
		QQService.client.logout();
		// After logout, the same menu item shows the not-logged-in toast instead of refreshing.
		shadowOf(info).clickMenuItem(R.id.menu_refresh_info);
		assertEquals("未登录，请重新登录。", ShadowToast.getTextOfLatestToast());
	}
}
