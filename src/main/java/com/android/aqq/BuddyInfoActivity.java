/*
 * Shows one buddy's profile, chosen by the "qq" extra, and keeps it current while the screen is
 * open. onCreate registers mHandler in QQService.handlers, and onDestroy removes it under the same
 * key. The buddy is looked up in three places in turn: the service's live map, then the logged-in
 * user's stored data, then a new empty QQBuddy, so refresh() always has an object to read. The
 * refresh menu item only sends the request; the views change when the service's reply message
 * reaches the handler.
 */
package com.android.aqq;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.aqq.bean.QQBuddy;
import com.android.aqq.provider.QQData;

/**
 * A buddy's info: head, number, nick, remark, signature and contact fields, for the "qq" extra.
 * Its refresh asks the server; QQService sends the updates to mHandler, registered in
 * QQService.handlers under "info" + qq.
 */
public class BuddyInfoActivity extends Activity {
	/**
	 * The number from the intent, or 0 when the extra is missing; it is also part of the handler
	 * key.
	 */
	private int qq;
	private QQBuddy buddy;
	private ImageView mHead;
	private TextView mQQ, mNick, mName, mSignature, mContact;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buddy_info);
		setTitle(R.string.title_buddy_info);
		mHead = (ImageView) findViewById(R.id.user_head);
		mQQ = (TextView) findViewById(R.id.qq);
		mNick = (TextView) findViewById(R.id.nick);
		mName = (TextView) findViewById(R.id.name);
		mSignature = (TextView) findViewById(R.id.signature);
		mContact = (TextView) findViewById(R.id.description);

		qq = getIntent().getIntExtra("qq", 0);
		// Registered before the first refresh, under the same "info" + qq key that onDestroy
		// removes.
		QQService.handlers.put("info" + qq, mHandler);
		buddy = QQService.mBuddyMap == null ? null : QQService.mBuddyMap.get(qq);
		// Stored data is read only when a user is logged in, because QQData is opened for that
		// user's number.
		if (buddy == null && QQService.user != null)
			buddy = new QQData(this, QQService.user.getQQ()).getBuddy(qq);
		// The last fallback is a buddy with only its number set, so refresh() still has something
		// to show.
		if (buddy == null)
			buddy = new QQBuddy(qq);
		refresh();
	}

	private void refresh() {
		mHead.setImageBitmap(buddy.getHeadImage(this));
		mQQ.setText("" + buddy.getQQ());
		mNick.setText(buddy.getNick());
		mName.setText(buddy.getName());
		mSignature.setText(buddy.getSignature());
		mContact.setText("年龄：" + buddy.getAge() + "\n生日：" + buddy.getBirthday()
				+ "\n手机：" + buddy.getMobile() + "\n电话：" + buddy.getTelephone()
				+ "\n邮箱：" + buddy.getEmail() + "\n地址：" + buddy.getAddress()
				+ "\n邮编：" + buddy.getZipcode() + "\n地区：" + buddy.getCountry() + " "
				+ buddy.getProvince() + " " + buddy.getCity() + "\n简介：" + buddy.getNote());
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case QQService.MESSAGE_REFRESH_BUDDY_INFO:
			case QQService.MESSAGE_REFRESH_BUDDY_REMARK:
			case QQService.MESSAGE_REFRESH_BUDDY_SIGNATURE:
			case QQService.MESSAGE_REFRESH_BUDDY_HEAD:
				// The map is read again instead of reusing the held object, since the service may
				// hold a newer QQBuddy; when the map has none, the current buddy is shown again.
				QQBuddy updated = QQService.mBuddyMap.get(qq);
				if (updated != null)
					buddy = updated;
				refresh();
				break;
			}
		}
	};

	@Override
	protected void onDestroy() {
		QQService.handlers.remove("info" + qq);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_buddy_info, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_refresh_info) {
			// Without a logged-in user nothing is sent, and the menu event is reported as not
			// handled.
			if (QQService.user == null || !QQService.user.isLoggedIn()) {
				Toast.makeText(this, "未登录，请重新登录。", Toast.LENGTH_SHORT).show();
				return false;
			}
			// The info reply also asks for the remark.
			QQService.requestInfoAndSignature(qq);
		}
		return super.onOptionsItemSelected(item);
	}
}
