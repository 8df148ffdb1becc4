/*
 * Starts a QQ server on a free port, points TCP login settings at it and launches the launcher
 * activity. It checks that the activity is LoginActivity with its account, password, status,
 * checkbox and login views. It then prints the visible view tree to standard output, one line per
 * leaf, and checks that the six-entry status spinner ends with 隐身.
 */
package com.android.aqq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start example (README's start command): starts the QQ server stand-in with its data
 * file on 127.0.0.1, points the app's login settings at it, launches the app's launcher activity
 * through the manifest's MAIN/LAUNCHER intent and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

	@Test
	public void showsTheLoginScreen() throws Exception {
		QQNetwork net = new QQNetwork();
		AndroidHost host = new AndroidHost();
		net.useTcp(host.app());
		System.out.println("QQ server stand-in on 127.0.0.1:" + net.server.getPort());
		Activity screen = host.launchLauncher();
		assertEquals(LoginActivity.class, screen.getClass());

		System.out.println("Screen: " + screen.getClass().getSimpleName());
		print(screen.findViewById(android.R.id.content), "  ");
		for (int id : new int[] { R.id.account_edit, R.id.password_edit, R.id.status_spinner,
				R.id.save_password_checkbox, R.id.group_im_checkbox, R.id.ButtonLogin })
			assertNotNull(screen.findViewById(id));
		Spinner status = (Spinner) screen.findViewById(R.id.status_spinner);
		// The spinner holds six statuses, and the last one, at index 5, is 隐身.
		assertEquals(6, status.getCount());
		assertEquals("隐身", status.getItemAtPosition(5));
		// This test owns its host and server, so it shuts both down itself.
		host.shutdown();
		net.stop();
	}

	/**
	 * Prints visible views depth-first; a hidden view and its whole subtree are skipped.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String what = view.getClass().getSimpleName();
		// CheckBox is tested before TextView because CheckBox extends TextView. In the other order
		// it would print as plain text without its check mark.
		if (view instanceof CheckBox)
			what += " [" + (((CheckBox) view).isChecked() ? "x" : " ") + "] " + ((CheckBox) view).getText();
		else if (view instanceof TextView)
			what += " \"" + ((TextView) view).getText() + "\"";
		else if (view instanceof Spinner)
			what += " " + ((Spinner) view).getSelectedItem();
		// Leaves and Spinners print one line each. A Spinner is a ViewGroup, but its selected item
		// is already in what, so its children are not walked. Other groups print nothing and pass
		// the same indent down, so the output is flat.
		if (!(view instanceof ViewGroup) || view instanceof Spinner) {
			System.out.println(indent + what);
			return;
		}
		ViewGroup group = (ViewGroup) view;
		for (int i = 0; i < group.getChildCount(); i++)
			print(group.getChildAt(i), indent);
	}
}
