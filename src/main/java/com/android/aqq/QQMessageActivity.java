/*
 * Shows the stored chat history with one buddy or one group, one page at a time, read from QQData
 * for the user passed in the intent. refreshMessages rebuilds the message column and sets the date
 * fields that the date button and the date picker read. Higher page numbers hold older messages:
 * Previous raises mPage, Next lowers it, and a picked date jumps to the page QQData reports for
 * that day. Long-pressing a message offers contact, copy and delete actions. The options menu
 * exports the conversation on a background task or deletes it after a confirmation dialog.
 */
package com.android.aqq;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.android.aqq.bean.ChatState;
import com.android.aqq.bean.ContextMenuItem;
import com.android.aqq.bean.QQGroup;
import com.android.aqq.bean.QQMessage;
import com.android.aqq.provider.QQData;
import com.android.aqq.util.MessageUtils;
import com.android.aqq.util.Regex;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The intent extra isGroup selects the mode. Group mode needs groupId and a matching entry in
 * QQService.mQQGroupMap, because member names come from mQQGroup. Buddy mode uses the buddy and
 * sender extras.
 */
public class QQMessageActivity extends Activity {
	private static final int DIALOG_CONFIRM = 0;
	private static final int DIALOG_DATE = 1;

	/**
	 * Shown for the duration of an export and closed in ExportTask.onPostExecute.
	 */
	private ProgressDialog mProgressDialog = null;

	private boolean isGroup;
	private int mUser;
	private int mBuddy;
	private int mGroupId;
	private String mSender;

	private QQGroup mQQGroup;
	private QQData mQQData;

	private Html.ImageGetter mImageGetter;
	private LinearLayout mLinearLayout;
	private ScrollView mScrollView;
	private Menu mMenu;

	private Button mDateButton;
	private Button mNextButton;
	private Button mPreviousButton;

	/**
	 * Calendar fields for the oldest message on the current page, with mMonth counted from 0.
	 * updateDisplay and the date picker both read them.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mPage;
	/**
	 * Starts at 999 as a provisional upper bound. refreshMessages lowers it once it gets a short
	 * or empty page.
	 */
	private int mMaxPage;
	private int mPosition;

	/**
	 * Scrolls to the newest message at the bottom. off is the content height minus the viewport
	 * height, so content shorter than the viewport (off <= 0) is left where it is.
	 */
	private Runnable scrollToBottom = new Runnable() {
		@Override
		public void run() {
			int off = mLinearLayout.getMeasuredHeight()
					- mScrollView.getHeight();
			if (off > 0) {
				mScrollView.scrollTo(0, off);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.messages_window);
		setTitle(R.string.title_messages);

		mLinearLayout = (LinearLayout) this.findViewById(R.id.LinearLayout);
		mScrollView = (ScrollView) this.findViewById(R.id.ScrollView01);

		mImageGetter = new FaceImageGetter(QQMessageActivity.this);

		Intent intent = this.getIntent();

		mUser = intent.getIntExtra("user", 0);
		mQQData = new QQData(this, mUser);
		isGroup = intent.getBooleanExtra("isGroup", false);

		if (isGroup) {
			mGroupId = intent.getIntExtra("groupId", 0);
			mQQGroup = QQService.mQQGroupMap.get(mGroupId);
		} else {
			mBuddy = intent.getIntExtra("buddy", 0);
			mSender = intent.getStringExtra("sender");
		}

		mDateButton = (Button) this.findViewById(R.id.ButtonDate);
		mDateButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DIALOG_DATE);
			}
		});
		mNextButton = (Button) this.findViewById(R.id.ButtonNext);
		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Page 1 is the newest page, so Next stops there. The scroll is posted so it runs
				// on a later turn of the main loop, after the rebuilt views have had a chance to
				// be laid out.
				if (mPage > 1) {
					mPage--;
					refreshMessages(mPage);
					mHandler.post(scrollToBottom);
				}
			}
		});
		mPreviousButton = (Button) this.findViewById(R.id.ButtonPrevious);
		mPreviousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Going past mMaxPage is blocked. Until a short page is seen, mMaxPage is only the
				// provisional 999.
				if (mPage < mMaxPage) {
					mPage++;
					refreshMessages(mPage);
					mHandler.post(scrollToBottom);
				}
			}
		});

		mPage = 1;
		mMaxPage = 999;

		refreshMessages(mPage);
	}

	/**
	 * QQData returns the page newest first, and every row is inserted at index 0, so the screen
	 * reads oldest at the top. An empty page leaves the old views in place and steps mPage back to
	 * the page they belong to.
	 */
	private void refreshMessages(int page) {
		List<QQMessage> messages;

		if (isGroup) {
			messages = mQQData.getGroupMessages(mGroupId, page);
		} else {
			messages = mQQData.getMessages(mBuddy, page);
		}

		Calendar c = Calendar.getInstance();

		int size = messages.size();

		// On an empty page the calendar keeps the current time, so the date button shows today.
		if (size > 0) {
			long sendTime = messages.get(0).getSendTime();

			c.setTimeInMillis(sendTime);
		}

		mYear = c.get(Calendar.YEAR);
		mMonth = c.get(Calendar.MONTH);
		mDay = c.get(Calendar.DAY_OF_MONTH);

		updateDisplay();

		if (size > 0) {
			mPosition = 0;

			mLinearLayout.removeAllViews();

			// date is midnight of the newest message's day. A message sent before it belongs to an
			// earlier day.
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);

			long date = c.getTimeInMillis();

			for (QQMessage message : messages) {
				// On a day change, the header for the later day goes in above that day's rows,
				// which were all added already. Example: messages at 10:00 and 09:00 today and
				// 20:00 yesterday. The header for today is added just before yesterday's row, and
				// the header for yesterday is added after the loop, giving: yesterday header,
				// 20:00, today header, 09:00, 10:00.
				if (message.getSendTime() < date) {
					insert(0,
							"日期："
									+ DateFormat.format("yyyy/MM/dd", date)
											.toString(), 2);

					c.setTimeInMillis(message.getSendTime());
					c.set(Calendar.HOUR_OF_DAY, 0);
					c.set(Calendar.MINUTE, 0);
					c.set(Calendar.SECOND, 0);
					c.set(Calendar.MILLISECOND, 0);

					date = c.getTimeInMillis();
				}

				// Style 0 highlights the user's own messages and style 1 marks everyone else's. In
				// a group, both names come from the group's member list.
				if (message.getSender() == mUser) {
					if (isGroup) {
						insert(message.getId(),
								mQQGroup.getMemberName(mUser)
										+ "：[" + message.formatSendTime()
										+ "]\n" + message.getMessage(), 0);
					} else {
						insert(message.getId(), "我：["
								+ message.formatSendTime() + "]\n"
								+ message.getMessage(), 0);
					}
				} else {
					if (isGroup) {
						insert(message.getId(),
								mQQGroup.getMemberName(message.getSender())
										+ "：[" + message.formatSendTime()
										+ "]\n" + message.getMessage(), 1);
					} else {
						insert(message.getId(), mSender + "：["
								+ message.formatSendTime() + "]\n"
								+ message.getMessage(), 1);
					}
				}
			}

			// Labels the oldest day on the page, which the loop never closes off.
			insert(0, "日期："
					+ DateFormat.format("yyyy/MM/dd", date).toString(), 2);

			// A page shorter than PAGE_SIZE means no older messages remain.
			if (size < QQData.PAGE_SIZE) {
				mMaxPage = mPage;
			}
		} else {
			// Example: page 3 comes back empty, so mMaxPage and mPage both become 2. The Previous
			// button then stays on the page still shown.
			mMaxPage = mPage - 1;
			mPage--;
		}
	}

	/**
	 * id is the message's store id, or 0 for date headers. what picks the style: 0 for own
	 * messages, 1 for others, 2 for a date header.
	 */
	private void insert(final int id, final String message, int what) {
		final TextView text = (TextView) LayoutInflater.from(this).inflate(
				R.layout.chat_text_view, null);

		TableRow.LayoutParams params = new TableRow.LayoutParams();
		params.column = 1;
		text.setLayoutParams(params);
		text.setPadding(3, 3, 3, 3);
		text.setSingleLine(false);
		text.setTextColor(getResources().getColor(android.R.color.black));
		text.setAutoLinkMask(Linkify.ALL);
		// Html.fromHtml collapses plain newlines, so they are turned into <br> first. Image tags
		// in the text are resolved through mImageGetter.
		text.setText(Html.fromHtml(message.replaceAll("\n", "<br>"),
				mImageGetter, null));

		switch (what) {
		case 1:
			text.setBackgroundResource(R.drawable.chat_text_background);
			break;
		case 0:
			text.setBackgroundResource(R.drawable.chat_text_highlight_background);
			break;
		case 2:
			text.setBackgroundResource(R.drawable.text_background);

			// The 1-pixel divider is added at index 0 before the header text, so it ends up
			// directly below the header.
			View division = new View(this);
			division.setBackgroundResource(R.drawable.chat_division_background);

			TableRow.LayoutParams dparams = new TableRow.LayoutParams();
			dparams.height = 1;
			division.setLayoutParams(dparams);

			mLinearLayout.addView(division, 0);
			break;
		}

		mLinearLayout.addView(text, 0);
		mPosition++;

		// Date headers get no long-press menu.
		if (what != 2) {
			text.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					final List<ContextMenuItem> list = new ArrayList<ContextMenuItem>();

					Pattern p = Regex.PHONE_PATTERN;
					Matcher m = p.matcher(text.getText());

					while (m.find()) {
						String phone = m.group();
						int len = phone.length();
						int n = 0;
						boolean isPhone = false;

						// A phone-pattern match is offered only if it holds at least 5 digits. For
						// example, "12-34" has 4 digits and is dropped, while "12-345" is kept.
						for (int i = 0; i < len; i++) {
							if (Character.isDigit(phone.charAt(i))) {
								n++;
								if (n >= 5) {
									isPhone = true;
									break;
								}
							}
						}

						if (isPhone) {
							list.add(new ContextMenuItem("添加 " + phone
									+ " 到联系人", phone, "phone"));
						}
					}

					p = Regex.EMAIL_ADDRESS_PATTERN;
					m = p.matcher(text.getText());

					while (m.find()) {
						String email = m.group();

						list.add(new ContextMenuItem("添加 " + email + " 到联系人",
								email, "email"));
					}

					final int size = list.size();
					// Detected contact entries take indexes 0 to size-1. Copy is at index size and
					// delete is at size+1, which is how onClick maps which back to an action.
					String[] items = new String[size + 2];

					for (int i = 0; i < size; i++) {
						items[i] = list.get(i).getName();
					}

					items[size] = "复制消息内容";
					items[size + 1] = "删除聊天记录";

					new AlertDialog.Builder(QQMessageActivity.this)
							.setTitle(R.string.title_choose)
							.setItems(items, new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									if (which == size) {
										ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
										// Copies the raw message string, including any markup, not
										// the rendered text.
										clipboard.setText(message);
									} else if (which == size + 1) {
										if (isGroup) {
											// Removes the record from the store and then removes
											// its view. Unlike a refresh, the rest of the page is
											// left untouched.
											mQQData.removeGroupMessage(id);
										} else {
											mQQData.removeMessage(id);
										}

										mLinearLayout.removeView(text);
									} else {
										String value = list.get(which)
												.getValue();
										Intent intent = new Intent(
												Intent.ACTION_INSERT_OR_EDIT);

										// The extra key is the item's action ("phone" or "email"),
										// and the value is URI-decoded before it is handed to the
										// contacts editor.
										intent.putExtra(list.get(which)
												.getAction(), Uri
												.decode(value));
										intent.setType("vnd.android.cursor.item/person");

										startActivity(intent);
									}
								}
							}).show();

					return true;
				}
			});
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Waits 100 ms on a background thread, then posts the scroll to mHandler, which was
		// created on the main thread. The first scroll therefore runs on the UI thread after the
		// initial layout.
		new Thread() {
			public void run() {
				try {
					sleep(100);
					mHandler.post(scrollToBottom);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		mMenu = menu;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_message, mMenu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_export_messages: {
			// Not cancelable, so the user cannot dismiss it before ExportTask finishes and closes
			// it.
			mProgressDialog = ProgressDialog.show(QQMessageActivity.this,
					getText(R.string.title_waiting),
					getText(R.string.progress_exporting), true);
			mProgressDialog.setCancelable(false);

			new ExportTask().execute();

			break;
		}
		case R.id.menu_remove_all: {
			showDialog(DIALOG_CONFIRM);

			break;
		}
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_CONFIRM:
			dialog = new AlertDialog.Builder(QQMessageActivity.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle(R.string.title_confirm)
					.setMessage(R.string.info_remove_all_messages)
					.setPositiveButton(R.string.button_confirm,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Both branches delete the whole conversation from the store
									// and clear the screen. The page counters are left as they
									// were.
									if (isGroup) {
										mQQData.removeGroupMessages(mGroupId);

										mLinearLayout.removeAllViews();
									} else {
										mQQData.removeMessages(mBuddy);

										mLinearLayout.removeAllViews();
									}
								}
							})
					.setNegativeButton(R.string.button_cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		case DIALOG_DATE:
			dialog = new DatePickerDialog(this, mDateSetListener, mYear,
					mMonth, mDay);
			break;
		default:
			break;
		}

		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case DIALOG_DATE:
			((DatePickerDialog) dialog).updateDate(mYear, mMonth, mDay);
			break;
		default:
			break;
		}
	}

	/**
	 * Month and day are not zero-padded: month index 2 is shown as 3.
	 */
	private void updateDisplay() {
		mDateButton.setText(new StringBuilder()
				// Month is 0 based so add 1
				.append("日期：").append(mYear).append("-").append(mMonth + 1)
				.append("-").append(mDay));
	}

	/**
	 * Used only as a target for posting scrollToBottom to the main thread. It handles no messages.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
		}
	};

	private class ExportTask extends AsyncTask<Object, Integer, String> {
		@Override
		protected String doInBackground(Object... objects) {
			List<QQMessage> messages;
			String path;

			if (isGroup) {
				messages = mQQData.getGroupMessages(mGroupId, 0);
				path = MessageUtils.exportMessages(mUser, mQQGroup
						.getExternalId(), messages, ChatState.GROUP_CHAT);
			} else {
				messages = mQQData.getMessages(mBuddy, 0);
				path = MessageUtils.exportMessages(mUser, mBuddy, messages, ChatState.BUDDY_CHAT);
			}

			return path;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {

		}

		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread, closes the progress dialog and reports either the export path
			// or an error.
			mProgressDialog.cancel();

			if (result != null) {
				new AlertDialog.Builder(QQMessageActivity.this)
						.setMessage("导出聊天记录成功！\n" + result)
						.setPositiveButton(R.string.button_confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).show();
			} else {
				new AlertDialog.Builder(QQMessageActivity.this)
						.setMessage("导出聊天记录出错！")
						.setPositiveButton(R.string.button_confirm,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int whichButton) {

									}
								}).show();
			}
		}
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mYear = year;
			mMonth = monthOfYear;
			mDay = dayOfMonth;

			Calendar c = Calendar.getInstance();
			// Midnight of the picked day is the key QQData uses to find the page that holds that
			// day.
			c.set(mYear, mMonth, mDay, 0, 0, 0);

			int page;

			if (isGroup) {
				page = mQQData.getGroupMessagePage(mGroupId, c
						.getTimeInMillis());
			} else {
				page = mQQData.getMessagePage(mBuddy, c.getTimeInMillis());
			}

			// Only a positive page triggers a reload. For any other result the shown page stays as
			// it is.
			if (page > 0) {
				mPage = page;

				refreshMessages(mPage);

				mHandler.post(scrollToBottom);
			}
		}
	};
}
