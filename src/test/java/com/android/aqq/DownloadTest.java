/*
 * Checks that the first login as 10001 fetches buddies, remarks, signatures, named groups and head
 * pictures and stores them through QQData. It then checks that a login on a new host loads the
 * buddies from that storage. A name changed only in the database, then seen after the relogin,
 * tells the two sources apart.
 */
package com.android.aqq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.android.aqq.bean.BuddyGroup;
import com.android.aqq.bean.QQBuddy;
import com.android.aqq.bean.SortList;
import com.android.aqq.provider.QQData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The first login downloads and saves the buddies; later logins read them back. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends AppTest {


	private static List<QQBuddy> all(List<SortList<QQBuddy>> lists) {
		// Flattens the per-group sorted lists into one list so that buddies can be counted across
		// all groups.
		List<QQBuddy> all = new ArrayList<QQBuddy>();
		for (SortList<QQBuddy> list : lists)
			all.addAll(list);
		return all;
	}

	@Test
	public void firstLoginDownloadsEverythingAndTheNextReadsTheDatabase() throws Exception {
		login(false);
		final QQData data = new QQData(main, 10001);
		host.waitFor("the download to end", 20000, new AndroidHost.Condition() {
			public boolean holds() {
				List<QQBuddy> saved = all(data.getBuddys());
				QQBuddy zhou = data.getBuddy(10009);
				// The download is taken as finished only when all three hold together: seven saved
				// buddies, 10009 stored with its name and the server's signature, and the progress
				// bar gone.
				return saved.size() == 7 && zhou != null && "老周".equals(zhou.getName())
						&& net.server.getSignature(10009).equals(zhou.getSignature())
						&& main.findViewById(R.id.ProgressBar01).getVisibility() == View.GONE;
			}
		});
		// remarks from both remark pages, signatures from every batch, the named groups, heads
		assertEquals("二哥", data.getBuddy(10002).getName());
		assertEquals(net.server.getSignature(10002), data.getBuddy(10002).getSignature());
		List<String> groups = new ArrayList<String>();
		for (BuddyGroup group : data.getBuddyGroups())
			groups.add(group.getGroupName());
		assertTrue(groups.contains("同学") && groups.contains("同事"));
		assertTrue(new File("/sdcard/.aQQData/heads/10002.png").isFile());

		// The next login takes the buddies' data from the database, not from the server.
		data.updateBuddyName(10003, "本地备注");
		host.shutdown();
		// The old host is shut down before a new one is made, so the second login starts without
		// the first session's activities.
		host = new AndroidHost();
		net.loginToMain(host, 10001, "pass1", false);
		host.waitFor("buddies from the database", 10000, new AndroidHost.Condition() {
			public boolean holds() {
				QQBuddy buddy = QQService.mBuddyMap.get(10003);
				return buddy != null && "本地备注".equals(buddy.getName());
			}
		});
		// Still seven buddies across all groups after the load from storage.
		assertEquals(7, all(host.service().getChildData()).size());
	}
}
