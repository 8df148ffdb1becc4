/*
 * Runs the main screen after login. It binds to QQService, becomes the service's control handler,
 * and shows my own info and three tab lists (buddy groups, QQ groups, open chats) built from the
 * service's data. mHandler receives every service message and client event: it refreshes the
 * lists, forwards incoming messages to an open chat window found in QQService.handlers, applies
 * friend status changes, and opens the friend-added dialog. The adapters read the service's lists
 * on each call, so they show nothing until the connection is made and must be refreshed after each
 * change. Much of the state is shared through QQService's static fields.
 */
package com.android.aqq;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.aqq.bean.BuddyGroup;
import com.android.aqq.bean.ChatState;
import com.android.aqq.bean.QQBuddy;
import com.android.aqq.bean.QQGroup;
import com.android.aqq.bean.SortList;
import com.android.aqq.bean.ViewHolder;
import com.android.aqq.util.Comparators;
import com.android.aqq.util.Utils;

import edu.tsinghua.lumaqq.qq.events.QQEvent;
import edu.tsinghua.lumaqq.qq.packets.in.FriendAddedPacket;
import edu.tsinghua.lumaqq.qq.packets.in.FriendStatusPacket;
import edu.tsinghua.lumaqq.qq.packets.in.ReceiveIMPacket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The main screen that login opens: my nick, status and signature, and the buddies, groups and
 * chats tabs. Once bound it is QQService's control handler, so the service's MESSAGE_* and the
 * events it does not handle itself arrive in mHandler.
 */
public class aQQActivity extends Activity {
	/** The login statuses in the order of R.array.item_status; index 5 is hidden. */
	public static final byte[] status = { 10, 60, 30, 50, 70, 40 };

	/** Events of the client that reach this screen: the online list, a friend's new status, a friend added. */
	private static final int EVENT_ONLINE_LIST = 12290;
	private static final int EVENT_FRIEND_ADDED = 12291;
	private static final int EVENT_FRIEND_STATUS = 16396;

	/**
	 * Null until the service is bound and again after it disconnects; the adapters and sortBuddies
	 * check it.
	 */
	private QQService mService;
	private TextView mUserInfo, mSignature, mUnread;
	private ImageView mUserHead;
	private View mProgress;
	private ExpandableListView mBuddyList;
	private ListView mGroupList, mChatList;
	private BuddyListAdapter mBuddyAdapter;
	private GroupListAdapter mGroupAdapter;
	private ChatListAdapter mChatAdapter;
	private SharedPreferences mSharedPref;

	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			mService = ((QQService.LocalBinder) service).getService();
			// Set first, so service messages reach mHandler from now on.
			mService.setControlHandler(mHandler);
			mBuddyAdapter = new BuddyListAdapter();
			mBuddyList.setAdapter(mBuddyAdapter);
			mGroupAdapter = new GroupListAdapter();
			mGroupList.setAdapter(mGroupAdapter);
			mChatAdapter = new ChatListAdapter();
			// ChatListAdapter takes its snapshot of mChatStateMap only in notifyDataSetChanged, so
			// calling it before setAdapter keeps the chat list from starting empty.
			mChatAdapter.notifyDataSetChanged();
			mChatList.setAdapter(mChatAdapter);
			refreshMyInfo();
			refreshUnread();
			// The flag is static, so a re-created screen shows the progress bar for a download
			// still under way.
			if (QQService.isDownloading)
				mProgress.setVisibility(View.VISIBLE);
			// The online-list reply arrives as EVENT_ONLINE_LIST and sets every friend's status.
			if (QQService.client != null && QQService.user != null && QQService.user.isLoggedIn())
				QQService.client.user_GetOnline();
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		mUserHead = (ImageView) findViewById(R.id.user_head);
		mUserInfo = (TextView) findViewById(R.id.user_info);
		mSignature = (TextView) findViewById(R.id.user_signature);
		mUnread = (TextView) findViewById(R.id.unread);
		mProgress = findViewById(R.id.ProgressBar01);
		mBuddyList = (ExpandableListView) findViewById(R.id.user_list_view);
		mGroupList = (ListView) findViewById(R.id.qqgroup_list_view);
		mChatList = (ListView) findViewById(R.id.chating_list_view);

		// Each tab button shows its own list and hides the other two.
		findViewById(R.id.btn_buddy).setOnClickListener(new TabListener(mBuddyList));
		findViewById(R.id.btn_group).setOnClickListener(new TabListener(mGroupList));
		findViewById(R.id.btn_chating).setOnClickListener(new TabListener(mChatList));

		mUserInfo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				chooseStatus();
			}
		});
		mSignature.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				editSignature();
			}
		});

		mBuddyList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
					int childPosition, long id) {
				// Clicking a buddy opens or resumes the chat with that buddy.
				openChat(mBuddyAdapter.getChild(groupPosition, childPosition));
				return true;
			}
		});
		mBuddyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// The long-click position counts every visible row, so it is converted to a packed
				// position; group header rows return false and leave the event unconsumed.
				long packed = mBuddyList.getExpandableListPosition(position);
				if (ExpandableListView.getPackedPositionType(packed) != ExpandableListView.PACKED_POSITION_TYPE_CHILD)
					return false;
				showBuddyOperations(mBuddyAdapter.getChild(ExpandableListView.getPackedPositionGroup(packed),
						ExpandableListView.getPackedPositionChild(packed)));
				return true;
			}
		});
		mGroupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				openGroupChat(mGroupAdapter.getItem(position));
			}
		});
		mGroupList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showGroupOperations(mGroupAdapter.getItem(position));
				return true;
			}
		});
		mChatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startChatWindow(mChatAdapter.getItem(position));
			}
		});
		mChatList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showChatOperations(mChatAdapter.getItem(position));
				return true;
			}
		});

		// The rest of the setup waits for onServiceConnected, since the service may not exist yet.
		bindService(new Intent(this, QQService.class), mConnection, Context.BIND_AUTO_CREATE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the lists when the screen comes back, for example after a chat window has
		// cleared its unread count.
		refreshLists();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unbinding undoes the bind made in onCreate.
		unbindService(mConnection);
	}

	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// While this screen shows a download, the service counts the signature step too.
			case QQService.MESSAGE_DOWNLOADING:
				// The static flag tells a later onServiceConnected to show the progress bar again.
				QQService.isDownloading = true;
				mProgress.setVisibility(View.VISIBLE);
				break;
			case QQService.MESSAGE_DOWNLOADED:
				QQService.isDownloading = false;
				mProgress.setVisibility(View.GONE);
				// The lists are redrawn once the download has finished.
				refreshLists();
				break;
			case QQService.MESSAGE_REFRESH_BUDDY_LIST:
			case QQService.MESSAGE_REFRESH_MEMBERS:
			case QQService.MESSAGE_REFRESH_GROUP_LIST:
				refreshLists();
				break;
			case QQService.MESSAGE_REFRESH_MY_SIGNATURE:
			case QQService.MESSAGE_CHANGE_MY_STATUS:
			// These three codes only redraw my nick, status, signature and head.
			case 20484:
				refreshMyInfo();
				break;
			case 16384:
			case 16388:
			case 16398:
				// The message goes to the chat window registered for its sender, if one is open,
				// and the lists and unread total are redrawn here.
				handOnToChatWindow(msg);
				refreshLists();
				refreshUnread();
				break;
			case EVENT_ONLINE_LIST:
				// The online list is applied as the whole list, so friends missing from it become
				// offline.
				updateStatuses((FriendStatusPacket) ((QQEvent) msg.obj).getSource(), true);
				break;
			case EVENT_FRIEND_STATUS:
				updateStatuses((FriendStatusPacket) ((QQEvent) msg.obj).getSource(), false);
				break;
			case EVENT_FRIEND_ADDED:
				// The added friend's number drives both the info request and the dialog.
				FriendAddedPacket added = (FriendAddedPacket) ((QQEvent) msg.obj).getSource();
				// The new friend's info and signature fill the buddy that the approval registered.
				QQService.requestInfoAndSignature(added.friend);
				Intent intent = new Intent(aQQActivity.this, QQDialogActivity.class);
				intent.putExtra("QQ", added.friend);
				intent.putExtra("ACTION", QQService.ACTION_ADD_BUDDY_UPDATE_INFO);
				startActivity(intent);
				break;
			case 28681:
				// This code only shows the system timeout notice.
				Toast.makeText(aQQActivity.this, R.string.info_sys_timeout, Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};

	/** An open chat window shows a message that arrives at once. */
	private void handOnToChatWindow(Message msg) {
		// Finds the chat id: for codes other than 16384 with a normal header it is the sender's
		// number; otherwise the cluster's external id is matched against the service's groups,
		// e.g. an externalId equal to a group's gives that group's cluster id, the key
		// ChatWindowActivity registers under. With no match, id stays 0.
		ReceiveIMPacket packet = (ReceiveIMPacket) ((QQEvent) msg.obj).getSource();
		int id = 0;
		if (msg.what != 16384 && packet.normalHeader != null) {
			id = packet.normalHeader.sender;
		} else if (packet.clusterIM != null && mService != null) {
			for (QQGroup group : mService.getQQGroups()) {
				if (group.getExternalId() == packet.clusterIM.externalId)
					id = group.getClusterId();
			}
		}
		Handler handler = QQService.handlers.get("" + id);
		if (handler != null)
			handler.sendMessage(Message.obtain(handler, msg.what, msg.obj));
	}

	/**
	 * Applies friends' statuses: the online list names every friend online, so the others are
	 * offline; a single change names one. Each child list is sorted by status again, after child
	 * list 0 takes the buddies that are online.
	 */
	private void updateStatuses(FriendStatusPacket packet, boolean wholeList) {
		for (QQBuddy buddy : QQService.mBuddyMap.values()) {
			if (buddy == QQService.myInfo)
				continue;
			// Statuses are looked up by buddy number; a single change names only the buddies it
			// covers.
			Byte s = packet.statuses.get(buddy.getQQ());
			if (s != null)
				buddy.setStatus(s);
			else if (wholeList)
				buddy.setStatus((byte) 20);
		}
		// Re-sorts before redrawing so the rows reflect the new statuses.
		sortBuddies();
		refreshLists();
	}

	/** Online is any status but offline (20) and hidden (40). */
	private static boolean isOnline(QQBuddy buddy) {
		return buddy.getStatus() != 20 && buddy.getStatus() != 40;
	}

	@SuppressWarnings("unchecked")
	private void sortBuddies() {
		// Nothing to sort before the service is bound or before the child lists exist.
		List<SortList<QQBuddy>> children = mService == null ? null : mService.getChildData();
		if (children == null)
			return;
		// Child list 0 (在线好友) holds the buddies of the other groups that are online.
		SortList<QQBuddy> online = children.get(0);
		// The list is locked while it is cleared and refilled, so code that locks it never sees it
		// half built.
		synchronized (online) {
			online.clear();
			// Starts at 1 to skip list 0 itself; e.g. an online buddy in list 1 and another in
			// list 2 both land in list 0.
			for (int i = 1; i < children.size(); i++) {
				for (QQBuddy buddy : (List<QQBuddy>) children.get(i)) {
					if (isOnline(buddy))
						online.add(buddy);
				}
			}
		}
		// Every list, list 0 included, is sorted with the shared comparator, each under its own
		// lock.
		for (SortList<QQBuddy> list : children) {
			synchronized (list) {
				Collections.sort(list, Comparators.getComparator());
			}
		}
	}

	private void refreshMyInfo() {
		QQBuddy me = QQService.myInfo;
		if (me == null)
			return;
		// My name followed by the readable form of my status in parentheses.
		mUserInfo.setText(me.toString() + " (" + Utils.getStatus(me.getStatus()) + ")");
		mSignature.setText(me.getSignature());
		mUserHead.setImageBitmap(me.getHeadImage(this));
	}

	private void refreshUnread() {
		int unread = ChatState.getTotalUnread();
		// The unread total across all chats, e.g. "(3)"; the label is emptied when there is none.
		mUnread.setText(unread > 0 ? "(" + unread + ")" : "");
	}

	private void refreshLists() {
		// The three adapters are created together in onServiceConnected, so checking one covers
		// all of them.
		if (mBuddyAdapter == null)
			return;
		mBuddyAdapter.notifyDataSetChanged();
		mGroupAdapter.notifyDataSetChanged();
		mChatAdapter.notifyDataSetChanged();
		refreshUnread();
	}

	private void chooseStatus() {
		new AlertDialog.Builder(this).setTitle(R.string.title_my_status)
				.setItems(R.array.item_status, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// The server's confirmation (event 32791) copies status2 into the status.
						QQService.user.setStatus2(status[which]);
						// The tapped row's index selects the status byte, so the status array must
						// follow the order of R.array.item_status.
						QQService.client.user_ChangeStatus(status[which]);
					}
				}).show();
	}

	private void editSignature() {
		final View view = LayoutInflater.from(this).inflate(R.layout.edit_dialog, null);
		final EditText edit = (EditText) view.findViewById(R.id.edit);
		// The dialog starts with my current signature, or empty before my info is known.
		edit.setText(QQService.myInfo == null ? "" : QQService.myInfo.getSignature());
		new AlertDialog.Builder(this).setTitle(R.string.title_signature).setView(view)
				.setPositiveButton(R.string.button_confirm, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String signature = edit.getText().toString();
						// Event 32784 shows newSignature once the server has taken it.
						QQService.newSignature = signature;
						// An empty signature is deleted rather than set; newSignature is stored
						// first in both cases.
						if (signature.length() == 0)
							QQService.client.user_DeleteSignature();
						else
							QQService.client.user_ModifySignature(signature);
					}
				}).setNegativeButton(R.string.button_cancel, null).show();
	}

	private void openChat(QQBuddy buddy) {
		// An existing ChatState is reused so history and unread count carry over; a new one is
		// stored before the window opens, because ChatWindowActivity closes when it finds no state
		// for the id.
		ChatState chatState = QQService.mChatStateMap.get(buddy.getQQ());
		if (chatState == null) {
			chatState = new ChatState(buddy);
			QQService.mChatStateMap.put(buddy.getQQ(), chatState);
		}
		startChatWindow(chatState);
	}

	private void openGroupChat(QQGroup group) {
		// Group chats share the map with buddy chats, keyed by cluster id.
		ChatState chatState = QQService.mChatStateMap.get(group.getClusterId());
		if (chatState == null) {
			chatState = new ChatState(group);
			QQService.mChatStateMap.put(group.getClusterId(), chatState);
		}
		startChatWindow(chatState);
	}

	private void startChatWindow(ChatState chatState) {
		Intent intent = new Intent(this, ChatWindowActivity.class);
		// "buddyQQ" carries the chat id of either type; "myQQ" lets the window tell my messages
		// from others.
		intent.putExtra("buddyQQ", chatState.getId());
		intent.putExtra("myQQ", QQService.user.getQQ());
		startActivity(intent);
	}

	private void showBuddyOperations(final QQBuddy buddy) {
		new AlertDialog.Builder(this).setTitle(buddy.toString())
				.setItems(R.array.item_operate, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Item indexes follow R.array.item_operate: chat, info, history.
						switch (which) {
						case 0:
							openChat(buddy);
							break;
						case 1:
							startActivity(new Intent(aQQActivity.this, BuddyInfoActivity.class)
									.putExtra("qq", buddy.getQQ()));
							break;
						case 2:
							startActivity(new Intent(aQQActivity.this, QQMessageActivity.class)
									.putExtra("user", QQService.user.getQQ())
									.putExtra("buddy", buddy.getQQ())
									.putExtra("sender", buddy.toString())
									.putExtra("isGroup", false));
							break;
						}
					}
				}).setNegativeButton(R.string.button_cancel, null).show();
	}

	private void showGroupOperations(final QQGroup group) {
		// The third label depends on the group's current blocked state, so the menu always offers
		// the opposite.
		String[] items = { "群资料", "聊天记录", group.isBlocked() ? "取消屏蔽" : "屏蔽群消息" };
		new AlertDialog.Builder(this).setTitle(group.toString())
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case 0:
							startActivity(new Intent(aQQActivity.this, QQGroupInfoActivity.class)
									.putExtra("groupId", group.getClusterId()));
							break;
						case 1:
							startActivity(new Intent(aQQActivity.this, QQMessageActivity.class)
									.putExtra("user", QQService.user.getQQ())
									.putExtra("groupId", group.getClusterId())
									.putExtra("isGroup", true));
							break;
						case 2:
							// QQService reads "block" + cluster id when it builds the groups.
							group.setBlocked(!group.isBlocked());
							mSharedPref.edit().putBoolean("block" + group.getClusterId(),
									group.isBlocked()).commit();
							break;
						}
					}
				}).setNegativeButton(R.string.button_cancel, null).show();
	}

	private void showChatOperations(final ChatState chatState) {
		new AlertDialog.Builder(this).setTitle(chatState.getName())
				.setItems(R.array.item_chat_operate, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Index 0 reopens the chat; any other index closes it, clearing its unread
						// count so the total drops, and removing it from the map.
						if (which == 0) {
							startChatWindow(chatState);
						} else {
							chatState.resetNewMessageCount();
							QQService.mChatStateMap.remove(chatState.getId());
							refreshLists();
						}
					}
				}).setNegativeButton(R.string.button_cancel, null).show();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_search:
			onSearchRequested();
			break;
		case R.id.menu_preference:
			startActivity(new Intent(this, MainPref.class));
			break;
		case R.id.menu_logout:
			// After logging out, the login screen replaces this one.
			mService.logout();
			startActivity(new Intent(this, LoginActivity.class));
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Searches carry my number, which SearchQueryResults reads from APP_DATA. */
	@Override
	public boolean onSearchRequested() {
		Bundle appData = new Bundle();
		// The search is started without a preset query and without the global search scope.
		appData.putInt("myQQ", QQService.user.getQQ());
		startSearch(null, false, appData, false);
		return true;
	}

	private class TabListener implements View.OnClickListener {
		private final View mList;

		TabListener(View list) {
			mList = list;
		}

		public void onClick(View v) {
			// Exactly one list is visible after each tab click.
			mBuddyList.setVisibility(mList == mBuddyList ? View.VISIBLE : View.GONE);
			mGroupList.setVisibility(mList == mGroupList ? View.VISIBLE : View.GONE);
			mChatList.setVisibility(mList == mChatList ? View.VISIBLE : View.GONE);
			// The newly shown list is redrawn from current data.
			refreshLists();
		}
	}

	/** Binds a buddy row as SearchQueryResults does: name, signature, head, status colour. */
	private View bindBuddy(QQBuddy buddy, View convertView) {
		ViewHolder holder;
		// Rows are recycled: a new row keeps its views in a ViewHolder tag, so a reused row skips
		// the findViewById calls.
		if (convertView == null) {
			convertView = LayoutInflater.from(this).inflate(R.layout.user_item, null);
			holder = new ViewHolder();
			holder.mNick = (TextView) convertView.findViewById(R.id.nick);
			holder.mStatus = (TextView) convertView.findViewById(R.id.status);
			holder.mUserHead = (ImageView) convertView.findViewById(R.id.user_head);
			holder.mMessage = (TextView) convertView.findViewById(R.id.message);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.mNick.setText(buddy.toString());
		holder.mStatus.setText(buddy.getSignature());
		holder.mMessage.setText(Utils.getStatus(buddy.getStatus()));
		holder.mUserHead.setImageBitmap(buddy.getHeadImage(this));
		// Statuses 10 and 60 get the highlight colour for both name and status text; all others
		// get the normal colour.
		int color = buddy.getStatus() == 10 || buddy.getStatus() == 60 ? R.color.text_highlight : R.color.text_normal;
		holder.mNick.setTextColor(getResources().getColor(color));
		holder.mMessage.setTextColor(getResources().getColor(color));
		return convertView;
	}

	private class BuddyListAdapter extends BaseExpandableListAdapter {
		@SuppressWarnings("unchecked")
		private List<QQBuddy> children(int group) {
			// The unchecked cast is needed because getChildData's element type is only a SortList.
			return mService.getChildData().get(group);
		}

		/** Nothing until the login list has built both the groups and their child lists. */
		public int getGroupCount() {
			if (mService == null || mService.getGroupData() == null || mService.getChildData() == null)
				return 0;
			// The smaller size, so a group without a child list, or a child list without a group,
			// is never indexed.
			return Math.min(mService.getGroupData().size(), mService.getChildData().size());
		}

		public int getChildrenCount(int group) {
			return children(group).size();
		}

		public BuddyGroup getGroup(int group) {
			return mService.getGroupData().get(group);
		}

		public QQBuddy getChild(int group, int child) {
			return children(group).get(child);
		}

		public long getGroupId(int group) {
			return group;
		}

		public long getChildId(int group, int child) {
			return child;
		}

		public boolean hasStableIds() {
			return false;
		}

		public boolean isChildSelectable(int group, int child) {
			return true;
		}

		public View getGroupView(int group, boolean isExpanded, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(aQQActivity.this).inflate(R.layout.group_view, null);
			// Example: 3 of 10 buddies online gives a header like "name (3/10)".
			int online = 0;
			for (QQBuddy buddy : children(group)) {
				if (isOnline(buddy))
					online++;
			}
			((TextView) convertView.findViewById(R.id.name)).setText(getGroup(group).getGroupName()
					+ " (" + online + "/" + getChildrenCount(group) + ")");
			return convertView;
		}

		public View getChildView(int group, int child, boolean isLastChild, View convertView, ViewGroup parent) {
			return bindBuddy(getChild(group, child), convertView);
		}
	}

	private class GroupListAdapter extends BaseAdapter {
		public int getCount() {
			return mService == null || mService.getQQGroups() == null ? 0 : mService.getQQGroups().size();
		}

		public QQGroup getItem(int position) {
			return mService.getQQGroups().get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null)
				convertView = LayoutInflater.from(aQQActivity.this).inflate(R.layout.qqgroup_item, null);
			QQGroup group = getItem(position);
			((ImageView) convertView.findViewById(R.id.group_head)).setImageBitmap(group.getHeadImage(aQQActivity.this));
			((TextView) convertView.findViewById(R.id.name)).setText(group.toString());
			((TextView) convertView.findViewById(R.id.message)).setText(group.isBlocked() ? "已屏蔽" : "");
			return convertView;
		}
	}

	private class ChatListAdapter extends BaseAdapter {
		/** The chats as of the last refresh, so the list's count stays as it was told. */
		private List<ChatState> mChats = new ArrayList<ChatState>();

		@Override
		public void notifyDataSetChanged() {
			Map<Integer, ChatState> map = QQService.mChatStateMap;
			// A fresh copy of the map's values, so removals from the map do not shift positions
			// until the next refresh.
			mChats = map == null ? new ArrayList<ChatState>() : new ArrayList<ChatState>(map.values());
			super.notifyDataSetChanged();
		}

		public int getCount() {
			return mChats.size();
		}

		public ChatState getItem(int position) {
			return mChats.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ChatState chatState = getItem(position);
			// A new holder each time: ChatState writes the unread count into the holder it keeps.
			convertView = LayoutInflater.from(aQQActivity.this).inflate(R.layout.chat_item, null);
			ViewHolder holder = new ViewHolder();
			holder.mUserHead = (ImageView) convertView.findViewById(R.id.user_head);
			holder.mNick = (TextView) convertView.findViewById(R.id.nick);
			holder.mMessage = (TextView) convertView.findViewById(R.id.message);
			holder.mTime = (TextView) convertView.findViewById(R.id.time);
			holder.mUnread = (TextView) convertView.findViewById(R.id.recent_message);
			// The state keeps this holder and writes its unread count into it.
			chatState.setHolder(holder);
			holder.mNick.setText(chatState.getName());
			// The message view shows the unread count, e.g. "(2)".
			holder.mMessage.setText("(" + chatState.getUnread() + ")");
			holder.mTime.setText(chatState.getUpdateTime());
			String last = chatState.getLastMessage();
			// The last message goes through Html.fromHtml and toString, so its markup shows as
			// plain text.
			holder.mUnread.setText(last == null ? "" : android.text.Html.fromHtml(last).toString());
			// Group chats use the group's head and other chats use the buddy's head.
			if (chatState.getType() == ChatState.GROUP_CHAT)
				holder.mUserHead.setImageBitmap(chatState.getQQGroup().getHeadImage(aQQActivity.this));
			else
				holder.mUserHead.setImageBitmap(chatState.getBuddy().getHeadImage(aQQActivity.this));
			return convertView;
		}
	}
}
