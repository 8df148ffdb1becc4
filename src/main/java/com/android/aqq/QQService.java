/*
 * Runs the chat session as a bound Android service. It builds the client from saved preferences,
 * logs in, and receives every protocol event through qqEvent, which reposts it to mHandler on the
 * main thread. mHandler's switch drives the post-login chain: group names, then paged friend and
 * cluster lists, then infos, remarks, heads and signatures. Results land in static maps shared
 * with activities and reach the UI through mControlHandler or per-window entries in handlers.
 * AsyncTasks do database and download work off the main thread, timers poll online state and
 * signatures, and a lost connection leads to logout and a delayed relogin.
 */
package com.android.aqq;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.android.aqq.bean.BuddyGroup;
import com.android.aqq.bean.ChatState;
import com.android.aqq.bean.QQBuddy;
import com.android.aqq.bean.QQGroup;
import com.android.aqq.bean.QQGroupMember;
import com.android.aqq.bean.QQMessage;
import com.android.aqq.bean.SortList;
import com.android.aqq.provider.QQData;
import com.android.aqq.util.QQEventUtils;
import com.android.aqq.util.Utils;

import edu.tsinghua.lumaqq.qq.QQClient;
import edu.tsinghua.lumaqq.qq.Util;
import edu.tsinghua.lumaqq.qq.beans.CardStub;
import edu.tsinghua.lumaqq.qq.beans.ClusterIM;
import edu.tsinghua.lumaqq.qq.beans.ClusterInfo;
import edu.tsinghua.lumaqq.qq.beans.ContactInfo;
import edu.tsinghua.lumaqq.qq.beans.CustomHead;
import edu.tsinghua.lumaqq.qq.beans.FriendRemark;
import edu.tsinghua.lumaqq.qq.beans.QQFriend;
import edu.tsinghua.lumaqq.qq.beans.QQUser;
import edu.tsinghua.lumaqq.qq.beans.Signature;
import edu.tsinghua.lumaqq.qq.events.IQQListener;
import edu.tsinghua.lumaqq.qq.events.QQEvent;
import edu.tsinghua.lumaqq.qq.net.PortGateFactory;
import edu.tsinghua.lumaqq.qq.packets.InPacket;
import edu.tsinghua.lumaqq.qq.packets.in.AuthInfoOpReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.ClusterCommandReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.FriendDataOpReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.GetBuddyInfoReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.GetFriendListReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.GroupDataOpReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.ReceiveIMPacket;
import edu.tsinghua.lumaqq.qq.packets.in.SignatureOpReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in.SystemNotificationPacket;
import edu.tsinghua.lumaqq.qq.packets.in._09.LoginGetListReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.out.AddFriendAuthResponsePacket;
import edu.tsinghua.lumaqq.qq.packets.out.AuthInfoOpPacket;
import edu.tsinghua.lumaqq.qq.packets.out._09.ClusterGetTempSessionPacket;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class QQService  extends Service implements IQQListener{

	private static final String LOG_TAG = "aQQ";
	
	/**
	 * Sent with the exception's toString() as obj whenever a login attempt throws.
	 */
	public static final int MESSAGE_ERROR = -1;
	
	
	/**
	 * These codes go out as the what of messages to mControlHandler or to a window's handler; obj
	 * is usually an empty string, except MESSAGE_REFRESH_MEMBERS, which carries the cluster id.
	 */
	public static final int MESSAGE_LOGIN_SUCCESS = 1;
	public static final int MESSAGE_REFRESH_BUDDY_LIST = 2;
	public static final int MESSAGE_REFRESH_MEMBERS = 3;
	public static final int MESSAGE_DOWNLOADING = 4;
	public static final int MESSAGE_DOWNLOADED = 5;
	public static final int MESSAGE_REFRESH_GROUP_LIST = 6;
	public static final int MESSAGE_REFRESH_MY_SIGNATURE = 7;
	public static final int MESSAGE_CHANGE_MY_STATUS = 8;
	public static final int MESSAGE_LOGINING = 9;
	public static final int MESSAGE_RECEIVED_MESSAGE = 10;
	public static final int MESSAGE_REFRESH_BUDDY_INFO = 11;
	public static final int MESSAGE_REFRESH_BUDDY_REMARK = 12;
	public static final int MESSAGE_REFRESH_BUDDY_SIGNATURE = 13;
	public static final int MESSAGE_REFRESH_BUDDY_HEAD = 14;
	public static final int MESSAGE_REFRESH_QQGROUP_INFO = 15;
	public static final int MESSAGE_REFRESH_QQGROUP_HEAD = 16;
	
	/**
	 * Passed as the ACTION extra to QQDialogActivity; processSysRequestAdd uses
	 * ACTION_ADD_BUDDY_REQUEST.
	 */
	public static final int ACTION_ADD_BUDDY_REQUEST = 1;
	public static final int ACTION_ADD_BUDDY_UPDATE_INFO = 2;
	
	/**
	 * Static so other components can reach the live client and user without binding; both are
	 * replaced with new objects on every login attempt.
	 */
	public static QQClient client = null;
	public static QQUser user = null;
	public static QQBuddy myInfo;
	/**
	 * Copied into myInfo when event 32784 arrives, so it must already hold the new text by the
	 * time that reply comes back.
	 */
	public static String newSignature;
	
	/**
	 * Keyed by the sender's account number for direct and cluster-member messages and by cluster
	 * id for group messages, so both kinds share one key space.
	 */
	public static Map<Integer, ChatState> mChatStateMap = null;
	/**
	 * Holds friends, the logged-in account itself (added at login) and non-friends created when a
	 * message or info reply names an unknown account.
	 */
	public static Map<Integer, QQBuddy> mBuddyMap = null;
	/**
	 * Lookup by cluster id for the same QQGroup objects held in mQQGroups.
	 */
	public static Map<Integer, QQGroup> mQQGroupMap;
	
	/**
	 * Keys seen in this class are the bare account number as a string, "info" plus an account
	 * number, and "groupinfo" plus a cluster id; a missing entry means the update is silently
	 * dropped.
	 */
	public static Map<String, Handler> handlers = new HashMap<String, Handler>();
	
	/**
	 * Drive remark paging: friendsRemarkPage is the next page to request and hasRemark tells
	 * whether the last reply said more remain; clear() resets both.
	 */
	public boolean hasRemark = true;
	public int friendsRemarkPage = 0;
	
	/**
	 * mGroupData and mChildData are parallel by index: mChildData.get(i) holds the buddies of
	 * mGroupData.get(i); index 0 is the pseudo group -1 and index 1 is the fallback group.
	 */
	private List<BuddyGroup> mGroupData = null;
	private List<SortList<QQBuddy>> mChildData = null;
	
	/**
	 * Filled only while receiveGroupIm is on; processLoginGetList appends one QQGroup per cluster.
	 */
	private List<QQGroup> mQQGroups = null;
	
	/**
	 * Stored by the public startLogin so the private reconnect overload can reuse the same
	 * transport, server and port.
	 */
	private boolean isUDP;
	private String server;
	private int tcpLoginPort;
	
	/**
	 * When set, the friend-request notification vibrates instead of playing a sound.
	 */
	private boolean isMute = false;
	private boolean receiveGroupIm = false;
	
	/**
	 * Set when the server kicks the session and cleared on the next successful login; while true
	 * the reconnect timer does not log back in.
	 */
	private boolean kicked = false;
	
	private NotificationManager mNotificationManager;
	private SharedPreferences mSharedPref;
	/**
	 * processGetSignature counts the end of signature paging toward progress only while this is
	 * true.
	 */
	public static boolean isDownloading = false;
	
	/**
	 * A daemon timer, so it does not keep the process alive; it is shared by every periodic task,
	 * and once stopThread or onDestroy cancels it any later schedule call throws
	 * IllegalStateException.
	 */
	private Timer mTimer = new Timer(true);
	
	private AlarmManager mAlarmManager;
	private PendingIntent mPendingIntent;
	
	private QQData mQQData;
	
	/**
	 * Flat list of every buddy from the login list, in arrival order until GetBuddySignaturesTask
	 * sorts it by account number.
	 */
	private List<QQBuddy> mBuddys;
	
	public static boolean hasDataDownloaded = false;
	
	/**
	 * Next page to request from loginGetList; event 12302 sets it to 1 after asking for page 0.
	 */
	private int loginGetListPosition;
	
	/**
	 * Increments come from the end of remark paging, the two head tasks and the end of signature
	 * paging; each increment that reaches or passes 3 sends MESSAGE_DOWNLOADED. progress starts at
	 * 4, so every increment before the friend list completes and resets it to 0 reports
	 * immediately.
	 */
	private static final int PROGRESS_COUNT = 3;
	private int progress = 4;
	
	/**
	 * Ascending account number, e.g. 300 and 100 give a positive result, so 100 sorts first;
	 * GetBuddySignaturesTask depends on this order to resume from a start account.
	 */
	private static final Comparator<QQBuddy> sComparator = new Comparator<QQBuddy>(){
		@Override
		public int compare(QQBuddy buddy1, QQBuddy buddy2) {
			return buddy1.getQQ() - buddy2.getQQ();
		}
	};
	
	@Override
	public void onCreate() {
		// onCreate replaces mChatStateMap and mBuddyMap each time the service is created but keeps
		// an existing static mQQGroupMap.
		mNotificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		mChatStateMap = new HashMap<Integer, ChatState>();
		mBuddyMap = new HashMap<Integer, QQBuddy>();
		
		setForeground(true);
		
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		
		if(mQQGroups == null){
			mQQGroups = new ArrayList<QQGroup>();
		}
		
		if(mQQGroupMap == null){
			mQQGroupMap = new HashMap<Integer, QQGroup>();
		}
		
	}
	
	/**
	 * Empties per-session state for a new login. The static maps are cleared in place, so
	 * references other code already holds stay valid. mChildData is dropped rather than cleared so
	 * processLoginGetList rebuilds one child list per current group.
	 */
	public void clear(){
		if(mChatStateMap != null)
			mChatStateMap.clear();
		mChildData = null;
		
		if(mGroupData != null)
			mGroupData.clear();
		if(mBuddyMap != null)
			mBuddyMap.clear();
		if(mQQGroups != null)
			mQQGroups.clear();
		if(mBuddys != null)
			mBuddys.clear();
		if(mQQGroupMap != null)
			mQQGroupMap.clear();
		hasRemark = true;
		friendsRemarkPage = 0;
		hasDataDownloaded = false;
		
		// Unread counters and the open chat id live statically in ChatState and would otherwise
		// survive into the next session.
		ChatState.resetTotalUnread();
		ChatState.currentChatId = 0;
	}
	
	
	/**
	 * Reconnect path: copies account, password, mode and status from the previous user into a
	 * fresh QQUser and client, reusing the transport fields saved by the public overload. It does
	 * nothing when no network is available, and failures become MESSAGE_ERROR.
	 */
	private void startLogin(QQUser loginUser){
		try {
			
			if(Utils.isNetworkAvailable(this)){
				

				user = new QQUser(loginUser.getQQ(), loginUser.getPassword());
				user.setLoginMode(loginUser.getLoginMode());
				user.setStatus(loginUser.getStatus());
				// status2 holds the status to apply when event 32791 confirms a change; here it
				// starts equal to the requested status.
				user.setStatus2(user.getStatus());
				client = new QQClient();
				client.setConnectionPoolFactory(new PortGateFactory());
				client.addQQListener(this);
				
				user.setUdp(isUDP);
				client.setUser(user);
				client.setLoginServer(server);
				if(!isUDP)
					client.setTcpLoginPort(tcpLoginPort);
				// Only the reconnect path reports MESSAGE_LOGINING; the public overload goes
				// straight to login().
				mControlHandler.sendMessage(Message.obtain(mControlHandler, MESSAGE_LOGINING, ""));
				client.login();
			}
	
		} catch (Exception e) {
			e.printStackTrace();
			mControlHandler.sendMessage(Message.obtain(mControlHandler, MESSAGE_ERROR, e.toString()));
		}
	}
	
	/**
	 * First login: reads the mute and group-message settings, picks the status by the LOGIN_STATUS
	 * index into aQQActivity.status, and chooses UDP or TCP from login_preference. A hidden login
	 * uses mode 0x28 and a visible one 0x0a.
	 */
	public void startLogin(int account, String password, boolean isHidden){
		try {

			user = new QQUser(account, password);
			
			isMute = mSharedPref.getBoolean("MUTE_LOGIN", false);
			receiveGroupIm = mSharedPref.getBoolean("RECEIVE_GROUP_IM", false);
			
			Log.d(LOG_TAG, "isHidden = " + isHidden);
			user.setLoginMode(isHidden?(byte)0x28:(byte)0x0a);
			
			user.setStatus(aQQActivity.status[mSharedPref.getInt("LOGIN_STATUS", 0)]);
			user.setStatus2(user.getStatus());
			client = new QQClient();
			client.setConnectionPoolFactory(new PortGateFactory());
			client.addQQListener(this);
			
			String loginType = mSharedPref.getString("login_preference", "UDP");
			// Any login_preference starting with "UDP" selects UDP; every other value is TCP, and
			// a value starting with "CMWAP" also routes the TCP connection through an HTTP proxy.
			isUDP = loginType.startsWith("UDP");
			Log.d(LOG_TAG, "isUDP = " + isUDP);
			if(isUDP){
				server = mSharedPref.getString("server_preference", "219.133.49.171");
				// Choosing the custom entry makes the address come from the separate custom-server
				// preference.
				if (server.equals("自定义")) {
					server = mSharedPref.getString("customer_server_preference", "219.133.49.171");
				}
			}else{
				
				if(loginType.startsWith("CMWAP")){
					client.setProxy(new InetSocketAddress("10.0.0.172", 80));
					client.setProxyType("http");
				}
				server = mSharedPref.getString("tcp_server_preference", "219.133.60.173:443");
				if (server.equals("自定义")) {
					server = mSharedPref.getString("tcp_customer_server_preference", "219.133.60.173:443");
				}
				// The TCP setting is "host:port": "example:443" gives server "example" and port
				// 443. A value without a colon throws ArrayIndexOutOfBoundsException, which the
				// catch below reports as MESSAGE_ERROR.
				String[] serverParts = server.split(":");
				server = serverParts[0];
				tcpLoginPort = Integer.parseInt(serverParts[1]);
			}
			
			user.setUdp(isUDP);
			client.setUser(user);
			Log.d(LOG_TAG, "server=" + server);
			client.setLoginServer(server);
			if(!isUDP)
				client.setTcpLoginPort(tcpLoginPort);
			client.login();

		} catch (Exception e) {
			e.printStackTrace();
			mControlHandler.sendMessage(Message.obtain(mControlHandler, MESSAGE_ERROR, e.toString()));
		}
	}
	
	/**
	 * If FIRST_LOGIN plus the account is true (the default), fetches the full friend list from the
	 * server; its last page starts the head, remark and signature downloads. Otherwise buddies are
	 * filled from the local database by GetBuddyInfosTask.
	 */
	private void getBuddyInfos(){
		
		if(mSharedPref.getBoolean("FIRST_LOGIN" + user.getQQ(), true)){
			mControlHandler.sendMessage(Message.obtain(mControlHandler, MESSAGE_DOWNLOADING, ""));
			client.getFriendList();
		}else{
			hasRemark = false;
			new GetBuddyInfosTask().execute();
		}
		
	}
	
	/**
	 * Runs on the thread that creates the service, so every event handled below runs one at a time
	 * on that thread; msg.what is the event type and msg.obj the QQEvent.
	 */
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			QQEvent event = (QQEvent) msg.obj;
			switch (msg.what) {

			// events that need no handling here
			case 26:
			case 28:
			case 30:
			case 32:
			case 16389:
			case 20487:
			case 20488:
			case 20489:
			case 20640:
			case 32779:
			case 32780:
				break;

			// friend and cluster list received after login
			case 20641:

				// Pages are processed in order; each reply asks for the next page with a
				// post-incremented position, and only the final page reports success and starts
				// the info, group and timer work below.
				LoginGetListReplyPacket lp = (LoginGetListReplyPacket) event
						.getSource();
				processLoginGetList(lp);

				if (lp.hasMore) {
					client.loginGetList(loginGetListPosition++);
					return;
				}
				mControlHandler.sendMessage(Message.obtain(
						mControlHandler, MESSAGE_LOGIN_SUCCESS, ""));

				getBuddyInfos();
				
				if (receiveGroupIm)
					new GetQQGroupsInfoTask().execute();

				// Every five minutes, after a five-minute delay, refreshes online friends and,
				// with group messages on, the online members of each group.
				mTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						Log.d(LOG_TAG, "Get Online User...");
						client.user_GetOnline();
						if (receiveGroupIm) {
							for (QQGroup group : mQQGroups) {
								client.cluster_GetOnlineMember(group
										.getClusterId());
							}
						}
					}
					
				}, 5 * 60 * 1000, 5 * 60 * 1000);
				
				// First run after 10 seconds, then every 10 minutes. With interval 3600000 and a
				// last update at 1000000 it fires once the clock reaches 4600000; a stored time of
				// 0 means signatures were never fetched, so it fires at once.
				mTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						
						boolean isAutoUpdated = mSharedPref.getBoolean("sig_auto_update_preference", false);
						if(isAutoUpdated){

							int interval = 60 * 60 * 1000;	//默认1小时

							String s = mSharedPref.getString("sig_update_inteval_preference", "");
							if(!TextUtils.isEmpty(s)){
								// The preference must hold a decimal millisecond count; an empty
								// value keeps the one-hour default.
								interval = Integer.parseInt(s);
							}
							
							long currentTime = Calendar.getInstance().getTimeInMillis();
							
							long lastTime = mSharedPref.getLong("last_sig_auto_update_time", 0L);
							
							if(lastTime == 0L || interval + lastTime <= currentTime){
								Log.d(LOG_TAG, "Auto Update Signature");
								new GetBuddySignaturesTask().execute(0);
							}
						}
						
					}
					
				}, 10 * 1000, 10 * 60 * 1000);
				
				break;

			// logged in: own info, status notification and keep-alive alarm
			case 20484:
				{
					// Login success: clears the kicked flag, points QQData at this account, builds
					// myInfo, asks for the account's own signature, forwards the event, shows the
					// status notification and starts a repeating one-minute alarm 10 seconds from
					// now.
					kicked = false;
					// One QQData instance is kept across logins and switched to the current
					// account.
					if(mQQData == null){
						mQQData = new QQData(QQService.this, user.getQQ());
					}else{
						mQQData.setUser(user.getQQ());
					}
					myInfo = new QQBuddy(user.getQQ());
					myInfo.setContactInfo(user.getContactInfo());
					myInfo.setStatus(user.getStatus());
					if(myInfo.getHeadImage() == null)
						new DownloadMyFaceTask().execute(myInfo);
					// Putting the account itself in mBuddyMap lets signature and info replies for
					// it find a buddy.
					mBuddyMap.put(myInfo.getQQ(), myInfo);
					
					List<Signature> mySigs = new ArrayList<Signature>();
					Signature mySig = new Signature();
					mySig.qq = myInfo.getQQ();
					mySigs.add(mySig);
					client.user_GetSignature(mySigs);
					
					sendHandlerMessage(msg);
					showStatusNotification(Utils.getStatus(user.getStatus()), Utils.getStatusResourceId(user.getStatus()));
					
					Intent intent = new Intent(QQService.this, aQQAlarmReceiver.class);
					mPendingIntent = PendingIntent.getBroadcast(QQService.this, 0, intent, 0);
					if(mAlarmManager == null)
						mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
					mAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10 * 1000,
							60 * 1000, mPendingIntent);
				}
				break;

			case 32794:
				processGetBuddyInfo(((GetBuddyInfoReplyPacket) event.getSource()).contactInfo);
				break;
			// 0xffff in position marks the last page. Only then are buddies saved, progress reset
			// to 0, and remark paging, both head tasks and signature paging from the start
			// launched together.
			case 12304:
				GetFriendListReplyPacket fp = (GetFriendListReplyPacket) event
						.getSource();
				processFriendList(fp);
				if (fp.position != 0xffff) {
					client.getFriendList(fp.position);
				} else {
					new SaveBuddysTask().execute();
					progress = 0;
					client.user_GetRemarks(0);
					// Executed with no argument, the task's ids array is empty, so it takes the
					// whole-list branch.
					new GetBuddyHeadsTask().execute();
					new GetGroupHeadsTask().execute();
					new GetBuddySignaturesTask().execute(0);
				}

				break;

			// kicked by the system
			case 28677:

				showStatusNotification("未登录", R.drawable.message_offline);
				// Status 20 is set together with the offline icon here and in the disconnect and
				// keep-alive cases below.
				myInfo.setStatus((byte) 20);
				mControlHandler.sendMessage(Message.obtain(
						mControlHandler,
						MESSAGE_CHANGE_MY_STATUS, ""));
				
				// Set before processSysKicked logs out so the reconnect timer, if any is pending,
				// will not log back in.
				kicked = true;
				
				processSysKicked((ReceiveIMPacket) event.getSource());

				break;
				
			// connection lost: log out and retry the login after a while
			case 4096:
			case 4097:
			case 4098:
			case 4099:
				// Logs out first, then after 5 seconds retries only if the user is still not
				// logged in, was not kicked and no login is already in progress. The check runs on
				// the timer thread.
				logout();
				mTimer.schedule(new TimerTask() {

					@Override
					public void run() {
						Log.d(LOG_TAG, "Check Login State...");
						if(user != null && !user.isLoggedIn() && !kicked && !client.isLogging()){
							client.release();
							startLogin(user);
						}
					}
					
				}, 5000);
				Toast.makeText(QQService.this, QQEventUtils.getQQEventDesc(msg.what, event.getSource()), Toast.LENGTH_SHORT).show();
				showStatusNotification("未登录", R.drawable.message_offline);
				myInfo.setStatus((byte) 20);
				mControlHandler.sendMessage(Message.obtain(
						mControlHandler,
						MESSAGE_CHANGE_MY_STATUS, ""));
				break;

			// Signature change pushed for one buddy; owners not in mBuddyMap are ignored.
			case 12312:

				ReceiveIMPacket packet = (ReceiveIMPacket) event.getSource();
				
				QQBuddy buddy = mBuddyMap.get(packet.signatureOwner);
				
				if(buddy != null){
					buddy.setSignature(packet.signature);
					mQQData.updateBuddySignature(packet.signatureOwner, packet.signature);
					mControlHandler.sendMessage(Message.obtain(mControlHandler,
							MESSAGE_REFRESH_BUDDY_LIST, ""));
				}
				
				break;
				
			case 32777:
				
				processGetSignature((SignatureOpReplyPacket) event.getSource());
				
				break;
				
			case 32784:
				
				// 32784 applies the pending newSignature to myInfo, and 32771 below empties it;
				// both refresh the signature view.
				myInfo.setSignature(newSignature);
				mControlHandler.sendMessage(Message.obtain(mControlHandler,
						MESSAGE_REFRESH_MY_SIGNATURE, ""));
				
				break;
				
			case 32771:
				
				myInfo.setSignature("");
				mControlHandler.sendMessage(Message.obtain(mControlHandler,
						MESSAGE_REFRESH_MY_SIGNATURE, ""));
				
				break;
				
			// own status changed
			case 32791:
				
				// Applies the status saved in status2 once the server answers the change request.
				user.setStatus(user.getStatus2());
				showStatusNotification(Utils.getStatus(user.getStatus()), Utils.getStatusResourceId(user.getStatus()));
				myInfo.setStatus(user.getStatus());
				mControlHandler.sendMessage(Message.obtain(mControlHandler,
						MESSAGE_CHANGE_MY_STATUS, ""));
				
				break;
				
			case 33:

				processGetOnlineMember((ClusterCommandReplyPacket) event.getSource());
				
				break;
				
			// keep-alive failed: reconnect
			case 32778:
				
				showStatusNotification("未登录", R.drawable.message_offline);
				myInfo.setStatus((byte) 20);
				mControlHandler.sendMessage(Message.obtain(
					mControlHandler,
					MESSAGE_CHANGE_MY_STATUS, ""));
				Toast.makeText(QQService.this,
						"保持连接失败，重新连接服务器。",
						Toast.LENGTH_SHORT).show();
				try {
					
					if(!client.isLogging()){
						client.release();
						startLogin(user);
					}
						
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(QQService.this,
							"重新连接服务器失败。",
							Toast.LENGTH_SHORT).show();
				}
				
				break;
				
			case 27:
				
				processGetCardsOK((ClusterCommandReplyPacket) event.getSource());
				break;
				
			case 29:
				
				// Merges the group info, then refreshes the group list.
				processQQGroupInfo((ClusterCommandReplyPacket) event.getSource());
				mControlHandler.sendMessage(Message.obtain(
						mControlHandler, MESSAGE_REFRESH_GROUP_LIST, ""));
				
				break;
				
			case 31:
				
				processMemberInfo((ClusterCommandReplyPacket) event.getSource());
				break;
				
			case 12302:
				
				// Group-name reply, requested by downloadFriends; it starts login-list paging with
				// page 0, so the next page to ask for is 1.
				processGroup((GroupDataOpReplyPacket) event.getSource());
				loginGetListPosition = 1;
				client.loginGetList(0);
				break;

			case 12307:

				processBuddyRemarks((FriendDataOpReplyPacket) event
						.getSource());

				break;
				
			case 12306:

				processBuddyRemark((FriendDataOpReplyPacket) event
						.getSource());

				break;

			case 20486:
				
				// Releases the connection before forwarding the event, so the receiver sees an
				// already closed client.
				logout();
				sendHandlerMessage(msg);
				
				break;
				
			case 28679:
			case 28680:

				// 28679 and 28680 both go to processSysRequestAdd.
				processSysRequestAdd((SystemNotificationPacket) event
						.getSource());

				break;

			case 12318:

				AuthInfoOpReplyPacket auth = (AuthInfoOpReplyPacket) event
						.getSource();
				// Type 1 replies go to the control handler. Others are matched to the request they
				// answer through retrieveSent, and a copy goes to the window registered under that
				// request's target account.
				if (auth.type == 1) {
					sendHandlerMessage(msg);
				} else {
					AuthInfoOpPacket authOut = (AuthInfoOpPacket) client.retrieveSent(auth);
					Handler handler = handlers.get(""
							+ authOut.getTo());
					if (handler != null) {
						Message m = Message.obtain(msg);
						m.setTarget(handler);
						handler.sendMessage(m);
					}
				}

				break;
				
			case 12294:
				{
					AddFriendAuthResponsePacket in = (AddFriendAuthResponsePacket) event
							.getSource();
					int qq = in.getTo();
					// Only action 0x30 continues: the account gets a placeholder buddy if it has
					// none, and user_Add is sent.
					if(in.getAction() == 0x30){
						if(mBuddyMap.get(qq) == null){
							mBuddyMap.put(qq, new QQBuddy(qq));
						}
						client.user_Add(qq);
					}
				}
				break;
			case 16384:
				// With group messages off, group IMs are dropped entirely and not forwarded.
				if(receiveGroupIm){
					processGroupIm(msg);
					sendHandlerMessage(msg);
				}
				break;
			case 16385:
				Toast.makeText(QQService.this, QQEventUtils.getQQEventDesc(msg.what, event.getSource()), Toast.LENGTH_SHORT).show();
				break;
			case 16388:
			case 16398:
			{
				// The message is stored in its chat state before forwarding, so the receiver finds
				// it already added.
				processNormalMessage(msg);
				sendHandlerMessage(msg);
				break;
			}
			case 64:
				{
					// The sent request is looked up to learn which buddy the reply is for, then a
					// copy is sent to that buddy's window.
					ClusterGetTempSessionPacket out = (ClusterGetTempSessionPacket) client.retrieveSent((InPacket) event.getSource());
					Handler handler = handlers.get(""
							+ out.getBuddyQQ());
					if (handler != null) {
						Message m = Message.obtain(msg);
						m.setTarget(handler);
						handler.sendMessage(m);
					}
				}
				break;
			default:
				if(mControlHandler != null)
					sendHandlerMessage(msg);
				break;
			}
		}
		
		// Sends a copy because the looper recycles the original Message once handleMessage
		// returns, so it cannot be sent again.
		private void sendHandlerMessage(Message msg){
			if(mControlHandler != null){
				Message m = Message.obtain(msg);
				m.setTarget(mControlHandler);
				mControlHandler.sendMessage(m);
			}
		}
		
	};
	
	/**
	 * Pages while the reply names a next account and holds more than one signature. For example,
	 * 30 signatures with nextQQ 12345 start a task at the first buddy at or above 12345.
	 * Single-entry requests therefore never page. Every reply's signatures are saved either way.
	 */
	protected void processGetSignature(SignatureOpReplyPacket packet){
		
		if(packet.nextQQ != -1 && packet.signatures.size() > 1){
			new GetBuddySignaturesTask().execute(packet.nextQQ);
		}else{
			
			if(isDownloading){
				progress++;
				Log.d(LOG_TAG, "GetBuddySignaturesTask progress=" + progress);
				
				if(progress >= PROGRESS_COUNT){
					mControlHandler.sendMessage(Message.obtain(
							mControlHandler, MESSAGE_DOWNLOADED, ""));
				}
			}
		}
		
		
		new SaveBuddySignaturesTask().execute(packet.signatures);
	}
	
	/**
	 * Single-buddy remark; a reply without a remark is ignored.
	 */
	protected synchronized void processBuddyRemark(FriendDataOpReplyPacket packet){
		if(packet.hasRemark){
			FriendRemark remark = packet.remark;
			new RefreshBuddyRemarkTask().execute(remark);
		}
	}
	
	/**
	 * Asks for the next remark page before saving this one; when no more remain, counts one
	 * progress step. Every page's map is saved.
	 */
	protected synchronized void processBuddyRemarks(FriendDataOpReplyPacket packet){
		hasRemark = packet.hasRemark;
		if(hasRemark){
			friendsRemarkPage++;
			Log.d(LOG_TAG, "friendsRemarkPage = " + friendsRemarkPage);
			client.user_GetRemarks(friendsRemarkPage);
		}else{
			progress++;
			Log.d(LOG_TAG, "processBuddyRemarks progress=" + progress);
			if(progress >= PROGRESS_COUNT){
				mControlHandler.sendMessage(Message.obtain(
						mControlHandler, MESSAGE_DOWNLOADED, ""));
			}
		}
		
		Map<Integer, FriendRemark> map = packet.remarks;
		new RefreshBuddyRemarksTask().execute(map);
	}
	
	/**
	 * For each group, a cached database copy fills it and triggers an online-member refresh.
	 * Otherwise cluster_GetInfo from 0 starts the chain in processQQGroupInfo: member info, then
	 * cards, then online members.
	 */
	private class GetQQGroupsInfoTask extends AsyncTask<Object, Integer, Long>{

		@Override
		protected Long doInBackground(Object... params) {
			int size = mQQGroups.size();
			for(int i=0; i<size; i++){
				int groupId = mQQGroups.get(i).getClusterId();
				QQGroup group = mQQData.getQQGroup(groupId);
				if(group != null){
					mQQGroups.get(i).copy(group);
					client.cluster_GetOnlineMember(groupId);
					mControlHandler.sendMessage(Message.obtain(
							mControlHandler, MESSAGE_REFRESH_GROUP_LIST, ""));
				}else{
					client.cluster_GetInfo(mQQGroups.get(i).getClusterId(), 0);
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected void onPostExecute(Long result) {
			
		}
	}
	
	/**
	 * Applies remarks only to buddies already in mBuddyMap and rewrites each one's stored row;
	 * unknown accounts are skipped. The list refresh is sent on the main thread afterwards.
	 */
	private class RefreshBuddyRemarksTask extends AsyncTask<Map<Integer, FriendRemark>, Integer, Long>{

		@Override
		protected Long doInBackground(Map<Integer, FriendRemark>... remarks) {
			Iterator<Map.Entry<Integer, FriendRemark>> iterator = remarks[0].entrySet().iterator();
			while(iterator.hasNext()){
				Map.Entry<Integer, FriendRemark> entry = iterator.next();
				int qq = entry.getKey();
				QQBuddy buddy = mBuddyMap.get(qq);
				if(buddy != null){
					buddy.setFriendRemark(entry.getValue());
					
					mQQData.removeBuddy(qq);
					mQQData.saveBuddy(buddy);
				}
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected void onPostExecute(Long result) {
			mControlHandler.sendMessage(Message.obtain(
					mControlHandler, MESSAGE_REFRESH_BUDDY_LIST, ""));
		}
		
	}
	
	/**
	 * Keeps the account in a field so onPostExecute can notify that buddy's info window; only the
	 * display name is written to the database.
	 */
	private class RefreshBuddyRemarkTask extends AsyncTask<FriendRemark, Integer, Long>{

		int qq;
		
		@Override
		protected Long doInBackground(FriendRemark... remarks) {
			qq = remarks[0].qq;
			
			QQBuddy buddy = mBuddyMap.get(qq);
			if(buddy != null){
				buddy.setFriendRemark(remarks[0]);
				mQQData.updateBuddyName(qq, buddy.getName());
			}
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected void onPostExecute(Long result) {
			mControlHandler.sendMessage(Message.obtain(
					mControlHandler, MESSAGE_REFRESH_BUDDY_LIST, ""));
			Handler handler = handlers.get("info" + qq);
			if(handler != null)
				handler.sendMessage(Message.obtain(handler, MESSAGE_REFRESH_BUDDY_REMARK, ""));
		}
		
	}
	
	/**
	 * Given a list of custom heads, downloads missing buddy heads for those accounts; with no
	 * argument, downloads missing heads of every group. Completion counts one progress step on the
	 * main thread.
	 */
	private class GetGroupHeadsTask extends AsyncTask<List<CustomHead>, Integer, Long>{

		@Override
		protected Long doInBackground(List<CustomHead>... ids) {
			if(ids.length > 0){
				for(CustomHead ch : ids[0]){
					QQBuddy buddy = mBuddyMap.get(ch.qq);
					if(buddy != null && buddy.getHeadImage() == null)
						downloadBuddyHead(buddy);
				}
			}else{
				for(QQGroup qqGroup : mQQGroups){
					if(qqGroup.getHeadImage() == null)
						downloadGroupHead(qqGroup);
				}
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected void onPostExecute(Long result) {
			progress++;
			Log.d(LOG_TAG, "GetGroupHeadsTask progress=" + progress);
			if(progress >= PROGRESS_COUNT){
				mControlHandler.sendMessage(Message.obtain(
						mControlHandler, MESSAGE_DOWNLOADED, ""));
			}
			mControlHandler.sendMessage(Message.obtain(
					mControlHandler, MESSAGE_REFRESH_BUDDY_LIST, ""));
		}
		
	}
	
	/**
	 * Same as GetGroupHeadsTask, but the no-argument case walks mBuddys and fetches missing buddy
	 * heads.
	 */
	private class GetBuddyHeadsTask extends AsyncTask<List<CustomHead>, Integer, Long>{

		@Override
		protected Long doInBackground(List<CustomHead>... ids) {
			if(ids.length > 0){
				for(CustomHead ch : ids[0]){
					QQBuddy buddy = mBuddyMap.get(ch.qq);
					if(buddy != null && buddy.getHeadImage() == null)
						downloadBuddyHead(buddy);
				}
			}else{
				for(QQBuddy buddy : mBuddys){
					if(buddy.getHeadImage() == null)
						downloadBuddyHead(buddy);
				}
			}
			
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected void onPostExecute(Long result) {
			progress++;
			Log.d(LOG_TAG, "GetBuddyHeadsTask progress=" + progress);
			if(progress >= PROGRESS_COUNT){
				mControlHandler.sendMessage(Message.obtain(
						mControlHandler, MESSAGE_DOWNLOADED, ""));
			}
			mControlHandler.sendMessage(Message.obtain(
					mControlHandler, MESSAGE_REFRESH_BUDDY_LIST, ""));
		}
		
	}
	
	/**
	 * Stamps the update time first so the auto-update timer waits a full interval. It then asks
	 * for up to 30 friends' signatures per request, skipping non-friends without counting them. An
	 * empty batch means paging is done and counts one progress step.
	 */
	private class GetBuddySignaturesTask extends AsyncTask<Integer, Integer, Long>{

		@Override
		protected Long doInBackground(Integer... pos) {
			
			SharedPreferences.Editor editor = mSharedPref.edit();
			editor.putLong("last_sig_auto_update_time", Calendar.getInstance().getTimeInMillis());
			editor.commit();
			
			mControlHandler.sendMessage(Message.obtain(
					mControlHandler, MESSAGE_DOWNLOADING, ""));
			List<Signature> sigs = new ArrayList<Signature>();
			int size = mBuddys.size();
			int count = 0;
			// A non-zero start relies on the sort done by an earlier start-0 run. With sorted
			// accounts 100, 200, 300 and start 200, the skip loop stops at index 1.
			if(pos[0] != 0){
				// skip the buddies before the requested start QQ
				int i;
				for(i=0; i<size && mBuddys.get(i).getQQ() < pos[0]; i++){
				}
				for(int j=i; j<size && count<30; j++){
					QQBuddy buddy = mBuddys.get(j);
					if(buddy.isFriend()){
						Signature sig = new Signature();
						sig.qq = buddy.getQQ();
						sigs.add(sig);
						count++;
					}
				}
			}else{
				Collections.sort(mBuddys, sComparator);
				for(int i=0; count<30 && i<size; i++){
					QQBuddy buddy = mBuddys.get(i);
					if(buddy.isFriend()){
						Signature sig = new Signature();
						sig.qq = buddy.getQQ();
						sigs.add(sig);
						count++;
					}
				}
			}
			
			if(sigs.size() > 0){
				client.user_GetSignature(sigs);
			}else{
				progress++;
				Log.d(LOG_TAG, "GetBuddySignaturesTask progress=" + progress);
				if(progress >= PROGRESS_COUNT){
					mControlHandler.sendMessage(Message.obtain(
							mControlHandler, MESSAGE_DOWNLOADED, ""));
				}
			}
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected void onPostExecute(Long result) {
			
		}
		
	}
	
	/** Asks the server for one buddy's info and signature; their replies fill and save the buddy. */
	public static void requestInfoAndSignature(int qq){
		client.user_GetInfo(qq);
		// A one-entry list means processGetSignature treats the reply as final and does not page.
		List<Signature> sigs = new ArrayList<Signature>();
		Signature sig = new Signature();
		sig.qq = qq;
		sigs.add(sig);
		client.user_GetSignature(sigs);
	}
	
	/**
	 * Fills each buddy from its stored copy. A buddy missing from the database gets info and
	 * signature requested from the server, and its head is read from local storage or downloaded.
	 */
	private class GetBuddyInfosTask extends AsyncTask<Object, Integer, Long>{

		@Override
		protected Long doInBackground(Object... params) {
			for(QQBuddy buddy : mBuddys){
				
				QQBuddy b = mQQData.getBuddy(buddy.getQQ());
				if(b != null){
					buddy.copy(b);
				}else{
					Log.d(LOG_TAG, "buddy not found, qq=" + buddy.getQQ());
					requestInfoAndSignature(buddy.getQQ());
					
					Bitmap bitmap = Utils.readLocalBuddyHead(buddy);
					if(bitmap == null)
						downloadBuddyHead(buddy);
					else
						buddy.setHeadImage(bitmap);
				}
			}
	        return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected void onPostExecute(Long result) {
			mControlHandler.sendMessage(Message.obtain(
					mControlHandler, MESSAGE_REFRESH_BUDDY_LIST, ""));
		}
		
	}
	
	private class SaveBuddyGroupsTask extends AsyncTask<Object, Integer, Long>{

		@Override
		protected Long doInBackground(Object... params) {
			// Writes the current mGroupData, as built by processGroup, to the database.
			mQQData.saveBuddyGroups(mGroupData, true);
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected void onPostExecute(Long result) {
		}
		
	}
	
	private class SaveBuddysTask extends AsyncTask<Object, Integer, Long>{

		@Override
		protected Long doInBackground(Object... params) {
			mQQData.saveBuddys(mBuddys, true);
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected void onPostExecute(Long result) {
		}
		
	}
	
	private class SaveBuddyTask extends AsyncTask<QQBuddy, Integer, Long>{

		@Override
		protected Long doInBackground(QQBuddy... buddy) {
			// Removing before saving makes this an insert-or-replace of the buddy's row.
			mQQData.removeBuddy(buddy[0].getQQ());
			mQQData.saveBuddy(buddy[0]);
			
			return null;
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected void onPostExecute(Long result) {
			
		}
		
	}
	
	/**
	 * Replaces the group's stored row, downloads missing member heads when the group asks for it,
	 * and returns the cluster id as obj of MESSAGE_REFRESH_MEMBERS.
	 */
	private class SaveQQGroupTask extends AsyncTask<QQGroup, Integer, Integer>{

		@Override
		protected Integer doInBackground(QQGroup... qqGroup) {
			mQQData.removeQQGroup(qqGroup[0].getClusterId());
			mQQData.saveQQGroup(qqGroup[0]);
			
			if(qqGroup[0].isDownloadHeads()){
				// Walks a snapshot of the members so changes made to the group's list on the main
				// thread during downloads do not disturb the loop.
				List<QQGroupMember> members = new ArrayList<QQGroupMember>(qqGroup[0].getMembers());
				for(QQGroupMember member : members){
					if(member.getHeadImage() == null)
						downloadBuddyHead(member);
				}
			}
			
			return qqGroup[0].getClusterId();
		}
		
		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected void onPostExecute(Integer result) {
			mControlHandler.sendMessage(Message.obtain(mControlHandler, MESSAGE_REFRESH_MEMBERS, result));
		}
		
	}
	
	private class SaveBuddySignaturesTask extends AsyncTask<List<Signature>, Integer, Boolean>{
		/**
		 * qq is recorded only for a one-entry batch, so the info window is notified only for
		 * single-buddy lookups.
		 */
		int qq;
		int size = 0;
		@Override
		protected Boolean doInBackground(List<Signature>... sigs) {
			boolean isMyself = false;
			size = sigs[0].size();
			for(Signature sig : sigs[0]){
				if(size == 1)
					qq = sig.qq;
				QQBuddy buddy = mBuddyMap.get(sig.qq);
				if(buddy != null){
					buddy.setSignature(sig.sig);
					mQQData.updateBuddySignature(buddy.getQQ(), buddy.getSignature());
				}
				
				// If the account's own signature is in the batch, onPostExecute sends only the
				// my-signature refresh instead of the buddy-list refresh.
				if(sig.qq == myInfo.getQQ()){
					isMyself = true;
					myInfo.setSignature(sig.sig);
				}
			}
			return isMyself;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if(result){
				mControlHandler.sendMessage(Message.obtain(mControlHandler, MESSAGE_REFRESH_MY_SIGNATURE, ""));
			}else{
				mControlHandler.sendMessage(Message.obtain(mControlHandler, MESSAGE_REFRESH_BUDDY_LIST, ""));
				if(size == 1){
					Handler handler = handlers.get("info" + qq);
					if(handler != null)
						handler.sendMessage(Message.obtain(handler, MESSAGE_REFRESH_BUDDY_SIGNATURE, ""));
				}
			}
		}
		
	}
	
	private class DownloadMyFaceTask extends AsyncTask<QQBuddy,Integer,Long>{

		@Override
		protected Long doInBackground(QQBuddy... buddy) {
			downloadBuddyHead(buddy[0]);
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			
		}

		@Override
		protected void onPostExecute(Long result) {
			mControlHandler.sendMessage(Message.obtain(mControlHandler, MESSAGE_CHANGE_MY_STATUS, ""));
		}
		
	}
	
	/**
	 * Blocking network call, so it runs only inside the AsyncTasks. A null result still replaces
	 * the head image; only non-null bitmaps are saved locally.
	 */
	private void downloadBuddyHead(QQBuddy buddy){
		Bitmap bitmap = Utils.downloadBuddyHeadBitmap(user.getQQ(), buddy.getQQ());
		buddy.setHeadImage(bitmap);
		if(bitmap != null)
			Utils.saveLocalBuddyHead(buddy.getQQ(), bitmap);
	}
	
	/**
	 * Group heads are fetched and stored by external id, not cluster id.
	 */
	private void downloadGroupHead(QQGroup qqGroup){
		Bitmap bitmap = Utils.downloadQQGroupHeadBitmap(user.getQQ(), qqGroup.getExternalId());
		qqGroup.setHeadImage(bitmap);
		if(bitmap != null)
			Utils.saveLocalQQGroupHead(qqGroup.getExternalId(), bitmap);
	}
	
	
	private void processNormalMessage(Message msg) {

		synchronized (this) {

			QQEvent event = (QQEvent) msg.obj;

			ReceiveIMPacket packet = (ReceiveIMPacket) event.getSource();
			// Packets without a normal header are ignored.
			if(packet.normalHeader != null){
				int qq = packet.normalHeader.sender;
				
				String text = null;
				switch (packet.normalHeader.type) {
				// window shake
				case 0xaf: {
					text = getResources().getString(R.string.info_im_shake);
					break;
				}
				default: {
					text = Utils.parseIMMessage(this, packet.normalIM.messages);
					break;
				}
	
				}
				
				ChatState chatState = mChatStateMap.get(qq);
				
				// A new chat state is created on the first message from this sender. For messages
				// from cluster members it keeps the cluster id and takes the sender from the group
				// when the group holds the sender. Otherwise, a sender not yet in mBuddyMap is added
				// as a non-friend.
				if(chatState == null){
					switch (packet.header.type) {
					// messages coming from a cluster member
					case 0x8c:
					case 0x8d:
						
						int groupId = packet.clusterId;
						
						QQGroup group = mQQGroupMap.get(groupId);
						QQBuddy buddy;
						if(group != null && group.getMember(qq) != null){
							buddy = group.getMember(qq);
						}else{
							buddy = new QQBuddy(qq);
						}
						
						// Cluster-member chats are not added to mBuddyMap; the chat state keeps
						// the cluster id alongside the buddy.
						chatState = new ChatState(buddy, groupId);
						
						break;
					default:
						
						buddy = mBuddyMap.get(qq);
						if(buddy == null){
							buddy = new QQBuddy(qq);
							buddy.setFriend(false);
							mBuddyMap.put(qq, buddy);
						}
						
						chatState = new ChatState(buddy);
						break;
					}
					
					mChatStateMap.put(qq, chatState);
					
				}
	
				QQMessage message = new QQMessage(qq, packet.normalHeader.sendTime,
						text);
				chatState.addMessage(message, true);
			}
		}
	}
	
	/**
	 * Finds the group by external id with a linear scan. Unknown groups are dropped, and so are
	 * blocked groups unless a chat with them is already open. Unknown senders are added as members
	 * before the message is stored under the cluster id.
	 */
	private void processGroupIm(Message msg){
		synchronized (this) {

			QQEvent event = (QQEvent) msg.obj;

			ReceiveIMPacket packet = (ReceiveIMPacket) event.getSource();
			
			ClusterIM clusterIM = packet.clusterIM;
			
			if(clusterIM == null)
				return;
			
			int externalId = clusterIM.externalId;
			
			QQGroup qqGroup = null;
			for(int i=0; i<mQQGroups.size(); i++){
				if(mQQGroups.get(i).getExternalId() == externalId){
					qqGroup = mQQGroups.get(i);
					break;
				}
			}
			if(qqGroup == null)
				return;
			ChatState chatState = mChatStateMap.get(qqGroup.getClusterId());
			if(qqGroup.isBlocked() && chatState == null)
				return;
			

			QQGroupMember sender = qqGroup.getMember(clusterIM.sender);
			if(sender == null){
				sender = new QQGroupMember(clusterIM.sender);
				qqGroup.addMember(sender);
			}
			
			String text = Utils.parseIMMessage(this, packet.clusterIM.messages);
			
			if(chatState == null){
				chatState = new ChatState(qqGroup);
				mChatStateMap.put(qqGroup.getClusterId(), chatState);
			}
			
			
			QQMessage message = new QQMessage(sender.getQQ(), packet.clusterIM.sendTime, text);
			chatState.addMessage(message, true);
		}
	}
	
	/**
	 * Unknown accounts become non-friend buddies. The info is applied, the remark requested and
	 * the row saved, then the list and any open info window are refreshed.
	 */
	private void processGetBuddyInfo(ContactInfo contactInfo){
		int qq = contactInfo.qq;
		QQBuddy buddy = mBuddyMap.get(qq);
		if(buddy == null){
			buddy = new QQBuddy(qq);
			buddy.setFriend(false);
			mBuddyMap.put(qq, buddy);
		}
		buddy.setContactInfo(contactInfo);
		
		client.user_GetRemark(qq);
		
		new SaveBuddyTask().execute(buddy);
		
		mControlHandler.sendMessage(Message.obtain(
				mControlHandler, MESSAGE_REFRESH_BUDDY_LIST, ""));
		
		Handler handler = handlers.get("info" + qq);
		if(handler != null)
			handler.sendMessage(Message.obtain(handler, MESSAGE_REFRESH_BUDDY_INFO, ""));
	}
	
	private void processSysKicked(ReceiveIMPacket packet){
		logout();
		Toast.makeText(this, packet.sysMessage,
				Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Only buddies already in mBuddyMap are updated; accounts not yet known are skipped.
	 */
	private void processFriendList(GetFriendListReplyPacket packet){
		List<QQFriend> friends = packet.friends;
		for(int i=0; i<friends.size(); i++){
			QQFriend friend = friends.get(i);
			QQBuddy buddy = mBuddyMap.get(friend.qqNum);
			
			if(buddy != null){
				buddy.setFriendInfo(friend);
			}
		}
	}
	
	private void processSysRequestAdd(SystemNotificationPacket packet){
		int qq = packet.from;
		String text = packet.message;
		
		Intent intent = new Intent(this, QQDialogActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("QQ", qq);
		intent.putExtra("MESSAGE", text);
		intent.putExtra("ACTION", ACTION_ADD_BUDDY_REQUEST);
		
		// The requester's account is both the PendingIntent request code and the notification id,
		// so a repeat request from the same account replaces the earlier one with the new extras.
		PendingIntent contentIntent = PendingIntent.getActivity(this, qq, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification(R.drawable.message, text,
				System.currentTimeMillis());
		notification.setLatestEventInfo(this, "好友请求", qq + "请求加你好友：" + text,
				contentIntent);
		
		if(isMute)
				notification.defaults = Notification.DEFAULT_VIBRATE;
			else
				notification.defaults = Notification.DEFAULT_SOUND;
		
		mNotificationManager.notify(qq, notification);
	}
	

	
	/**
	 * Members listed as online whose status is not 10 are set to 10 and moved to the end of the
	 * member list. Members not in the reply are left as they are.
	 */
	private void processGetOnlineMember(ClusterCommandReplyPacket packet){
		List<Integer> online = packet.onlineMembers;
		int size = mQQGroups.size();
		int onlineCount;
		for(int i=0; i<size; i++){
			if(mQQGroups.get(i).getClusterId() == packet.clusterId){
				QQGroup qqGroup = mQQGroups.get(i);
				List<QQGroupMember> members = qqGroup.getMembers();
				onlineCount = online.size();
				for(int j=0; j<onlineCount; j++){
					QQGroupMember member = qqGroup.getMember(online.get(j));
					if(member != null){
						byte originalState = member.getStatus();
						// move members that just came online to the end of the list
						if(originalState != 10){
							member.setStatus((byte) 10);
							members.remove(member);
							members.add(member);
						}
					}
				}
				break;
			}
		}

	}
	
	/**
	 * Applies card names to matching members. A positive nextStart requests the next batch, for
	 * example nextStart 50 asks again from 50; otherwise the finished group is saved, if it was
	 * found.
	 */
	private void processGetCardsOK(ClusterCommandReplyPacket packet){
		
		synchronized (this) {
			
			List<CardStub> cards = packet.cardStubs;
			int size = mQQGroups.size();
			int pos = -1;
			int cardCount;
			for(int i=0; i<size; i++){
				if(mQQGroups.get(i).getClusterId() == packet.clusterId){
					QQGroup qqGroup = mQQGroups.get(i);
					pos = i;
					cardCount = cards.size();
					for(int j=0; j<cardCount; j++){
						QQGroupMember member = qqGroup.getMember(cards.get(j).qq);
						if(member != null){
							member.setName(cards.get(j).name);
						}
					}
					break;
				}
			}
			
			int next = packet.nextStart;
			if(next > 0){
				client.cluster_GetCardBatch(packet.clusterId, next);
			}else{
				if(pos != -1){
					QQGroup qqGroup = mQQGroups.get(pos);
					new SaveQQGroupTask().execute(qqGroup);
				}
			}
			
		}
		
	}
	
	/**
	 * Hands the member info list to the matching group; a cluster id not in mQQGroups is ignored.
	 */
	private void processMemberInfo(ClusterCommandReplyPacket packet){
		synchronized (this) {
			List<QQFriend> memberInfos = packet.memberInfos;
			int size = mQQGroups.size();
			for(int i=0; i<size; i++){
				if(mQQGroups.get(i).getClusterId() == packet.clusterId){
					mQQGroups.get(i).setMemberInfos(memberInfos);
					break;
				}
			}
		}
	}
	
	private void processQQGroupInfo(ClusterCommandReplyPacket pack){
		
		synchronized (this) {
			// A non-zero reply code drops the whole reply, so no further pages, cards or online
			// members are requested for that cluster.
			if(pack.replyCode != 0x00)
				return;
			int size = mQQGroups.size();
			for(int i=0; i<size; i++){
				if(mQQGroups.get(i).getClusterId() == pack.clusterId){
					QQGroup qqGroup = mQQGroups.get(i);
					if(pack.info.status == 3){
						qqGroup.setClusterInfo(pack.info);
					}
					qqGroup.initMembers(pack.members);
					client.cluster_GetMemberInfo(pack.clusterId, pack.members);
					Handler handler = handlers.get("groupinfo" + pack.clusterId);
					if(handler != null){
						handler.sendMessage(Message.obtain(handler, MESSAGE_REFRESH_QQGROUP_INFO, ""));
					}
					break;
				}
			}
			
			// More pages continue from nextStart; after the last page the card batch starts at 0
			// and online members are fetched.
			if(pack.hasMore){
				client.cluster_GetInfo(pack.clusterId, pack.nextStart);
			}else{
				client.cluster_GetCardBatch(pack.clusterId, 0);
				client.cluster_GetOnlineMember(pack.clusterId);
			}
		}
	}
	
	/**
	 * Cancels the keep-alive alarm and releases the client every time. A logout packet is sent
	 * only while logged in. The timer is left running.
	 */
	protected void logout(){
		
		if(mAlarmManager != null && mPendingIntent != null){
			mAlarmManager.cancel(mPendingIntent);
			mPendingIntent = null;
		}
		
		if(client != null){
			if(user != null && user.isLoggedIn())
				client.logout();

	        client.release();
		}
			
	}
	
	/**
	 * Builds the group list from the reply: names with seqs [1, 2] give [-1, 0, 1, 2], where -1 is
	 * the online pseudo group and 0 is the default group. The default is added only when the
	 * server list has no seq 0.
	 */
	private void processGroup(GroupDataOpReplyPacket packet){
		List<String> groupNames = packet.groupNames;
		List<Integer> groupSeqs = packet.groupSeqs;
		
		if(mGroupData == null)
			mGroupData = new ArrayList<BuddyGroup>();
		else
			mGroupData.clear();
		
		boolean hasZero = false;
		for(int i=0; i<groupNames.size(); i++){
			mGroupData.add(new BuddyGroup(groupSeqs.get(i), groupNames.get(i)));
			if(groupSeqs.get(i) == 0)
				hasZero = true;
		}
		
		mGroupData.add(0, new BuddyGroup(-1, "在线好友"));
		if(!hasZero)
			mGroupData.add(1, new BuddyGroup(0, "我的好友"));
		
		new SaveBuddyGroupsTask().execute();
	}
	
	/**
	 * Builds the default two groups if processGroup has not run, and creates one child list per
	 * group once. The account itself is skipped, and buddies whose group is not in the list fall
	 * back to index 1. Clusters are kept only with group messages on, along with each one's stored
	 * block setting.
	 */
	private void processLoginGetList(LoginGetListReplyPacket packet){
		List<QQFriend> friends = packet.friends;
		
		if(mGroupData == null){
			mGroupData = new ArrayList<BuddyGroup>();
			mGroupData.add(new BuddyGroup(-1, "在线好友"));
			mGroupData.add(new BuddyGroup(0, "我的好友"));
		}
		
		if(mBuddys == null)
			mBuddys = new LinkedList<QQBuddy>();
		
		int groupSize = mGroupData.size();
		if(mChildData == null){
			mChildData = new ArrayList<SortList<QQBuddy>>();
			
			// one child list per buddy group
			for (int i = 0; i < groupSize; i++) {
				mChildData.add(new SortList<QQBuddy>());
			}
		}
		
		for(int i=0; i<friends.size(); i++){
			QQFriend friend = friends.get(i);
			if(friend.qqNum != user.getQQ()){
				QQBuddy buddy = mBuddyMap.get(friend.qqNum);
				if(buddy != null){
					buddy.setFriendInfo(friend);
				}else{
					buddy = new QQBuddy(friend);
				}
				
				int group = buddy.getGroup();
				
				boolean isFound = false;
				
				for(int j=0; j<groupSize; j++){
					if(mGroupData.get(j).getGroupSeq() == group){
						mChildData.get(j).add(buddy);
						isFound = true;
						break;
					}
				}
				if(!isFound){
					Log.d(LOG_TAG, "QQ Group Not Found! QQ = " + buddy.getQQ() + ", Group=" + buddy.getGroup());
					buddy.setGroup(mGroupData.get(1).getGroupSeq());
					mChildData.get(1).add(buddy);
				}
				mBuddys.add(buddy);
				mBuddyMap.put(buddy.getQQ(), buddy);
				
			}
		}
		
		if(receiveGroupIm){
			List<ClusterInfo> clusters = packet.clusters;
			
			for(int j=0; j<clusters.size(); j++){
				int clusterId = clusters.get(j).clusterId;
				QQGroup qqGroup = new QQGroup(clusterId);
				qqGroup.setBlocked(mSharedPref.getBoolean("block" + clusterId, false));
				mQQGroups.add(qqGroup);
				mQQGroupMap.put(clusterId, qqGroup);
			}
		}

	}
	
	public void onDestroy() {
		
		// Killing the process below also discards every static field, so the next start begins
		// with a new client, user and maps.
		mTimer.cancel();

		logout();
		// Id 0 is the status notification posted by showStatusNotification.
		mNotificationManager.cancel(0);

        android.os.Process.killProcess(android.os.Process.myPid());
		
		super.onDestroy();

	}
	
    private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}
	
    /**
     * Binder that hands this service to clients in the same process.
     */
    public class LocalBinder extends Binder {
    	/**
    	 * Package-private, so only classes in this package can get the service from the binder.
    	 */
    	QQService getService() {
            return QQService.this;
        }
    }
    
    /**
     * All status updates share notification id 0, so each call replaces the last. Tapping it opens
     * LoginActivity, and status_preference decides whether it stays until cleared or goes away
     * when tapped.
     */
    private void showStatusNotification(String message, int resourceId){
    	CharSequence text = getString(R.string.app_name);

		Notification notification = new Notification(resourceId, text,
				System.currentTimeMillis());
		PendingIntent contentIntent = PendingIntent
				.getActivity(this, 0, new Intent(this,
						LoginActivity.class),
						PendingIntent.FLAG_UPDATE_CURRENT);

		// Set the info for the views that show in the notification panel.
		notification.setLatestEventInfo(this, text, message, contentIntent);
		
		if(mSharedPref.getBoolean("status_preference", true))
			notification.flags = Notification.FLAG_NO_CLEAR;
		else
			notification.flags = Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(0, notification);
		
    }
	
	/**
	 * Many paths send to mControlHandler without a null check, so it must be set before login
	 * starts.
	 */
	public void setControlHandler(Handler handler){
		mControlHandler = handler;
	}
	
	/**
	 * Starts the post-login download chain: group names, then event 12302, then login-list pages,
	 * then event 20641.
	 */
	public void downloadFriends(){
		client.user_GetGroupNames();
	}
	
	public List<BuddyGroup> getGroupData() {
		return mGroupData;
	}

	public List<SortList<QQBuddy>> getChildData() {
		return mChildData;
	}

	public Map<Integer, QQBuddy> getBuddyMap(){
		return mBuddyMap;
	}
	
	public QQClient getClient() {
		return client;
	}
	
	public Map<Integer, ChatState> getChatStates() {
		return mChatStateMap;
	}

	public QQUser getQQUser() {
		return user;
	}

	public void setClient(QQClient client) {
		QQService.client = client;
	}

	public void setUser(QQUser user) {
		QQService.user = user;
	}
	
	/**
	 * Called on the client's threads; reposting with the event type as what moves all handling
	 * onto mHandler's single thread.
	 */
	public void qqEvent(QQEvent e) {
		mHandler.sendMessage(Message.obtain(mHandler, e.type, e));
	}
	
	private Handler mControlHandler;


	public List<QQGroup> getQQGroups() {
		return mQQGroups;
	}
	
	public void loginRequestVerify(byte[] answerToken, String verifyCode){
		
		// The typed code is turned into bytes with Util.getBytes and resent together with the
		// server's answer token.
		byte[] code = Util.getBytes(verifyCode);
		
		client.loginRequest(answerToken, code, (byte)0);
	}

	
	/**
	 * Stops the periodic work without logging out; the timer cannot be used again after this.
	 */
	public void stopThread(){
		
		if(mTimer != null)
			mTimer.cancel();
		
		if(mAlarmManager != null && mPendingIntent != null){
			mAlarmManager.cancel(mPendingIntent);
			mPendingIntent = null;
		}
		
	}
	
	
	public QQData getQQData() {
		return mQQData;
	}
	
	public List<QQBuddy> getBuddys(){
		return mBuddys;
	}
	
}
