/*
 * Runs the login screen on its own, with no test server: the settings screen opened from the menu,
 * whose summaries follow the chosen value, and the login button pressed with no account typed. The
 * class does not extend AppTest, so each test builds its own AndroidHost.
 */
package com.android.aqq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The login screen's own jobs: the settings screen and the empty-account check. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest {

	@Test
	public void loginMenuOpensSettingsWhoseSummariesFollowTheChoice() throws Exception {
		AndroidHost host = new AndroidHost();
		LoginActivity login = (LoginActivity) host.launchLauncher();
		shadowOf(login).clickMenuItem(R.id.menu_preference);
		LoginPref pref = host.nextStarted();

		Preference type = pref.findPreference("login_preference");
		// Calls the change listener directly, without the preference UI, and expects the summary
		// to follow the new value.
		type.getOnPreferenceChangeListener().onPreferenceChange(type, "TCP");
		assertEquals("TCP", type.getSummary());

		Preference custom = pref.findPreference("tcp_customer_server_preference");
		custom.getOnPreferenceChangeListener().onPreferenceChange(custom, "127.0.0.1:9000");
		assertEquals("127.0.0.1:9000", custom.getSummary());
		// An empty custom server brings back the default summary string.
		custom.getOnPreferenceChangeListener().onPreferenceChange(custom, "");
		assertEquals(pref.getString(R.string.summary_tcp_customer_server_preference), custom.getSummary());
	}

	@Test
	public void loginWithoutAccountAsksForItAndEnablesTheButtonAgain() throws Exception {
		AndroidHost host = new AndroidHost();
		LoginActivity login = (LoginActivity) host.launchLauncher();
		Button button = (Button) login.findViewById(R.id.ButtonLogin);
		button.performClick();
		// Runs pending work so the error dialog is shown before the test inspects it.
		host.idle();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("请输入QQ账号！", shadowOf(dialog).getMessage().toString());
		// After the error the button is enabled again, so the user can try once more.
		assertTrue(button.isEnabled());
	}
}
