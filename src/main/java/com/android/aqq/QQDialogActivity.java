/*
 * Shows one of two dialogs, picked by the integer "ACTION" extra: an answer to an incoming
 * add-buddy request (approve, reject or cancel), or the last step of an accepted addition, where
 * the user picks a group and a remark. Both branches start and bind QQService. The connection
 * callback then fills the static client and the QQData store, and for the second branch it also
 * fills the group spinner. Each button handler sends its request through client, then unbinds and
 * finishes. Any other action value finishes at once.
 */
package com.android.aqq;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.aqq.bean.BuddyGroup;
import com.android.aqq.bean.QQBuddy;
import com.android.aqq.provider.QQData;

import edu.tsinghua.lumaqq.qq.QQClient;
import edu.tsinghua.lumaqq.qq.beans.FriendRemark;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QQDialogActivity extends Activity {

	private Intent mIntent;
	private int mAction;
	private QQService mBoundService;

	/**
	 * Runs after bindService in onCreate, so the fields it sets are only ready once the service
	 * has connected.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			mBoundService = ((QQService.LocalBinder) service).getService();
			client = mBoundService.getClient();
			mQQData = new QQData(QQDialogActivity.this, mBoundService
					.getQQUser().getQQ());
			// Only the update-info layout has group_spinner, so the spinner is filled just for
			// that action.
			if (mAction == QQService.ACTION_ADD_BUDDY_UPDATE_INFO) {
				mGroupData = mBoundService.getGroupData();
				int groupSize = mGroupData.size();
				List<String> data = new ArrayList<String>();
				// Starts at 1, so group 0 never appears in the spinner; spinner position p stands
				// for mGroupData index p+1. For groups [g0, g1, g2] the spinner shows g1 and g2.
				for (int i = 1; i < groupSize; i++) {
					data.add(mGroupData.get(i).getGroupName());
				}
				mSpinner = (Spinner) findViewById(R.id.group_spinner);
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(
						QQDialogActivity.this,
						android.R.layout.simple_spinner_item, data);
				adapter
						.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				mSpinner.setAdapter(adapter);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			// Because it is running in our same process, we should never
			// see this happen.
			mBoundService = null;
		}
	};

	private Spinner mSpinner;
	private QQData mQQData;
	private NotificationManager mNotificationManager;
	public List<BuddyGroup> mGroupData;
	/**
	 * Static and set in onServiceConnected; the button handlers read it, so they depend on the
	 * service having connected first.
	 */
	public static QQClient client = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		mIntent = getIntent();
		// An intent without an ACTION extra reads 0 here.
		mAction = mIntent.getIntExtra("ACTION", 0);
		if (mAction == QQService.ACTION_ADD_BUDDY_REQUEST) {
			setContentView(R.layout.add_friend_request_dialog);
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					android.R.drawable.ic_dialog_info);
			setTitle(getText(R.string.title_add_buddy_request));
			TextView tv = (TextView) findViewById(R.id.request_title_text);
			String message = mIntent.getStringExtra("MESSAGE");
			// Final so the click listeners can capture it; it reads 0 when the extra is missing.
			final int qq = mIntent.getIntExtra("QQ", 0);
			tv.setText(qq + "请求加您为好友：");
			EditText infoEdit = (EditText) findViewById(R.id.request_info_edit);
			infoEdit.setText(message);

			// Starting the service before binding keeps it running after unbindService in the
			// button handlers.
			Intent service = new Intent(this, QQService.class);
			startService(service);
			bindService(service, mConnection,
					Context.BIND_AUTO_CREATE);

			Button approveButton = (Button) findViewById(R.id.approve_button);
			approveButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Each button unbinds the one connection made in onCreate before finishing.
					client.user_ApproveAdd(qq);
					unbindService(mConnection);
					finish();
				}
			});
			Button rejectButton = (Button) findViewById(R.id.reject_button);
			rejectButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					client.user_RejectAdd(qq, "");
					unbindService(mConnection);
					finish();
				}
			});
			Button cancelButton = (Button) findViewById(R.id.cancel_button);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					unbindService(mConnection);
					finish();
				}
			});

			mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Removes the notification whose id equals the requester's number.
			mNotificationManager.cancel(qq);
		} else if (mAction == QQService.ACTION_ADD_BUDDY_UPDATE_INFO) {
			setContentView(R.layout.add_friend_ok_activity_dialog);
			getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON,
					android.R.drawable.ic_dialog_info);
			setTitle(getText(R.string.info_add_friend));

			final int qq = mIntent.getIntExtra("QQ", 0);

			Intent service = new Intent(this, QQService.class);
			startService(service);
			bindService(service, mConnection,
					Context.BIND_AUTO_CREATE);

			Button confirmButton = (Button) findViewById(R.id.confirm_button);
			confirmButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					TextView tv = (TextView) findViewById(R.id.remark_edit);
					String remark = tv.getText().toString();
					// Adds 1 to undo the skipped group 0. Selecting spinner position 1 gives index
					// 2, the third group.
					int index = mSpinner.getSelectedItemPosition() + 1;
					int groupSeq = mGroupData.get(index).getGroupSeq();
					client.user_AddToList(groupSeq, qq);
					FriendRemark fr = new FriendRemark();
					fr.name = remark;
					client.user_UploadRemark(qq, fr);
					Map<Integer, QQBuddy> buddyMap = mBoundService
							.getBuddyMap();
					// The service's buddy map is keyed by number, so a buddy already known keeps
					// its object.
					QQBuddy buddy = buddyMap.get(qq);
					// 好友不在列表中则新建，并请求其资料
					if (buddy == null) {
						buddy = new QQBuddy(qq);
						buddyMap.put(qq, buddy);
						client.user_GetInfo(qq);
					}
					// This applies whether the buddy already existed or was just created, so both
					// cases end up in the chosen group with the typed remark.
					buddy.setName(remark);
					buddy.setGroup(groupSeq);
					// Uses the same index as mGroupData, so the child list at each index must
					// belong to the group at that index.
					mBoundService.getChildData().get(index).move(buddy);
					// The stored record for qq is removed and then written again from the updated
					// buddy object.
					mQQData.removeBuddy(qq);
					mQQData.saveBuddy(buddy);
					unbindService(mConnection);
					finish();
				}
			});

			Button cancelButton = (Button) findViewById(R.id.cancel_button);
			cancelButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// 取消按钮：就是丢弃本新好友
					unbindService(mConnection);
					finish();
				}
			});
		} else {
			finish();
		}
	}
}
