/*
 * Shows a group's cached details for the "groupId" extra, taken from QQService.mQQGroupMap, and
 * lets the user refresh them from the menu. It registers mHandler in QQService.handlers under
 * "groupinfo" plus the id, and messages sent to that handler redraw the fields or the head image.
 * A refresh asks whether to download the head too, then runs a background task. The task resets
 * the shared process counter and requests the info. The progress spinner goes away once the
 * counter reaches 2.
 */
package com.android.aqq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.aqq.bean.QQGroup;
import com.android.aqq.provider.QQData;
import com.android.aqq.util.Utils;

import edu.tsinghua.lumaqq.qq.QQClient;
import edu.tsinghua.lumaqq.qq.beans.QQUser;

public class QQGroupInfoActivity extends Activity {

	private QQData mQQData;
	private QQGroup qqGroup;
	private ImageView mHead;
	private TextView mNameView, mExternalIdView, mDescriptionView, mNoticeView;
	private int clusterId;
	private Menu mMenu;
	private QQClient client;
	private QQUser user;
	/**
	 * Shared by the background task, which resets it, and the handler, which increments it.
	 */
	private int process;
	private boolean downloadHead;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		
		setContentView(R.layout.qqgroup_info);
		setTitle(R.string.title_qqgroup_info);
		client = QQService.client;
		user = QQService.user;

		mHead = (ImageView) findViewById(R.id.group_head);
		mExternalIdView = (TextView) findViewById(R.id.external_id);
		mDescriptionView = (TextView) findViewById(R.id.description);
		mNameView = (TextView) findViewById(R.id.name);
		mNoticeView = (TextView) findViewById(R.id.notice);

		clusterId = getIntent().getIntExtra("groupId", 0);
		// Registered before the null check, so onDestroy removes it even when the group is missing
		// and the activity finishes at once.
		QQService.handlers.put("groupinfo" + clusterId, mHandler);
		mQQData = new QQData(this, user.getQQ());
		qqGroup = QQService.mQQGroupMap.get(clusterId);
		if (qqGroup == null) {
			finish();
		} else {
			// 先填入老缓存信息
			mHead.setImageBitmap(qqGroup.getHeadImage(QQGroupInfoActivity.this));
			mExternalIdView.setText(qqGroup.getExternalId() + "");
			mDescriptionView.setText(qqGroup.getDescription());
			mNameView.setText(qqGroup.getName());
			// Removing carriage returns turns "\r\n" line breaks into plain newlines.
			mNoticeView.setText(qqGroup.getNotice().replaceAll("\r", ""));
		}
	}

	/**
	 * Made in a field initializer while the activity is constructed, so it handles messages on
	 * that thread rather than on the task's thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 刷新群信息
			case QQService.MESSAGE_REFRESH_QQGROUP_INFO:
				mExternalIdView.setText(qqGroup.getExternalId() + "");
				mDescriptionView.setText(qqGroup.getDescription());
				mNameView.setText(qqGroup.getName());
				mNoticeView.setText(qqGroup.getNotice().replaceAll("\r", ""));
				process++;
				Log.d("aQQ", process
						+ ": MESSAGE_REFRESH_QQGROUP_INFO");
				break;
			// 刷新头像
			case QQService.MESSAGE_REFRESH_QQGROUP_HEAD:
				process++;
				mHead.setImageBitmap(qqGroup.getHeadImage(QQGroupInfoActivity.this));
				Log.d("aQQ", process + ": MESSAGE_REFRESH_QQGROUP_HEAD");
				break;
			default:
				break;
			}
			// 资料和头像都已刷新
			if (process >= 2) {
				setProgressBarIndeterminateVisibility(false);
			}
		}

	};

	@Override
	protected void onDestroy() {
		QQService.handlers.remove("groupinfo" + clusterId);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_qqgroup_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.menu_refresh_info:
			// A refresh needs a logged-in user; otherwise it shows a toast and returns false
			// without opening the dialog.
			if (user == null || !user.isLoggedIn()) {
				Toast.makeText(QQGroupInfoActivity.this, "未登录，请重新登录。",
						Toast.LENGTH_SHORT).show();
				return false;
			}
			// Yes and No both start the same task and differ only in downloadHead. Cancel does
			// nothing.
			new AlertDialog.Builder(QQGroupInfoActivity.this).setTitle(
					R.string.title_refresh_buddy_info).setMessage(
					R.string.info_download_buddy_head).setPositiveButton(
					R.string.button_yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							downloadHead = true;
							setProgressBarIndeterminateVisibility(true);
							new RefreshQQGroupInfoTask()
									.execute(qqGroup);
						}
					}).setNeutralButton(R.string.button_no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							downloadHead = false;
							setProgressBarIndeterminateVisibility(true);
							new RefreshQQGroupInfoTask()
									.execute(qqGroup);
						}
					}).setNegativeButton(R.string.button_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
						}
					}).show();
			break;
		}
		// Also reached after the dialog is shown, so the result comes from the superclass.
		return super.onOptionsItemSelected(item);
	}

	private class RefreshQQGroupInfoTask extends
			AsyncTask<QQGroup, Integer, Long> {
		@Override
		protected Long doInBackground(QQGroup... params) {
			QQGroup group = params[0];
			// Without a head download, process starts at 1, so MESSAGE_REFRESH_QQGROUP_INFO alone
			// reaches 2. With a download, MESSAGE_REFRESH_QQGROUP_HEAD is needed too.
			process = 0;
			if (!downloadHead) {
				process++;
			}
			// 下载QQ群资料
			client.cluster_GetInfo(clusterId, 0);
			// 下载头像
			if (downloadHead) {
				Bitmap bitmap = Utils.downloadQQGroupHeadBitmap(user.getQQ(),
						group.getExternalId());
				if (bitmap != null) {
					group.setHeadImage(bitmap);
					// Saved locally only when the download returned a bitmap. A null result leaves
					// the old head in place.
					Utils.saveLocalQQGroupHead(group.getExternalId(), bitmap);
				}
				// The bitmap is set here, but the ImageView is only updated by the handler,
				// which runs on the thread that created mHandler and not on this background
				// thread. A failed download still counts, so the progress ends.
				mHandler.sendMessage(Message.obtain(mHandler,
						QQService.MESSAGE_REFRESH_QQGROUP_HEAD, ""));
			}
			// The result is unused because onPostExecute does nothing; the handler messages carry
			// all the UI updates.
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(Long result) {
		}
	}
}
