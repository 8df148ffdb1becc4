package com.android.aqq;

import org.junit.After;

/** A test of the app against the server stand-in: the network, the host and the main screen. */
abstract class AppTest {
	protected QQNetwork net;
	protected AndroidHost host;
	protected aQQActivity main;

	/** Starts the server stand-in and logs 10001 in from the login screen to the main screen. */
	protected void login(boolean groupMessages) throws Exception {
		net = new QQNetwork();
		host = new AndroidHost();
		main = net.loginToMain(host, 10001, "pass1", groupMessages);
	}

	@After
	public void tearDown() {
		if (host != null)
			host.shutdown();
		if (net != null)
			net.stop();
	}
}
