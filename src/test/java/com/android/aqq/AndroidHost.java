package com.android.aqq;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

/**
 * Plays the Android system's part under Robolectric, and no more: creates QQService when the app
 * starts or binds it and hands its LocalBinder to binding activities, builds the activities that
 * the app starts from their intents, and delivers what Android would deliver (a notification's
 * PendingIntent, the keep-alive alarm).
 */
public class AndroidHost {
	private QQService service;
	private ServiceController<QQService> serviceController;

	/**
	 * A new host is a fresh start of the app's process: the statics that a process would lose
	 * are reset, since one test JVM runs many starts.
	 */
	public AndroidHost() throws Exception {
		if (QQService.client != null)
			QQService.client.release();
		QQService.client = null;
		QQService.user = null;
		QQService.myInfo = null;
		QQService.newSignature = null;
		QQService.mChatStateMap = null;
		QQService.mBuddyMap = null;
		QQService.mQQGroupMap = null;
		QQService.handlers.clear();
		QQService.hasDataDownloaded = false;
		QQService.isDownloading = false;
		HostSearchManager.appData = null;
		com.android.aqq.bean.ChatState.resetTotalUnread();
		java.lang.reflect.Field helper = com.android.aqq.provider.DatabaseFactory.class.getDeclaredField("databaseHelper");
		helper.setAccessible(true);
		helper.set(null, null);
	}

	public Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** The service, created once, with its binder registered for bindService. */
	public QQService service() {
		if (service == null) {
			serviceController = Robolectric.buildService(QQService.class).create();
			service = serviceController.get();
			shadowOf(app()).setComponentNameAndServiceForBindService(
					new ComponentName(app(), QQService.class), service.onBind(null));
		}
		return service;
	}

	/** Ends the process's service, as Android does when the app stops it. */
	public void shutdown() {
		if (serviceController != null)
			serviceController.destroy();
		idle();
	}

	/** Launches the activity that the manifest names MAIN/LAUNCHER. */
	public Activity launchLauncher() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(app().getPackageName());
		List<ResolveInfo> found = app().getPackageManager().queryIntentActivities(main, 0);
		if (found.isEmpty())
			throw new IllegalStateException("the manifest names no launcher activity");
		main.setClassName(app(), found.get(0).activityInfo.name);
		return launch(main);
	}

	/** Builds the activity that an intent names, after making sure the service can be bound. */
	@SuppressWarnings("unchecked")
	public <T extends Activity> T launch(Intent intent) throws Exception {
		service();
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		T activity = (T) Robolectric.buildActivity(cls, intent).setup().get();
		idle();
		return activity;
	}

	/** The next activity that the app started, built from the started intent; null if none. */
	public <T extends Activity> T nextStarted() throws Exception {
		Intent intent = shadowOf(app()).getNextStartedActivity();
		return intent == null ? null : this.<T>launch(intent);
	}

	/**
	 * Delivers a typed search to the app's searchable activity, with the APP_DATA that the app
	 * handed to startSearch (see HostSearchManager).
	 */
	public <T extends Activity> T search(String query) throws Exception {
		Intent search = new Intent(Intent.ACTION_SEARCH).setPackage(app().getPackageName());
		ResolveInfo found = app().getPackageManager().queryIntentActivities(search, 0).get(0);
		search.setClassName(app(), found.activityInfo.name);
		search.putExtra(android.app.SearchManager.QUERY, query);
		search.putExtra(android.app.SearchManager.APP_DATA, HostSearchManager.appData);
		return launch(search);
	}

	/** Delivers the alarm that the app set to its receiver, as the alarm manager does when it goes off. */
	public void fireAlarm() throws Exception {
		android.app.AlarmManager alarms = (android.app.AlarmManager) app().getSystemService(android.content.Context.ALARM_SERVICE);
		Intent intent = savedIntent(shadowOf(alarms).peekNextScheduledAlarm().operation);
		android.content.BroadcastReceiver receiver = (android.content.BroadcastReceiver) Class
				.forName(intent.getComponent().getClassName()).getDeclaredConstructor().newInstance();
		receiver.onReceive(app(), intent);
	}

	/**
	 * Runs now the repeating tasks that QQService put on its timer (the online poll and the
	 * signature check), as the passing of their period would.
	 */
	public void runServiceTimers() throws Exception {
		java.lang.reflect.Field timerField = QQService.class.getDeclaredField("mTimer");
		timerField.setAccessible(true);
		Object timer = timerField.get(service());
		java.lang.reflect.Field queueField = java.util.Timer.class.getDeclaredField("queue");
		queueField.setAccessible(true);
		Object queue = queueField.get(timer);
		java.lang.reflect.Field tasksField = queue.getClass().getDeclaredField("queue");
		tasksField.setAccessible(true);
		java.lang.reflect.Field period = java.util.TimerTask.class.getDeclaredField("period");
		period.setAccessible(true);
		java.util.List<java.util.TimerTask> repeating = new java.util.ArrayList<java.util.TimerTask>();
		synchronized (queue) {
			for (java.util.TimerTask task : (java.util.TimerTask[]) tasksField.get(queue)) {
				if (task != null && period.getLong(task) != 0)
					repeating.add(task);
			}
		}
		for (java.util.TimerTask task : repeating)
			task.run();
	}

	/** Opens what a notification's or alarm's PendingIntent holds. */
	public Intent savedIntent(PendingIntent pending) {
		return shadowOf(pending).getSavedIntent();
	}

	/** Runs what is queued on the main looper. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Idles the main looper until the condition holds, or fails after the timeout; the app's
	 * network events arrive from the client's reader thread.
	 */
	public void waitFor(String what, long millis, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (true) {
			idle();
			if (condition.holds())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}
}
