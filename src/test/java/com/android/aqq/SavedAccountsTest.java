/*
 * Logs two accounts in on separate hosts: 10002 without saving its password, then 10001 with it. A
 * fresh login screen then shows the saved-account drop-down. Preferences carry the account list
 * between hosts under ACCOUNT_NUM, ACCOUNTn and PASSWORD plus the account. The test checks the row
 * order, that picking a row fills both fields, and that a row's remove button deletes that account
 * and renumbers the rest.
 */
package com.android.aqq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The login screen's drop-down of saved accounts. */
@RunWith(RobolectricTestRunner.class)
public class SavedAccountsTest extends AppTest {


	/**
	 * Each login runs on its own AndroidHost, which is shut down afterwards, so every login starts
	 * from the launcher again. Preferences written by earlier logins are still there for the
	 * checks below.
	 */
	private void loginAs(String account, String password, boolean savePassword) throws Exception {
		host = new AndroidHost();
		LoginActivity login = (LoginActivity) host.launchLauncher();
		net.useTcp(login);
		QQNetwork.typeAndLogin(login, account, password, savePassword, false);
		QQNetwork.awaitMainScreen(host);
		host.shutdown();
	}

	@Test
	public void dropDownListsFillsAndRemovesSavedAccounts() throws Exception {
		// This test makes its own server in net before any login.
		net = new QQNetwork();
		loginAs("10002", "pass2", false);
		loginAs("10001", "pass1", true);

		host = new AndroidHost();
		LoginActivity login = (LoginActivity) host.launchLauncher();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(login);
		// 10002 logged in without saving, so it has no stored password.
		assertNull(prefs.getString("PASSWORD10002", null));

		((TextView) login.findViewById(R.id.account_edit)).setText("");
		((TextView) login.findViewById(R.id.password_edit)).setText("");
		login.findViewById(R.id.dropdown_image).performClick();
		AlertDialog accounts = ShadowAlertDialog.getLatestAlertDialog();
		ListView list = accounts.getListView();
		assertEquals(2, list.getAdapter().getCount());
		// Row 0 is 10002 and row 1 is 10001.
		assertEquals("10001", list.getAdapter().getItem(1));
		shadowOf(accounts).clickOnItem(1);
		assertEquals("10001", ((TextView) login.findViewById(R.id.account_edit)).getText().toString());
		// Picking a row fills in both the account and its saved password.
		assertEquals("pass1", ((TextView) login.findViewById(R.id.password_edit)).getText().toString());

		// The remove icon of the first row (10002) deletes it; 10001 moves up.
		login.findViewById(R.id.dropdown_image).performClick();
		list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// The row view is built through the adapter to reach its remove button.
		list.getAdapter().getView(0, null, list).findViewById(R.id.remove).performClick();
		assertEquals(1, prefs.getInt("ACCOUNT_NUM", 0));
		assertEquals("10001", prefs.getString("ACCOUNT0", ""));
		assertEquals("pass1", prefs.getString("PASSWORD10001", null));
	}
}
