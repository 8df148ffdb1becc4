/*
 * Shows the current user's buddies that match a search query and lets the user open a chat or
 * message screen for one of them. On each search intent, the query text and an extras bundle
 * carrying the user's number go to QQData, which returns matching buddy numbers. Those numbers are
 * resolved to QQBuddy objects through the shared QQService.mBuddyMap. The results list is shared
 * by reference with the inner adapter, so refilling it and notifying the adapter refreshes the
 * view. A tap opens a chat at once, while a long press offers chat or messages.
 */
package com.android.aqq;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.aqq.bean.ChatState;
import com.android.aqq.bean.QQBuddy;
import com.android.aqq.bean.ViewHolder;
import com.android.aqq.provider.QQData;

import edu.tsinghua.lumaqq.qq.beans.QQUser;

import java.util.ArrayList;
import java.util.List;

public class SearchQueryResults extends Activity {
	private QQData mQQData;
	private ListView mListView;
	private BuddyListAdapter mListAdapter;
	/**
	 * The adapter keeps this same list instance, so later searches must clear and refill it in
	 * place rather than assign a new list.
	 */
	private List<QQBuddy> mResults;
	private QQUser user;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_query_results);

		mListView = (ListView) findViewById(R.id.result_list_view);
		// Taken from the static QQService field; its number is passed to the chat and message
		// screens.
		user = QQService.user;

		// 检查是否是通过SearchManager和建议调用的
		Intent queryIntent = getIntent();
		final String queryAction = queryIntent.getAction();
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			doSearchQuery(queryIntent, "onCreate()");
		}

		// 点击聊天对象跳出聊天窗口
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// 获得选中目标
				QQBuddy buddy = mListAdapter.getItem(pos);
				// 跳转到聊天界面
				startChatWindow(buddy);
			}
		});

		// 长按项弹出对话框
		mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int pos, long id) {
				 final QQBuddy buddy = (QQBuddy) mListView.getItemAtPosition(pos);
		         new AlertDialog.Builder(SearchQueryResults.this)
		         	.setTitle(buddy.toString())
		         	.setItems(R.array.search_item_operate,
		        		new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Choices follow the order of R.array.search_item_operate: index 0
								// opens a chat and index 1 opens QQMessageActivity.
								switch (which){
								case 0:
									// 打开聊天窗口
									startChatWindow(buddy);
									break;
								case 1:
									// 打开消息窗口
									Intent intent = new Intent(SearchQueryResults.this, QQMessageActivity.class);
									intent.putExtra("user", user.getQQ());
									intent.putExtra("buddy", buddy.getQQ());
									intent.putExtra("sender", buddy.toString());
									intent.putExtra("isGroup", false);
									SearchQueryResults.this.startActivity(intent);
									break;
								}
							}
						}).setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int whichButton) {}
						})
						.show();
				
				// Returning true consumes the long press, so the plain item click does not fire as
				// well.
				return true;
			}

		});
	}

	// 点击聊天对象时将聊天对象加入聊天状态列表，并跳转到聊天窗口
	private void startChatWindow(QQBuddy buddy) {
		// 取得对方的聊天状态
		ChatState chatState = QQService.mChatStateMap.get(buddy.getQQ());
		// 若聊天状态不存在则生产一个新的
		if (null == chatState) {
			// The new state is registered in the shared map keyed by buddy number; an existing
			// state is instead pointed at the current buddy object.
			chatState = new ChatState(buddy);
			QQService.mChatStateMap.put(buddy.getQQ(), chatState);
		} else {
			chatState.setBuddy(buddy);
		}

		// 传递聊天对象和自己的号码给聊天界面
		Intent intent = new Intent(this, ChatWindowActivity.class);
		intent.putExtra("buddyQQ", buddy.getQQ());
		intent.putExtra("myQQ", user.getQQ());
		// Request code 1 is used, and the call can decline to start the activity when this
		// activity would handle the intent itself.
		startActivityIfNeeded(intent, 1);
		
	}

	@Override
	public void onNewIntent(Intent newIntent) {
		super.onNewIntent(newIntent);
		// Replacing the stored intent makes getIntent return the new query; otherwise the previous
		// search would run again.
		setIntent(newIntent);

		// 检查是否是通过SearchManager建议调用的
		Intent queryIntent = getIntent();
		final String queryAction = queryIntent.getAction();
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
			doSearchQuery(queryIntent, "onNewIntent()");
		}
	}

	/* 
	 * 用于通过名称或号码查询好友
	 */
	private void doSearchQuery(Intent queryIntent, String entryPoint) {
		final String queryString = queryIntent.getStringExtra(SearchManager.QUERY);
		Bundle data = queryIntent.getBundleExtra(SearchManager.APP_DATA);
		// Without the app-data bundle the search does nothing and the current results stay on
		// screen.
		if (data != null) {
			// Bundle.getInt yields 0 when the key is absent.
			int qq = data.getInt("myQQ");
			// QQData is built once with the first number seen and reused for later searches.
			if (mQQData == null)
				mQQData = new QQData(this, qq);
			List<Integer> buddys = mQQData.queryBuddys(queryString);
			if (mResults == null)
				mResults = new ArrayList<QQBuddy>();
			else
				mResults.clear();
			// Numbers not present in mBuddyMap are skipped, so three matches with two loaded
			// buddies show two rows.
			for (Integer buddyQQ : buddys) {
				QQBuddy buddy = QQService.mBuddyMap.get(buddyQQ);
				if (buddy != null)
					mResults.add(buddy);
			}

			// The first search creates the adapter, which captures mResults; later searches only
			// notify it.
			if (mListAdapter == null) {
				mListAdapter = new BuddyListAdapter(this);
				mListView.setAdapter(mListAdapter);
			} else {
				mListAdapter.notifyDataSetChanged();
			}

		}
	}

	public class BuddyListAdapter extends BaseAdapter {

		private Context mContext;
		private LayoutInflater mInflater;
		private List<QQBuddy> mBuddys;

		public BuddyListAdapter(Context context) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			mBuddys = mResults;
		}

		@Override
		public int getCount() {
			return mBuddys.size();
		}

		@Override
		public QQBuddy getItem(int pos) {
			return mBuddys.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Positions double as ids because rows have no stable key.
			return pos;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Recycled rows reuse their ViewHolder, so every field below is set again for each
			// position.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.user_item, null);
				holder = new ViewHolder();
				holder.mNick = (TextView) convertView.findViewById(R.id.nick);
				holder.mStatus = (TextView) convertView.findViewById(R.id.status);
				holder.mUserHead = (ImageView) convertView.findViewById(R.id.user_head);
				holder.mMessage = (TextView) convertView.findViewById(R.id.message);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			QQBuddy buddy = getItem(pos);
			holder.mNick.setText(buddy.toString());
			holder.mStatus.setText(buddy.getSignature());
			holder.mUserHead.setImageBitmap(buddy.getHeadImage(SearchQueryResults.this));

			// Colours are reset on every call because a recycled row may still hold a highlight.
			holder.mStatus.setTextColor(getResources().getColor(R.color.text_normal));
			// 根据好友状态设置文字颜色
			switch (buddy.getStatus()) {
			// Only statuses 10 and 60 get the highlight colour; every other value, listed or not,
			// falls through to the normal colour.
			case 10:
			case 60:
				holder.mNick.setTextColor(getResources().getColor(R.color.text_highlight));
				holder.mMessage.setTextColor(getResources().getColor(R.color.text_highlight));
				break;
			case 20:
			case 30:
			case 50:
			case 70:
			default:
				holder.mNick.setTextColor(getResources().getColor(R.color.text_normal));
				holder.mMessage.setTextColor(getResources().getColor(R.color.text_normal));
				break;
			}

			return convertView;
		}

	}
}
