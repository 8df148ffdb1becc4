package com.android.aqq;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the keep-alive alarm that QQService sets after login and keeps the connection alive
 * through the client; a keep-alive without an answer comes back as event 32778.
 */
public class aQQAlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (QQService.client != null && QQService.user != null && QQService.user.isLoggedIn())
			QQService.client.keepAlive();
	}
}
