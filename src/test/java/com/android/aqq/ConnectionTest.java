/*
 * Covers what the service does around a live session. It sends keep-alives on the alarm and logs
 * in again after one fails, and logs in again when the network drops and returns. It stays out
 * after a login elsewhere, and it runs the timer that polls online states and refreshes
 * signatures. Tests observe the service through QQService static fields, the status notification
 * read by statusIcon, toasts and net.server. Alarms and timers are fired by hand through host, so
 * each step happens when the test asks for it.
 */
package com.android.aqq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.aqq.bean.QQBuddy;
import com.android.aqq.provider.QQData;

import edu.tsinghua.lumaqq.qq.QQClient;
import edu.tsinghua.lumaqq.qq.events.QQEvent;
import edu.tsinghua.lumaqq.qq.packets.InPacket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keep-alive, reconnect and kick; online polling and signature auto-update. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest extends AppTest {



	private int statusIcon() {
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 0 holds the login status; its icon switches between message and
		// message_offline.
		return shadowOf(nm).getNotification(0).icon;
	}

	@Test
	public void alarmKeepsAliveAndAKeepAliveWithoutAnswerLogsInAgain() throws Exception {
		login(false);
		final List<QQEvent> seen = new CopyOnWriteArrayList<QQEvent>();
		// The listener collects every event from the current client, so the test can wait for
		// event type 32779 after firing the alarm.
		QQService.client.addQQListener(e -> seen.add(e));
		host.fireAlarm();
		host.waitFor("the keep-alive answer", 5000, () -> seen.stream().anyMatch(e -> e.type == 32779));

		// Relogin replaces QQService.client, so the old one is kept and the final wait compares
		// against it.
		final QQClient old = QQService.client;
		// Feeds event 32778 straight into the service, as if a keep-alive went unanswered; the
		// toast and the new client show how it is handled.
		host.service().qqEvent(new QQEvent(32778, new InPacket(32778)));
		host.idle();
		assertTrue(ShadowToast.showedToast("保持连接失败，重新连接服务器。"));
		host.waitFor("the new login", 10000, () -> QQService.client != old && QQService.user.isLoggedIn()
				&& net.server.isOnline(10001));
	}

	@Test
	public void lostConnectionLogsInAgainOnceTheServerIsBack() throws Exception {
		login(false);
		int port = net.server.getPort();
		// Stopping the network drops the connection. The service then shows the 5-second relogin
		// toast, the offline icon and status 20.
		net.stop();
		host.waitFor("the loss", 5000, () -> ShadowToast.showedToast("网络连接中断，5秒后重新登录。"));
		assertEquals(R.drawable.message_offline, statusIcon());
		assertEquals(20, QQService.myInfo.getStatus());

		// The new network uses the same port, so the pending relogin finds the server where it was
		// before.
		net = new QQNetwork(port);
		host.waitFor("the relogin", 10000, () -> QQService.user.isLoggedIn() && net.server.isOnline(10001));
		assertEquals(R.drawable.message, statusIcon());
	}

	@Test
	public void secondLoginElsewhereKicksWithoutRelogin() throws Exception {
		login(false);
		// A Peer logging in as 10001 takes the account over, and the app's session is dropped.
		Peer other = new Peer(net, 10001, "pass1");
		host.waitFor("the kick", 5000, () -> !QQService.user.isLoggedIn() && ShadowToast.getLatestToast() != null);
		assertEquals("您的QQ号在别处登录", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.message_offline, statusIcon());
		// Waits past the 5-second relogin delay seen in the lost-connection test, then checks that
		// no relogin happened and that the other session saw no event 28677.
		Thread.sleep(5500);
		host.idle();
		assertFalse(QQService.user.isLoggedIn());
		assertNull(other.find(28677));
	}

	@Test
	public void pollUpdatesOnlineStatesAndSignaturesUpdateOnlyWhenDue() throws Exception {
		login(true);
		final QQData data = new QQData(main, 10001);
		host.waitFor("the download and the group", 15000, () -> data.getBuddy(10009) != null && "老周".equals(data.getBuddy(10009).getName())
				&& data.getQQGroup(200001) != null);
		new Peer(net, 10002, "pass2");
		host.waitFor("王小二 online", 5000, () -> QQService.mBuddyMap.get(10002).getStatus() == 10);
		// Both copies of the status are forced to 20, so only the poll run by runServiceTimers can
		// set them back to 10. The group member copy shows the poll updates both.
		QQService.mBuddyMap.get(10002).setStatus((byte) 20);
		QQService.mQQGroupMap.get(200001).getMember(10002).setStatus((byte) 20);
		host.runServiceTimers();
		host.waitFor("the polled states", 5000, () -> QQService.mBuddyMap.get(10002).getStatus() == 10
				&& QQService.mQQGroupMap.get(200001).getMember(10002).getStatus() == 10);

		// A signature that changed on the server is fetched once the interval has passed.
		final QQBuddy zhang = QQService.mBuddyMap.get(10003);
		zhang.setSignature("旧签名");
		data.updateBuddySignature(10003, "旧签名");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		// The last update was one minute ago and the interval is 3600000 ms (one hour), so the
		// update is not due and the old signature must stay.
		long now = System.currentTimeMillis();
		prefs.edit().putBoolean("sig_auto_update_preference", true).putString("sig_update_inteval_preference", "3600000")
				.putLong("last_sig_auto_update_time", now - 60000).commit();
		host.runServiceTimers();
		// Nothing should happen here, so there is no event to wait for; the test sleeps 500 ms and
		// idles before checking.
		Thread.sleep(500);
		host.idle();
		assertEquals("旧签名", zhang.getSignature());

		// Moves the last update to 3600000 + 1000 ms ago, past the interval. The next timer run
		// must then fetch the server's signature into both the buddy object and the database.
		prefs.edit().putLong("last_sig_auto_update_time", now - 3600000 - 1000).commit();
		host.runServiceTimers();
		final String signature = net.server.getSignature(10003);
		host.waitFor("the new signature", 5000, () -> signature.equals(zhang.getSignature())
				&& data.getBuddy(10003) != null && signature.equals(data.getBuddy(10003).getSignature()));
	}
}
