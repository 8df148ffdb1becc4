/*
 * Drives the login screen: it starts and binds QQService, reads the account, password, status and
 * option choices from the form, and hands the login to the service on a background thread. The
 * service reports back through mHandler, which shows progress, error and verification dialogs,
 * records accounts in the default shared preferences, starts the friend download on a first login
 * and then opens aQQActivity. If the bound service already holds a logged-in user, the screen
 * forwards straight to aQQActivity. Pressing Back saves any open chats under a progress bar before
 * the service is stopped.
 */
package com.android.aqq;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.aqq.bean.ChatState;
import com.android.aqq.provider.QQData;

import edu.tsinghua.lumaqq.qq.beans.QQUser;
import edu.tsinghua.lumaqq.qq.events.QQEvent;
import edu.tsinghua.lumaqq.qq.packets.in._09.LoginRequestReplyPacket;
import edu.tsinghua.lumaqq.qq.packets.in._09.LoginVerifyReplyPacket;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class LoginActivity extends Activity {
	/**
	 * Disabled while a login runs and re-enabled on every failure path, so a second click cannot
	 * start another login.
	 */
	private Button mLoginButton = null;
	/**
	 * Spinner dialog for login and download, created by showProgressDialog and dismissed by each
	 * outcome in mHandler.
	 */
	private ProgressDialog progressDialog = null;
	private QQUser user;
	private EditText mAccountEdit;
	private TextView mPasswordEdit;
	private CheckBox mSavePwdCheckBox;
	private Spinner mStatusSpinner;
	private ImageView mDropdownImage;
	/**
	 * Kept so a row's remove button in AccountListAdapter can close the picker after changing the
	 * stored list.
	 */
	private DialogInterface mDialog;

	/**
	 * account, password and savePassword are captured at click time; saveAccount reads them later,
	 * when the service reports code 20484.
	 */
	private String password;
	private int account;
	private boolean savePassword = false;
	private SharedPreferences mSharedPref;
	private CheckBox mGroupImCheckBox;
	private static final int DIALOG_MESSAGE = 0;
	/**
	 * Text for DIALOG_MESSAGE; it must be set before each showDialog call because onPrepareDialog
	 * copies it into the reused alert.
	 */
	private String message;
	private QQService mBoundService;
	private NotificationManager mNotificationManager;
	/**
	 * Horizontal bar from onCreateDialog, used only by SaveMessagesTask and separate from
	 * progressDialog.
	 */
	private ProgressDialog mProgressDialog = null;
	private static final int DIALOG_PROGRESS = 1;
	private static final int MAX_PROGRESS = 100;
	private QQData mQQData;
	/**
	 * Registered with the service through setControlHandler once bound, so every widget and dialog
	 * change caused by the service happens on the main thread here.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case QQService.MESSAGE_LOGINING:
				showProgressDialog();
				break;
			// obj is the error text; the click handler also posts this code when the account
			// cannot be parsed.
			case QQService.MESSAGE_ERROR:
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				mLoginButton.setEnabled(true);
				message = (String) msg.obj;
				showDialog(DIALOG_MESSAGE);

				break;

			// The event source is read as a LoginVerifyReplyPacket, and its reply code and message
			// are shown.
			case 20480:
				QQEvent event = (QQEvent) msg.obj;
				progressDialog.dismiss();
				mLoginButton.setEnabled(true);
				LoginVerifyReplyPacket vp = (LoginVerifyReplyPacket) event
						.getSource();
				message = "登录时发生错误：" + vp.replyCode + "：" + vp.replyMessage;
				showDialog(DIALOG_MESSAGE);
				break;
			// The event source is read as a LoginRequestReplyPacket, and the user's answer is
			// collected by processLoginRequestVerify.
			case 20483:
				QQEvent requestEvent = (QQEvent) msg.obj;
				processLoginRequestVerify((LoginRequestReplyPacket) requestEvent
						.getSource());
				break;

			case 28681:
				QQEvent e = (QQEvent) msg.obj;
				// Operations 34, 48, 145, 186, 221 and 229 only show the login timeout text; any
				// other operation also logs the service out before showing the system timeout
				// text.
				switch (e.operation) {
				case 34:
				case 48:
				case 145:
				case 186:
				case 221:
				case 229:
					progressDialog.dismiss();
					mLoginButton.setEnabled(true);
					message = getResources().getString(
							R.string.info_login_timeout);
					showDialog(DIALOG_MESSAGE);
					break;
				default:
					progressDialog.dismiss();
					mLoginButton.setEnabled(true);
					mBoundService.logout();
					message = getResources().getString(
							R.string.info_sys_timeout);
					showDialog(DIALOG_MESSAGE);
					break;
				}
				break;
			case 20486:
				progressDialog.dismiss();
				mLoginButton.setEnabled(true);
				message = "登录时发生未知错误";
				showDialog(DIALOG_MESSAGE);
				break;

			case 20484:

				// user was read from the service when it connected; if a different account has now
				// logged in, the service data is cleared and notifications 1, 2 and 3 are
				// cancelled.
				if (user != null && user.getQQ() != account) {
					mBoundService.clear();

					mNotificationManager.cancel(2);
					mNotificationManager.cancel(1);
					mNotificationManager.cancel(3);
				}

				// The static flag picks the branch: false saves the account and starts the friend
				// download, whose completion comes back as MESSAGE_LOGIN_SUCCESS; true opens the
				// main screen at once.
				if (QQService.hasDataDownloaded == false) {
					// The login progress dialog is reused when present, otherwise created, and its
					// text is switched to the download message.
					if (progressDialog == null)
						showProgressDialog();
					progressDialog
							.setMessage(getText(R.string.progress_downloading));
					saveAccount();
					mBoundService.downloadFriends();
				} else {
					startMainActivity();
				}

				break;

			case QQService.MESSAGE_LOGIN_SUCCESS:
				// Writes FIRST_LOGIN followed by the number as false, for example
				// FIRST_LOGIN12345, before leaving.
				QQService.hasDataDownloaded = true;
				SharedPreferences.Editor editor = mSharedPref.edit();
				editor.putBoolean("FIRST_LOGIN" + account, false);
				editor.commit();
				startMainActivity();
				break;
			}
		}

		// Decodes pngData into a bitmap and shows it with a text box. Confirm sends answerToken
		// and the typed text through loginRequestVerify; the cancel button and dismissing the
		// dialog both close the progress dialog and re-enable login.
		private void processLoginRequestVerify(LoginRequestReplyPacket in) {
			Bitmap bmImg = BitmapFactory.decodeByteArray(in.pngData, 0,
					in.pngData.length);
			final LayoutInflater factory = LayoutInflater
					.from(LoginActivity.this);
			final View authView = factory.inflate(
					R.layout.add_friend_auth_img_dialog, null);
			ImageView iv = (ImageView) authView.findViewById(R.id.auth_img);
			final TextView tv = (TextView) authView
					.findViewById(R.id.auth_img_edit);
			// Copied into a final local so the confirm listener can use it after this method
			// returns.
			final byte[] answerToken = in.answerToken;

			iv.setImageBitmap(bmImg);
			new AlertDialog.Builder(LoginActivity.this)
					.setTitle("请输入验证码")
					.setView(authView)
					.setPositiveButton(R.string.button_confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									mBoundService.loginRequestVerify(
											answerToken, tv.getText()
													.toString());
								}
							})
					.setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog,
										int whichButton) {
									progressDialog.dismiss();
									mLoginButton.setEnabled(true);
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									progressDialog.dismiss();
									mLoginButton.setEnabled(true);
								}
							}).show();
		}

		// Keeps the account list as ACCOUNT_NUM plus keys ACCOUNT0 to ACCOUNT(n-1). A known number
		// keeps its slot; a new one is appended. Example: with ACCOUNT_NUM 2 and 555 not found,
		// ACCOUNT2=555 and ACCOUNT_NUM=3 are written. An account of 0 writes nothing.
		private void saveAccount() {
			if (account != 0) {
				int count = mSharedPref.getInt("ACCOUNT_NUM", 0);
				int pos = -1;
				for (int i = 0; i < count; i++) {
					if (mSharedPref.getString("ACCOUNT" + i, "").equals(
							String.valueOf(account))) {
						pos = i;
						break;
					}
				}

				SharedPreferences.Editor editor = mSharedPref.edit();
				if (pos == -1) {
					editor.putString("ACCOUNT" + count,
							String.valueOf(account));
					editor.putInt("ACCOUNT_NUM", count + 1);
				}
				editor.putString("CUR_ACCOUNT",
						String.valueOf(account));
				// The password is stored both as the current one and under PASSWORD plus the
				// number, so the picker can fill it in; with saving off, both keys are removed.
				if (savePassword) {
					editor.putString("CUR_PASSWORD", password);
					editor.putString("PASSWORD" + account, password);
				} else {
					editor.remove("PASSWORD" + account);
					editor.remove("CUR_PASSWORD");
				}
				editor.commit();
			}
		}
	};
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.
			mBoundService = ((QQService.LocalBinder) service).getService();
			mBoundService.setControlHandler(mHandler);
			user = mBoundService.getQQUser();
			// An already logged-in user skips this screen and unbinds. A login still in progress
			// only brings the progress dialog back.
			if (user != null && user.isLoggedIn()) {
				startActivity(new Intent(mBoundService, aQQActivity.class));
				unbindService(mConnection);
				finish();
			} else if (QQService.client != null && QQService.client.isLogging()) {
				showProgressDialog();
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected.
			mBoundService = null;
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		// Starting the service before binding keeps it running after this activity unbinds and
		// finishes.
		startService(new Intent(this, QQService.class));
		mSharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		// set up binding to service
		bindService(new Intent(this, QQService.class), mConnection,
				Context.BIND_AUTO_CREATE);

		mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// 初始化各组件
		mAccountEdit = (EditText) findViewById(R.id.account_edit);
		mPasswordEdit = (TextView) findViewById(R.id.password_edit);
		mSavePwdCheckBox = (CheckBox) findViewById(R.id.save_password_checkbox);
		mStatusSpinner = (Spinner) findViewById(R.id.status_spinner);
		mGroupImCheckBox = (CheckBox) findViewById(R.id.group_im_checkbox);

		// Restores the options saved on the last click; saving the password defaults to on.
		mSavePwdCheckBox.setChecked(mSharedPref.getBoolean("SAVE_PASSWORD",
				true));
		mStatusSpinner.setSelection(mSharedPref.getInt("LOGIN_STATUS", 0));
		mGroupImCheckBox
				.setChecked(mSharedPref.getBoolean("RECEIVE_GROUP_IM", false));

		// Taken from the restored setting, so the pre-fill below and the account picker follow it
		// until the next click.
		savePassword = mSavePwdCheckBox.isChecked();

		mLoginButton = (Button) findViewById(R.id.ButtonLogin);
		mLoginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				mLoginButton.setEnabled(false);

				// Options are saved before the account is parsed, so they persist even if parsing
				// fails.
				SharedPreferences.Editor editor = mSharedPref.edit();
				editor.putBoolean("SAVE_PASSWORD",
						mSavePwdCheckBox.isChecked());
				editor.putInt("LOGIN_STATUS",
						mStatusSpinner.getSelectedItemPosition());
				editor.putBoolean("RECEIVE_GROUP_IM",
						mGroupImCheckBox.isChecked());
				editor.commit();
				try {
					// Empty or non-numeric text throws NumberFormatException, which is posted as
					// MESSAGE_ERROR and so re-enables the button.
					account = Integer
							.parseInt(mAccountEdit.getText().toString());
					password = mPasswordEdit.getText().toString();
					 savePassword = mSavePwdCheckBox.isChecked();
					// Only spinner position 5 requests a hidden login.
					final boolean isHidden = mStatusSpinner
							.getSelectedItemPosition() == 5;

					showProgressDialog();
					// startLogin runs off the main thread; its results arrive through mHandler.
					new Thread() {
						public void run() {
							mBoundService
									.startLogin(account, password, isHidden);
						}
					}.start();
				} catch (NumberFormatException e) {
					e.printStackTrace();
					mHandler.sendMessage(Message.obtain(mHandler, QQService.MESSAGE_ERROR, "请输入QQ账号！"));
				}

			}
		});

		mDropdownImage = (ImageView) findViewById(R.id.dropdown_image);
		mDropdownImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Rebuilds the list from ACCOUNT0 to ACCOUNT(n-1); missing keys become empty
				// strings.
				int count = mSharedPref.getInt("ACCOUNT_NUM", 0);
				final String accounts[] = new String[count];
				for (int i = 0; i < count; i++) {
					accounts[i] = mSharedPref.getString("ACCOUNT" + i, "");
				}

				ListAdapter accountListAdapter = new AccountListAdapter(
						LoginActivity.this, accounts);

				mDialog = new AlertDialog.Builder(LoginActivity.this)
						.setTitle(R.string.title_choose)
						.setAdapter(
								accountListAdapter,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog,
											int which) {
										// The 'which' argument contains the
										// index position of
										// the selected item
										if (accounts.length > 0) {
											mAccountEdit.setText(accounts[which]);
											// The stored password is filled in only while saving
											// was on when the screen was created.
											if (savePassword) {
												mPasswordEdit
														.setText(mSharedPref
																.getString(
																		"PASSWORD"
																				+ accounts[which],
																		""));
											} else {
												mPasswordEdit.setText("");
											}
										}
										dialog.cancel();
									}
								})
						.setNegativeButton(R.string.button_cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
									}
								}).show();

			}
		});

		// init account/password
		mAccountEdit.setText(mSharedPref.getString("CUR_ACCOUNT", ""));
		// The current password is filled in only if saving was on when the screen was created.
		if (savePassword)
			mPasswordEdit.setText(mSharedPref.getString("CUR_PASSWORD", ""));
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * The Intent uses the service as its context. Dismissing the dialog, unbinding and finishing
	 * follow the launch, so this screen leaves the back stack.
	 */
	private void startMainActivity() {
		startActivity(new Intent(mBoundService, aQQActivity.class));
		progressDialog.dismiss();
		mLoginButton.setEnabled(true);
		unbindService(mConnection);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case DIALOG_MESSAGE:
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.title_hint)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(message)
					.setPositiveButton(R.string.button_confirm, new Dialog.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
			break;
		case DIALOG_PROGRESS:
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setIcon(android.R.drawable.ic_dialog_info);
			mProgressDialog.setTitle(R.string.title_save);
			mProgressDialog
					.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setMax(MAX_PROGRESS);
			// Not cancelable, so it stays until SaveMessagesTask dismisses it.
			mProgressDialog.setCancelable(false);
			dialog = mProgressDialog;
			break;
		default:
			dialog = null;
		}

		return dialog;

	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// The alert is created once and cached, so this call replaces its text with the latest
		// message.
		case DIALOG_MESSAGE:
			AlertDialog alert = (AlertDialog) dialog;
			alert.setMessage(message);
			break;
		}
	}

	// 显示登陆进度条Dialog
	private void showProgressDialog() {
		progressDialog = ProgressDialog.show(LoginActivity.this,
				getText(R.string.title_waiting),
				getText(R.string.progress_logining), true);
		// Not cancelable; only the handler paths and the verification dialog close it.
		progressDialog.setCancelable(false);
	}

	// 当用户按下Back键时，保存未保存的聊天记录并停止服务
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Cancels notification 0. With open chats, the chats are saved first and the key is
		// consumed; otherwise the service is stopped and unbound, and default handling closes the
		// screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			mNotificationManager.cancel(0);

			if (QQService.mChatStateMap != null
					&& !QQService.mChatStateMap.isEmpty()) {
				mQQData = new QQData(this, user.getQQ());
				showDialog(DIALOG_PROGRESS);
				new SaveMessagesTask().execute();
				// The screen and the service stay until the chats are saved.
				return true;
			}

			mBoundService.stopThread();
			mBoundService.stopSelf();
			unbindService(mConnection);
		}
		return super.onKeyDown(keyCode, event);
	}

	private Menu mMenu;

	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;
		getMenuInflater().inflate(R.menu.menu_login, menu);
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_preference:
			startActivity(new Intent(this, LoginPref.class));
			break;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Rows for the account picker; each row's remove button edits the stored list directly.
	 */
	public class AccountListAdapter extends BaseAdapter {
		public AccountListAdapter(Context context, String[] accounts) {
			mContext = context;
			mInflater = LayoutInflater.from(mContext);
			this.mAccounts = accounts;
		}

		public int getCount() {
			return mAccounts.length;
		}

		public String getItem(int pos) {
			return mAccounts[pos];
		}

		public long getItemId(int pos) {
			return pos;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				// Rows are inflated only when no recycled view is passed in.
				convertView = mInflater.inflate(R.layout.account_item, null);
			}
			TextView account = (TextView) convertView
					.findViewById(R.id.account);
			account.setText(mAccounts[position]);
			ImageView remove = (ImageView) convertView.findViewById(R.id.remove);

			// A new listener is set on every bind, so it always removes this row's current
			// position.
			remove.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					final String account = mAccounts[position];
					SharedPreferences.Editor editor = mSharedPref.edit();
					// shift the following accounts down to keep the list contiguous
					for (int i = position; i < mAccounts.length - 1; i++) {
						editor.putString("ACCOUNT" + i, mAccounts[i + 1]);
					}
					editor.remove("ACCOUNT" + (mAccounts.length - 1));
					editor.remove("PASSWORD" + account);
					editor.putInt("ACCOUNT_NUM", mAccounts.length - 1);
					// The current account and password are cleared only when the removed account
					// is the current one.
					if (mSharedPref.getString("CUR_ACCOUNT", "").equals(account)) {
						editor.remove("CUR_ACCOUNT");
						editor.remove("CUR_PASSWORD");
					}
					editor.commit();
					// The form is emptied only if it shows the removed account.
					if (mAccountEdit.getText().toString().equals(account)) {
						mAccountEdit.setText("");
						mPasswordEdit.setText("");
					}
					// Closes the picker, because its array no longer matches the stored list.
					mDialog.cancel();
				}
			});
			return convertView;
		}

		private Context mContext;
		private LayoutInflater mInflater;
		private String[] mAccounts;
	};

	/**
	 * Writes each open chat through mQQData and moves the bar by percent; when it finishes, it
	 * stops the service and closes the screen.
	 */
	private class SaveMessagesTask extends AsyncTask<Object, Integer, Long> {
		protected Long doInBackground(Object... objects) {
			mProgressDialog.setProgress(0);
			Set<Map.Entry<Integer, ChatState>> set = QQService.mChatStateMap
					.entrySet();
			Iterator<Map.Entry<Integer, ChatState>> iterator = set.iterator();
			int count = set.size();
			int i = 0;
			while (iterator.hasNext()) {
				Map.Entry<Integer, ChatState> entry = iterator.next();
				ChatState chatState = entry.getValue();
				// Buddy chats and all other chat types go to separate save methods.
				if (chatState.getType() == ChatState.BUDDY_CHAT) {
					mQQData.saveMessages(chatState.getId(),
							chatState.getMessages());
				} else {
					mQQData.saveGroupMessages(chatState.getId(),
							chatState.getMessages());
				}

				i++;
				// Float division gives the share done, for example 1 of 3 chats gives 33.
				publishProgress((int) ((i / (float) count) * 100));
			}

			return null;
		}

		protected void onProgressUpdate(Integer... progress) {
			mProgressDialog.setProgress(progress[0]);
		}

		/**
		 * The service is stopped only after every chat is written, which is why onKeyDown returns
		 * early.
		 */
		protected void onPostExecute(Long result) {
			mProgressDialog.dismiss();
			mBoundService.stopThread();
			mBoundService.stopSelf();
			unbindService(mConnection);
			finish();
		}
	}
}
