/*
 * Logs in through the login screen's fields and button against a QQNetwork test server over TCP or
 * UDP, and checks what the user sees. A success brings the status notification and the main
 * screen. A failure brings the server's reason, a timeout or an exception text in a dialog.
 * Account 10005 gets the verify-picture dialogs. loginScreen replaces the inherited host with a
 * new one. Each login attempt runs off the test thread, so awaitDialog polls for the next showing
 * dialog that is not a progress dialog and not one already seen.
 */
package com.android.aqq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.net.ServerSocket;

/** Logging in from the login screen against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTest {


	private LoginActivity loginScreen() throws Exception {
		// Overwrites the host inherited from AppTest, so this must run before anything in the test
		// uses host.
		host = new AndroidHost();
		return (LoginActivity) host.launchLauncher();
	}

	/** Waits for a dialog other than the login progress and the one given. */
	private AlertDialog awaitDialog(final String what, final AlertDialog previous) throws Exception {
		host.waitFor(what, 10000, new AndroidHost.Condition() {
			public boolean holds() {
				AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
				// ProgressDialog is a subclass of AlertDialog, so the login progress is excluded
				// by type. The previous dialog is excluded by identity, so a picture already
				// handled is not returned again.
				return latest != null && latest != previous && latest.isShowing()
						&& !(latest instanceof ProgressDialog);
			}
		});
		// Read once more after the wait; this is the dialog that met the condition unless another
		// appeared in between.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private AlertDialog awaitDialog(String what) throws Exception {
		return awaitDialog(what, null);
	}

	@Test
	public void rightPasswordShowsTheStatusNotificationAndOpensTheMainScreen() throws Exception {
		net = new QQNetwork();
		LoginActivity login = loginScreen();
		// Points the login screen's settings at this network over TCP.
		net.useTcp(login);
		QQNetwork.typeAndLogin(login, "10001", "pass1", true, false);
		assertNotNull(QQNetwork.awaitMainScreen(host));

		assertTrue(QQService.user.isLoggedIn());
		NotificationManager nm = (NotificationManager) login.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification status = shadowOf(nm).getNotification(0);
		assertEquals(R.drawable.message, status.icon);
		assertTrue(net.server.isOnline(10001));
	}

	@Test
	public void wrongPasswordShowsTheServersReason() throws Exception {
		net = new QQNetwork();
		LoginActivity login = loginScreen();
		net.useTcp(login);
		QQNetwork.typeAndLogin(login, "10001", "wrong", true, false);
		AlertDialog dialog = awaitDialog("the refusal");
		// The message joins a fixed prefix, the server's code and its reason.
		assertEquals("登录时发生错误：5：密码错误", shadowOf(dialog).getMessage().toString());
		assertTrue(login.findViewById(R.id.ButtonLogin).isEnabled());
		assertFalse(QQService.user.isLoggedIn());
	}

	@Test
	public void serverThatIsNotRunningGivesTheLoginTimeout() throws Exception {
		// Binding port 0 yields a free port, and closing the socket leaves nothing listening there
		// when the login connects.
		ServerSocket free = new ServerSocket(0);
		int port = free.getLocalPort();
		free.close();
		LoginActivity login = loginScreen();
		PreferenceManager.getDefaultSharedPreferences(login).edit().putString("login_preference", "TCP")
				.putString("tcp_server_preference", "自定义")
				.putString("tcp_customer_server_preference", "127.0.0.1:" + port).commit();
		QQNetwork.typeAndLogin(login, "10001", "pass1", true, false);
		AlertDialog dialog = awaitDialog("the timeout");
		assertEquals(login.getString(R.string.info_login_timeout), shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void customTcpServerWithoutPortIsReportedAsAnError() throws Exception {
		LoginActivity login = loginScreen();
		PreferenceManager.getDefaultSharedPreferences(login).edit().putString("login_preference", "TCP")
				.putString("tcp_server_preference", "自定义")
				.putString("tcp_customer_server_preference", "127.0.0.1").commit();
		QQNetwork.typeAndLogin(login, "10001", "pass1", true, false);
		AlertDialog dialog = awaitDialog("the error");
		// With no :port part, the host:port split has no second element, and the exception's name
		// shows in the dialog.
		assertTrue(shadowOf(dialog).getMessage().toString().contains("ArrayIndexOutOfBounds"));
	}

	@Test
	public void verifyCodeFromThePictureCompletesTheLoginAndAWrongOneDoesNot() throws Exception {
		net = new QQNetwork();
		LoginActivity login = loginScreen();
		net.useTcp(login);
		QQNetwork.typeAndLogin(login, "10005", "pass5", true, false);

		// Leaving the picture with the back key gives the login screen back.
		AlertDialog first = awaitDialog("the verify picture");
		// Backing out of the picture must cancel the attempt: the button is enabled again and no
		// progress dialog stays up.
		first.onBackPressed();
		host.idle();
		assertTrue(login.findViewById(R.id.ButtonLogin).isEnabled());
		assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
		login.findViewById(R.id.ButtonLogin).performClick();

		AlertDialog picture = awaitDialog("the verify picture again", first);
		assertNotNull(((ImageView) shadowOf(picture).getView().findViewById(R.id.auth_img)).getDrawable());
		((TextView) shadowOf(picture).getView().findViewById(R.id.auth_img_edit)).setText("0000x");
		picture.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Dismissed so that only the new picture is left showing.
		picture.dismiss();

		AlertDialog again = awaitDialog("a new picture", picture);
		assertFalse(QQService.user.isLoggedIn());
		((TextView) shadowOf(again).getView().findViewById(R.id.auth_img_edit)).setText(net.server.getVerifyCode(10005));
		again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertNotNull(QQNetwork.awaitMainScreen(host));
		assertTrue(QQService.user.isLoggedIn());
	}

	@Test
	public void udpLoginWithTheCustomServer() throws Exception {
		// This run binds the network to port 8000 and logs in over UDP.
		net = new QQNetwork(8000);
		LoginActivity login = loginScreen();
		net.useUdp(login);
		QQNetwork.typeAndLogin(login, "10002", "pass2", true, false);
		assertNotNull(QQNetwork.awaitMainScreen(host));
		assertTrue(net.server.isOnline(10002));
	}
}
