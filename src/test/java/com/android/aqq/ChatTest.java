/*
 * Drives ChatWindowActivity under Robolectric against a test network in which each Peer is a
 * second logged-in account. Every test first logs in as account 10001, the account the peers send
 * to. openChat registers a ChatState in QQService.mChatStateMap before it launches the window, and
 * results are read from the last child of the window's message LinearLayout. Peer messages arrive
 * off the test thread, so the window and the unread counters are polled through host.waitFor.
 * Messages the window sends are checked by awaiting the matching event on the peer.
 */
package com.android.aqq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.aqq.bean.ChatState;

import edu.tsinghua.lumaqq.qq.beans.ImMessage;
import edu.tsinghua.lumaqq.qq.events.QQEvent;
import edu.tsinghua.lumaqq.qq.packets.in.ClusterCommandReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.ReceiveIMPacket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** Chat windows: text, faces and shakes both ways, temp chats with cluster members. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest extends AppTest {

	@Before
	public void setUp() throws Exception {
		// Runs before each test, so every chat below starts from a live session.
		login(false);
	}


	private ChatWindowActivity openChat(int qq) throws Exception {
		// An existing entry is reused rather than replaced. This keeps messages that arrived
		// before the window opened, which the closed-window test relies on.
		if (!QQService.mChatStateMap.containsKey(qq))
			QQService.mChatStateMap.put(qq, new ChatState(QQService.mBuddyMap.get(qq)));
		// The extras name the chat partner and the logged-in account 10001, which the peers
		// address their messages to.
		return host.launch(new Intent(main, ChatWindowActivity.class).putExtra("buddyQQ", qq).putExtra("myQQ", 10001));
	}

	private void send(ChatWindowActivity chat, String text) {
		((EditText) chat.findViewById(R.id.TextSend)).setText(text);
		chat.findViewById(R.id.ButtonSend).performClick();
	}

	/** The last message view of the window. */
	private static TextView last(Activity chat) {
		LinearLayout messages = (LinearLayout) chat.findViewById(R.id.LinearLayout);
		// This needs at least one message view. On an empty layout getChildAt(-1) returns null,
		// and the caller then fails on getText, so waitForLast checks the count first.
		return (TextView) messages.getChildAt(messages.getChildCount() - 1);
	}

	private static List<ImMessage> received(QQEvent e) {
		// Casts the event source to ReceiveIMPacket and returns the fragments of its normalIM
		// part; an event with another source type fails the cast.
		return ((ReceiveIMPacket) e.getSource()).normalIM.messages;
	}

	private void waitForLast(final Activity chat, final String text) throws Exception {
		// Polls for up to 10000 ms until the newest message view contains the text. The child
		// count is tested first because last() has no view to return while the layout is empty.
		host.waitFor(text, 10000, new AndroidHost.Condition() {
			public boolean holds() {
				return ((LinearLayout) chat.findViewById(R.id.LinearLayout)).getChildCount() > 0
						&& last(chat).getText().toString().contains(text);
			}
		});
	}

	@Test
	public void textFacesAndShakesGoBothWays() throws Exception {
		Peer wang = new Peer(net, 10002, "pass2");
		final ChatWindowActivity chat = openChat(10002);

		// The empty text also goes through the send button; the child count of one below shows it
		// added no message view.
		send(chat, "");
		send(chat, "你好");
		// The peer gets the typed text as a single fragment whose string form equals it.
		assertEquals("你好", received(wang.await(16388)).get(0).toString());
		// The window prefixes the user's own messages with 我：.
		assertTrue(last(chat).getText().toString().startsWith("我："));
		assertEquals(1, ((LinearLayout) chat.findViewById(R.id.LinearLayout)).getChildCount());

		// A face picked in the face grid goes out as a face fragment and shows as its picture.
		chat.findViewById(R.id.btn_emotion).performClick();
		// The face button starts the picker for a result. The shadow hands back that intent, so
		// the test launches QQFaceActivity itself and later feeds its result back by hand.
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		QQFaceActivity faces = host.launch(pick);
		GridView grid = (GridView) faces.findViewById(R.id.grid);
		// Picking grid position 12 must produce a fragment whose getFace() is 12, as asserted
		// below.
		grid.performItemClick(null, 12, 12);
		shadowOf(chat).receiveResult(pick, shadowOf(faces).getResultCode(), shadowOf(faces).getResultIntent());
		// Clears earlier events so that await returns the face message, not the text sent before
		// it.
		wang.events.clear();
		chat.findViewById(R.id.ButtonSend).performClick();
		ImMessage face = received(wang.await(16388)).get(0);
		assertEquals(2, face.getType());
		assertEquals(12, face.getFace());
		// The sent face is drawn as an ImageSpan with a loaded drawable, not as text.
		ImageSpan[] shown = ((Spanned) last(chat).getText()).getSpans(0, last(chat).length(), ImageSpan.class);
		assertNotNull(shown[0].getDrawable());

		// What the buddy sends shows in the open window at once: a face and a shake.
		wang.client.im_Send(10001, Arrays.asList(ImMessage.face(3)));
		// The buddy's lines start with the name the window shows for 10002, 二哥, the remark
		// DownloadTest also expects.
		host.waitFor("the buddy's face", 10000, new AndroidHost.Condition() {
			public boolean holds() {
				return last(chat).getText().toString().startsWith("二哥");
			}
		});
		// Exactly one image span: a single face fragment shows as one picture.
		assertEquals(1, ((Spanned) last(chat).getText()).getSpans(0, last(chat).length(), ImageSpan.class).length);
		wang.client.im_SendShake(10001);
		// An incoming shake shows in the window as the info_im_shake string.
		waitForLast(chat, main.getString(R.string.info_im_shake));
		// Clears the events again, so the await below returns the shake the button sends and not
		// the earlier face.
		wang.events.clear();
		chat.findViewById(R.id.btn_shake).performClick();
		assertEquals(0xaf, ((ReceiveIMPacket) wang.await(16388).getSource()).normalHeader.type);
		// The window was open while every message arrived, so none of them counts as unread.
		assertEquals(0, ChatState.getTotalUnread());
	}

	@Test
	public void closedWindowCountsUnreadAndStrangersOpenChats() throws Exception {
		Peer wang = new Peer(net, 10002, "pass2");
		// No window is open for 10002 yet, so the message only raises the unread count that the
		// main screen shows as (1).
		wang.client.im_Send(10001, Arrays.asList(ImMessage.text("在吗")));
		host.waitFor("an unread message", 10000, new AndroidHost.Condition() {
			public boolean holds() {
				return ((TextView) main.findViewById(R.id.unread)).getText().toString().equals("(1)");
			}
		});
		assertEquals(1, QQService.mChatStateMap.get(10002).getUnread());

		// Account 10004 is not a buddy, yet its message still creates a chat state and a buddy-map
		// entry marked as not a friend.
		Peer li = new Peer(net, 10004, "pass4");
		li.client.im_Send(10001, Arrays.asList(ImMessage.text("陌生人")));
		host.waitFor("the stranger's chat", 10000, new AndroidHost.Condition() {
			public boolean holds() {
				return QQService.mChatStateMap.containsKey(10004);
			}
		});
		assertFalse(QQService.mBuddyMap.get(10004).isFriend());
		// Two unread messages, one from each sender.
		assertEquals(2, ChatState.getTotalUnread());

		// Opening the chat shows the message and clears its count.
		ChatWindowActivity chat = openChat(10002);
		// openChat keeps the existing state, so the queued message is drawn and its count reset.
		// The total drops from 2 to 1, which leaves the stranger's message.
		assertTrue(last(chat).getText().toString().endsWith("在吗"));
		assertEquals(0, QQService.mChatStateMap.get(10002).getUnread());
		assertEquals(1, ChatState.getTotalUnread());
	}

	@Test
	public void tempChatWithAClusterMemberGetsItsTokenFirst() throws Exception {
		Peer li = new Peer(net, 10004, "pass4");
		// The member first asks for a temp-session token through cluster 200001; the event awaited
		// next carries it as ClusterCommandReplyPacket.token.
		li.client.cluster_GetTempSession(10001, 200001);
		byte[] token = ((ClusterCommandReplyPacket) li.await(64).getSource()).token;
		li.client.im_SendTempSession(10001, 200001, token, Arrays.asList(ImMessage.text("群里的")));
		host.waitFor("the temp chat", 10000, new AndroidHost.Condition() {
			public boolean holds() {
				return QQService.mChatStateMap.containsKey(10004);
			}
		});
		// The temp chat's state records the cluster the session came through, and the reply below
		// goes back that way.
		ChatState temp = QQService.mChatStateMap.get(10004);
		assertEquals(ChatState.TEMP_CHAT, temp.getType());
		assertEquals(200001, temp.getGroupId());

		ChatWindowActivity chat = host.launch(new Intent(main, ChatWindowActivity.class).putExtra("buddyQQ", 10004).putExtra("myQQ", 10001));
		send(chat, "你好");
		final Peer member = li;
		// The answer reaches the member as event 16398, not the 16388 of normal chats, so the test
		// polls for that type with find.
		host.waitFor("the reply", 10000, new AndroidHost.Condition() {
			public boolean holds() {
				return member.find(16398) != null;
			}
		});
		QQEvent reply = li.find(16398);
		assertEquals("你好", received(reply).get(0).toString());
		// For this event the outer header is checked, not normalHeader as for the shake.
		assertEquals(0x8c, ((ReceiveIMPacket) reply.getSource()).header.type);
		// By the time the answer has arrived, the chat state holds a temp-session token.
		assertNotNull(temp.getTempSessionToken());
	}
}
