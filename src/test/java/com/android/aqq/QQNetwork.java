package com.android.aqq;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.TextView;

import qqserver.QQServerStub;

/**
 * The QQ server stand-in started for a test on a free port, the app's own login settings pointed
 * at it, and head pictures fetched through it (http.proxyHost/http.proxyPort).
 */
class QQNetwork {
	static final String DATA = "stubs/server/qqserver/qq-data.txt";
	final QQServerStub server;

	QQNetwork() throws Exception {
		this(0);
	}

	QQNetwork(int port) throws Exception {
		server = QQServerStub.start(port, DATA);
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getPort());
	}

	/** Login type TCP with the custom TCP server "127.0.0.1:PORT". */
	void useTcp(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("login_preference", "TCP")
				.putString("tcp_server_preference", "自定义")
				.putString("tcp_customer_server_preference", "127.0.0.1:" + server.getPort()).commit();
	}

	/** Login type UDP with the custom server 127.0.0.1 (the server stand-in on port 8000). */
	void useUdp(Context context) {
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("login_preference", "UDP")
				.putString("server_preference", "自定义")
				.putString("customer_server_preference", "127.0.0.1").commit();
	}

	/** Types the account and password on the login screen and presses login. */
	static void typeAndLogin(LoginActivity login, String account, String password, boolean savePassword,
			boolean groupMessages) {
		((TextView) login.findViewById(R.id.account_edit)).setText(account);
		((TextView) login.findViewById(R.id.password_edit)).setText(password);
		((CheckBox) login.findViewById(R.id.save_password_checkbox)).setChecked(savePassword);
		((CheckBox) login.findViewById(R.id.group_im_checkbox)).setChecked(groupMessages);
		login.findViewById(R.id.ButtonLogin).performClick();
	}

	/** Waits until the app has started its main screen, then builds it. */
	static aQQActivity awaitMainScreen(final AndroidHost host) throws Exception {
		host.waitFor("the main screen to start", 15000, new AndroidHost.Condition() {
			public boolean holds() {
				Intent next = shadowOf(host.app()).peekNextStartedActivity();
				return next != null && next.getComponent().getClassName().equals(aQQActivity.class.getName());
			}
		});
		return host.nextStarted();
	}

	/** Logs an account in from the launcher's login screen over TCP and opens the main screen. */
	aQQActivity loginToMain(AndroidHost host, int qq, String password, boolean groupMessages) throws Exception {
		useTcp(host.app());
		LoginActivity login = (LoginActivity) host.launchLauncher();
		typeAndLogin(login, "" + qq, password, true, groupMessages);
		return awaitMainScreen(host);
	}

	void stop() {
		server.stop();
	}
}
