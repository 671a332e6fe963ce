/*
 * Shows the chat history between the signed-in user and one other user, fetched from a web service
 * for a chosen date range, and lets the user delete that history on the server and in a local
 * table. onCreate wires four range buttons. Each stores a value in dateRange, marks itself as the
 * active choice and starts the fetch task. The fetch task clears chat_layout and calls the service
 * on a background thread. It hands each returned Chat to setChatDetails, which converts the
 * timestamp on the UI thread and routes the message to sendMessage or recieveMessage by sender.
 * Those two methods inflate a bubble row, append it to chat_layout and size it after layout. The
 * delete task sends the current dateRange and, on code "200", also removes local rows and empties
 * the list.
 */
package com.quarenia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyreto.generalclasses.CommonMethods;
import com.cyreto.jasonclasses.Chat;
import com.cyreto.webservices.DatabaseQuareNia;
import com.cyreto.webservices.JsonResponse;
import com.cyreto.webservices.WebServiceMethods;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ChatHistoryActivity extends Activity {

	private LinearLayout chat_layout;
	private TextView title, title_left, title_right;
	private Button oneDay, oneWeek, oneMonth, oneYear;
	/**
	 * dateRange is the value sent unchanged to both services: "0" at start, then whatever the last
	 * range button set. recieverImagePath is overwritten by every fetch response and read by
	 * recieveMessage to find the file name of the other user's picture.
	 */
	private String recieverUserId = "", dateRange = "0",
			recieverImagePath = "";
	/**
	 * Static, so it refers to the scroll view of the most recently created instance;
	 * setScrollFocus reads it.
	 */
	public static ScrollView scrollbar;
	private WebServiceMethods webMethods = null;
	/**
	 * Holds the last avatar decoded by setOnlieUserImage, overwritten on each call; it is recycled
	 * in onDestroy and after a successful delete.
	 */
	private Bitmap mBitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat_history);

		// The contains check keeps this instance in the shared list at most once.
		if (!CommonMethods.activities.contains(this)) {
			CommonMethods.activities.add(this);
		}

		title = (TextView) findViewById(R.id.title);
		title_left = (TextView) findViewById(R.id.title_left);
		title_right = (TextView) findViewById(R.id.title_right);
		oneDay = (Button) findViewById(R.id.btn_oneDay);
		oneWeek = (Button) findViewById(R.id.btn_oneWeek);
		oneMonth = (Button) findViewById(R.id.btn_oneMonth);
		oneYear = (Button) findViewById(R.id.btn_oneYear);
		chat_layout = (LinearLayout) findViewById(R.id.chat_layout);
		scrollbar = (ScrollView) findViewById(R.id.scrollbar);

		if (title_left != null) {
			title_left.setText("Chat");
		}

		if (title_right != null) {
			title_right.setText("Delete");
		}

		// Title is shown in the Forte font
		if (title != null) {
			Typeface forte = Typeface.createFromAsset(getAssets(), "forte.ttf");
			title.setTypeface(forte);
			title.setText("Chat History");
		}

		// Without the extra, recieverUserId stays "" and is sent to the services as is.
		if (getIntent().hasExtra("recieverUserId")) {
			recieverUserId = getIntent().getStringExtra("recieverUserId");
		}

		// Event for back
		title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Delete passes the currently selected dateRange, so the server request covers the range
		// on screen.
		title_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new GetDataForUserChatHistoryDeleteFromServerAsyncTaskClass()
						.execute(dateRange);

			}
		});

		webMethods = new WebServiceMethods(ChatHistoryActivity.this);
		// The one-day button starts out selected, unclickable and red, to match the initial
		// dateRange "0" used by the first fetch just below.
		oneDay.setClickable(false);
		oneDay.setTextColor(getResources().getColor(R.color.dark_red));
		new GetDataForUserChatHistoryFromServerAsyncTaskClass()
				.execute(dateRange);

		// Each range listener follows the same pattern: it disables and reddens its own button,
		// re-enables and whitens the other three, stores its value in dateRange and starts a new
		// fetch. Disabling the active button prevents refetching the range already shown.
		oneWeek.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				oneWeek.setClickable(false);
				oneDay.setClickable(true);
				oneMonth.setClickable(true);
				oneYear.setClickable(true);

				oneWeek.setTextColor(getResources()
						.getColor(R.color.dark_red));
				oneDay.setTextColor(getResources().getColor(R.color.white));
				oneMonth.setTextColor(getResources().getColor(R.color.white));
				oneYear.setTextColor(getResources().getColor(R.color.white));

				dateRange = "6";
				new GetDataForUserChatHistoryFromServerAsyncTaskClass()
						.execute(dateRange);
			}
		});

		oneMonth.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				oneMonth.setClickable(false);
				oneDay.setClickable(true);
				oneWeek.setClickable(true);
				oneYear.setClickable(true);

				oneMonth.setTextColor(getResources()
						.getColor(R.color.dark_red));
				oneDay.setTextColor(getResources().getColor(R.color.white));
				oneWeek.setTextColor(getResources().getColor(R.color.white));
				oneYear.setTextColor(getResources().getColor(R.color.white));

				dateRange = "29";
				new GetDataForUserChatHistoryFromServerAsyncTaskClass()
						.execute(dateRange);

			}
		});

		oneYear.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				oneYear.setClickable(false);
				oneDay.setClickable(true);
				oneWeek.setClickable(true);
				oneMonth.setClickable(true);

				oneYear.setTextColor(getResources().getColor(R.color.dark_red));
				oneDay.setTextColor(getResources().getColor(R.color.white));
				oneWeek.setTextColor(getResources().getColor(R.color.white));
				oneMonth.setTextColor(getResources().getColor(R.color.white));

				dateRange = "364";
				new GetDataForUserChatHistoryFromServerAsyncTaskClass()
						.execute(dateRange);
			}
		});

		oneDay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				oneDay.setClickable(false);
				oneWeek.setClickable(true);
				oneMonth.setClickable(true);
				oneYear.setClickable(true);
				oneDay.setTextColor(getResources().getColor(R.color.dark_red));
				oneWeek.setTextColor(getResources().getColor(R.color.white));
				oneMonth.setTextColor(getResources().getColor(R.color.white));
				oneYear.setTextColor(getResources().getColor(R.color.white));

				dateRange = "0";
				new GetDataForUserChatHistoryFromServerAsyncTaskClass()
						.execute(dateRange);

			}
		});

	}

	// Set sender message pattern
	private void sendMessage(String message, final String messgeType,
			String time, boolean shouldScroll) {

		// Builds one right-hand row for a message the current user sent, from the my_chat layout.
		LayoutInflater layout_inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View convertView = layout_inflater.inflate(R.layout.my_chat,
				null);
		final TextView tv_chat_text = (TextView) convertView
				.findViewById(R.id.tv_chat_text);
		TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
		TextView sent_image_name = (TextView) convertView
				.findViewById(R.id.sent_image_name);
		final FrameLayout image_frame = (FrameLayout) convertView
				.findViewById(R.id.image_frame);
		ImageView my_image = (ImageView) convertView
				.findViewById(R.id.my_image);
		ImageView sent_image_file = (ImageView) convertView
				.findViewById(R.id.sent_image_file);
		// The own avatar is read from the cached UserImage.jpg; if that file is missing, the image
		// view keeps whatever the layout inflated.
		File imagePath = new File(new CommonMethods(ChatHistoryActivity.this)
				.getImagePath("UserImage.jpg"));

		// set online user current chat image
		if (imagePath.exists()) {
			setOnlieUserImage(imagePath, my_image, ChatHistoryActivity.this);
		}

		if (messgeType.equalsIgnoreCase("IMAGE")) {

			sent_image_name.setVisibility(View.VISIBLE);
			sent_image_file.setVisibility(View.VISIBLE);
			tv_chat_text.setVisibility(View.GONE);
			// For IMAGE messages the message text is treated as a path and only its last "/"
			// segment is shown. For example, "files/42/photo.jpg" shows "photo.jpg", and a text
			// with no "/" is shown whole.
			String[] downloadImageDetails = message.split("/");
			String downloadImageName = downloadImageDetails[downloadImageDetails.length - 1];
			sent_image_name.setText(downloadImageName);
		} else {
			sent_image_name.setVisibility(View.GONE);
			sent_image_file.setVisibility(View.GONE);
			tv_chat_text.setVisibility(View.VISIBLE);
			tv_chat_text.setText(message);
		}

		tv_time.setText(time);
		if (chat_layout != null) {
			chat_layout.addView(convertView);
		}

		// The text height is unknown until the row is laid out, so sizing waits for the first
		// global layout. The listener then removes itself, so this runs once per row.
		tv_chat_text.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						if (messgeType.equalsIgnoreCase("IMAGE")) {
							params.setMargins(5, 60, 5, 5);
						} else {
							// The image frame's top margin follows the text height minus 55. For
							// example, a height of 200 gives a margin of 145, and a height of 40
							// gives -15.
							params.setMargins(5, tv_chat_text.getHeight() - 55,
									5, 5);
						}

						// Picks the small or big pink bubble with a 150-pixel height threshold.
						if (tv_chat_text.getHeight() < 150) {

							tv_chat_text
									.setBackgroundResource(R.drawable.pink_small_txt);
						} else {
							tv_chat_text
									.setBackgroundResource(R.drawable.pink_big_txt);
						}

						image_frame.setLayoutParams(params);

						// Now that we've handled our layout, remove the
						// listener
						tv_chat_text.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});

		// The fetch task passes true only for the last row, so a full history scrolls once rather
		// than per message.
		if (shouldScroll) {
			setScrollFocus();
		}
	}

	// Set reciever message pattern
	private void recieveMessage(String message, final String messgeType,
			String time, Context context, boolean shouldScroll) {

		// Stays "" unless recieverImagePath contains "/", in which case it becomes the last path
		// segment, e.g. "img/7/face.png" gives "face.png".
		String imageName = "";
		LayoutInflater layout_inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View convertView = layout_inflater.inflate(
				R.layout.online_user_chat, null);
		final TextView tv_chat_text = (TextView) convertView
				.findViewById(R.id.tv_chat_text);
		TextView tv_time = (TextView) convertView.findViewById(R.id.tv_time);
		final FrameLayout image_frame = (FrameLayout) convertView
				.findViewById(R.id.image_frame);
		ImageView online_friend_image = (ImageView) convertView
				.findViewById(R.id.online_friend_image);
		TextView sent_image_name = (TextView) convertView
				.findViewById(R.id.sent_image_name);
		ImageView sent_image_file = (ImageView) convertView
				.findViewById(R.id.sent_image_file);

		if (recieverImagePath.contains("/")) {
			String[] imageDetails = recieverImagePath.split("/");
			imageName = imageDetails[imageDetails.length - 1];
		}

		// The other user's picture is looked up in that user's cache directory under the same file
		// name the server reported.
		File imageFilePath = new File(getOnlineUsersCurrentImagePath(
				recieverUserId, imageName));

		// set online user current chat image
		if (imageFilePath.exists()) {
			setOnlieUserImage(imageFilePath, online_friend_image, context);
		}

		if (messgeType.equalsIgnoreCase("IMAGE")) {

			String[] downloadImageDetails = message.split("/");
			String downloadImageName = downloadImageDetails[downloadImageDetails.length - 1];
			sent_image_name.setText(downloadImageName);
			sent_image_name.setVisibility(View.VISIBLE);
			sent_image_file.setVisibility(View.VISIBLE);
			tv_chat_text.setVisibility(View.GONE);
			sent_image_name.setText(downloadImageName);
		} else {
			sent_image_name.setVisibility(View.GONE);
			sent_image_file.setVisibility(View.GONE);
			tv_chat_text.setVisibility(View.VISIBLE);
			tv_chat_text.setText(message);
		}

		tv_time.setText(time);
		if (chat_layout != null) {
			chat_layout.addView(convertView);
		}

		tv_chat_text.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {

					@SuppressWarnings("deprecation")
					@Override
					public void onGlobalLayout() {
						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
								LinearLayout.LayoutParams.WRAP_CONTENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						if (messgeType.equalsIgnoreCase("IMAGE")) {
							params.setMargins(5, 60, 5, 5);
						} else {
							params.setMargins(5, tv_chat_text.getHeight() - 55,
									5, 5);
						}
						// Same 150-pixel threshold as sendMessage, but with yellow bubbles for the
						// other side.
						if (tv_chat_text.getHeight() < 150) {

							tv_chat_text
									.setBackgroundResource(R.drawable.yellow_small_txt);
						} else {
							tv_chat_text
									.setBackgroundResource(R.drawable.yellow_big_txt);
						}
						image_frame.setLayoutParams(params);

						// Now that we've handled our layout, remove the
						// listener
						tv_chat_text.getViewTreeObserver()
								.removeGlobalOnLayoutListener(this);
					}
				});

		if (shouldScroll) {
			setScrollFocus();
		}
	}

	/**
	 * Decodes the file into a square of 80 dp in pixels. For example, a density of 2.0 gives
	 * (int)(160 + 0.5) = 160. Catching Error, such as running out of memory while decoding, leaves
	 * the image view unchanged instead of crashing.
	 */
	private void setOnlieUserImage(File imageFilePath, ImageView image_view,
			Context context) {
		if (imageFilePath.exists()) {
			try {
				final float scale = context.getResources().getDisplayMetrics().density;
				int paramValues = (int) (80 * scale + 0.5f);
				String imagePath = imageFilePath.getPath();
				mBitmap = new CommonMethods(ChatHistoryActivity.this)
						.decodeSampledBitmapFromUri(imagePath, paramValues,
								paramValues);
				if (mBitmap != null) {
					image_view.setImageBitmap(mBitmap);
					System.gc();
				}
			} catch (Error e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Posting delays the scroll until after the rows just added have been laid out, so FOCUS_DOWN
	 * reaches the real bottom.
	 */
	private void setScrollFocus() {
		if (scrollbar != null) {
			scrollbar.post(new Runnable() {
				public void run() {
					scrollbar.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}
	}

	/**
	 * Returns <external storage>/.QuareNia/.Images/<userID>/<imageName> and creates the per-user
	 * directory if it is missing; the result of mkdirs is not checked.
	 */
	private String getOnlineUsersCurrentImagePath(String userID,
			String imageName) {
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath, ".QuareNia/.Images/" + userID);
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath() + "/" + imageName;
	}

	// cut chat_text_time by "," & set on user message chat_layout screen
	private void setChatDetails(final Chat chat, final boolean shouldScroll) {
		// This is called from the fetch task's background thread, so all view work is posted to
		// the UI thread. The posts run in call order, which keeps rows in server order.
		runOnUiThread(new Runnable() {
			public void run() {
				String message = chat.message;
				String messgeType = chat.type;
				String time = getUTCTimeZoneWithDate(chat.created_at);

				// getStdDate's result is split on commas and its first two pieces are joined by a
				// newline, so the string must contain at least one comma; pieces after the second
				// are dropped.
				String[] splitFormatDate = new CommonMethods(
						ChatHistoryActivity.this).getStdDate(time).split(",");
				String newtimeFormat = splitFormatDate[0] + "\n"
						+ splitFormatDate[1];

				// A message is drawn on the current user's side only when its sender equals the
				// stored user ID; any other sender goes to the other side.
				if (chat.sender.equals(new CommonMethods(
						ChatHistoryActivity.this).getUserID())) {
					sendMessage(message, messgeType, newtimeFormat,
							shouldScroll);
				} else {
					recieveMessage(message, messgeType, newtimeFormat,
							ChatHistoryActivity.this, shouldScroll);
				}
			}
		});
	}

	// Converts a UTC timestamp to local time; on failure returns the current
	// local time
	private String getUTCTimeZoneWithDate(String dateValue) {

		// InputDate starts as the current time, so the fallback branches format "now" when parsing
		// fails.
		Date InputDate = new java.util.Date();
		Date formatedAt = InputDate;
		TimeZone tzloc = TimeZone.getDefault();
		String dateText = "yyyy-MM-dd HH:mm:ss";
		// sourceFormat parses in UTC and localFormat formats in the device zone. In a UTC+05:30
		// zone, 10:00:00 UTC becomes 15:30:00.
		SimpleDateFormat sourceFormat = new SimpleDateFormat(dateText);
		try {
			SimpleDateFormat localFormat = new SimpleDateFormat(dateText);
			try {
				localFormat.setTimeZone(tzloc);

				sourceFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				// Parsing starts at the beginning of dateValue, and any text after the seconds
				// field is ignored.
				InputDate = sourceFormat.parse(dateValue);

				dateText = localFormat.format(InputDate);
				formatedAt = InputDate;
			} catch (Exception e) {
				sourceFormat.setTimeZone(tzloc);
				dateText = sourceFormat.format(formatedAt);
				e.printStackTrace();
			}

		} catch (IllegalArgumentException e) {
			sourceFormat.setTimeZone(tzloc);
			dateText = sourceFormat.format(formatedAt);
			e.printStackTrace();
		}

		return dateText;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Frees the avatar bitmap's pixels when the screen goes away; the null and isRecycled
		// checks avoid recycling twice after a successful delete.
		if ((mBitmap != null) && !mBitmap.isRecycled()) {
			mBitmap.recycle();
			mBitmap = null;
			Log.i("Bitmap", "Bitmap Recycled");
		}
		System.gc();
	}

	// Key listener for back key pressed
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is routed through the "Chat" title's click so it finishes the same way;
		// every other key returns false even after super has handled it.
		super.onKeyDown(keyCode, event);
		boolean back = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			title_left.performClick();
			back = true;
		}
		return back;
	}

	// This asynchronus class is used for getting data from webservice
	private class GetDataForUserChatHistoryFromServerAsyncTaskClass extends
			AsyncTask<String, Void, Boolean> {
		/**
		 * errorMessage stays null only on a successful fetch, and chatListCount decides whether
		 * the Delete title is shown afterwards.
		 */
		private String errorMessage = null;
		private int chatListCount = 0;
		/**
		 * A new dialog is built for each task instance, since each range change starts a fresh
		 * task.
		 */
		private ProgressDialog Dialog = new ProgressDialog(
				ChatHistoryActivity.this);

		protected void onPreExecute() {
			Dialog.setCancelable(false);
			Dialog.setTitle(" Please wait ");
			Dialog.setMessage("Loading data... ");
			Dialog.show();

			// Clears old rows before the fetch, so switching ranges replaces the list instead of
			// appending to it.
			if (chat_layout != null) {
				chat_layout.removeAllViewsInLayout();
			}
		}

		protected Boolean doInBackground(String... arg) {
			try {
				// checking online
				if (new CommonMethods(ChatHistoryActivity.this).isOnline()) {

					// This local shadows the activity's dateRange field with the value passed to
					// execute.
					String dateRange = arg[0];
					JsonResponse jsonResponse;
					// getting json response
					jsonResponse = webMethods.userChatHistory(
							new CommonMethods(ChatHistoryActivity.this)
									.getUserID(), recieverUserId,
							new CommonMethods(ChatHistoryActivity.this)
									.getDate(), dateRange, new CommonMethods(
									ChatHistoryActivity.this).getDeviceID());
					if (jsonResponse != null) {

						String responseStatus = jsonResponse.result.code;

						// This is assigned before any row is posted, so the posted recieveMessage
						// calls read the picture path from this response.
						recieverImagePath = jsonResponse.result.friend_image;
						if (responseStatus != null) {

							if (responseStatus.equalsIgnoreCase("200")) {
								chatListCount = (jsonResponse.result.chat)
										.size();

								if (chatListCount > 0) {
									for (int i = 0; i < chatListCount; i++) {
										// Only the final message asks for a scroll to the bottom.
										if (i != chatListCount - 1) {
											setChatDetails(
													jsonResponse.result.chat
															.get(i), false);
										} else {
											setChatDetails(
													jsonResponse.result.chat
															.get(i), true);
										}
									}
								} else {
									// An empty result clears the list again on the UI thread, so
									// rows from an earlier range do not stay on screen.
									runOnUiThread(new Runnable() {
										public void run() {
											synchronized (this) {

												if (chat_layout != null) {
													chat_layout
															.removeAllViewsInLayout();
													chat_layout.invalidate();
												}
											}
										}
									});
								}
							} else {
								// Contains response error message.
								errorMessage = jsonResponse.result.message;
							}
						} else {
							errorMessage = getString(R.string.responseError);
						}

					} else {
						errorMessage = getString(R.string.responseError);
					}
				} else {
					errorMessage = getString(R.string.checkNetMessage);
				}
			} catch (Exception e) {
				errorMessage = getString(R.string.responseError);
				e.printStackTrace();
			}
			// The task always reports true; success or failure is carried only by errorMessage.
			return true;
		}

		protected void onPostExecute(Boolean result) {
			Dialog.dismiss();
			if (errorMessage != null) {
				new CommonMethods(ChatHistoryActivity.this).showMessageDialog(
						errorMessage, null);
			} else {
				// With no rows there is nothing to delete, so the Delete title is hidden and a "no
				// record" dialog is shown.
				if (chatListCount == 0) {
					// If there are no data from server side
					title_right.setVisibility(View.GONE);
					new CommonMethods(ChatHistoryActivity.this)
							.showMessageDialog(
									getString(R.string.noRecordFound), null);
				} else {
					title_right.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	// Deletes the chat history on the server and in the local table
	private class GetDataForUserChatHistoryDeleteFromServerAsyncTaskClass
			extends AsyncTask<String, Void, Boolean> {
		/**
		 * responseStatus starts as "", so onPostExecute's "200" check fails unless the server
		 * actually returned that code.
		 */
		private String errorMessage = null, responseStatus = "";
		private ProgressDialog Dialog = new ProgressDialog(
				ChatHistoryActivity.this);

		protected void onPreExecute() {
			Dialog.setCancelable(false);
			Dialog.setTitle(" Please wait ");
			Dialog.setMessage("Loading data... ");
			Dialog.show();
		}

		protected Boolean doInBackground(String... arg) {
			try {
				// checking online
				if (new CommonMethods(ChatHistoryActivity.this).isOnline()) {

					String dateRange = arg[0];
					JsonResponse jsonResponse;
					// getting json response
					jsonResponse = webMethods
							.userDeleteChatHistory(
									new CommonMethods(ChatHistoryActivity.this)
											.getUserID(), recieverUserId,
									dateRange, new CommonMethods(
											ChatHistoryActivity.this)
											.getDeviceID());
					if (jsonResponse != null) {

						responseStatus = jsonResponse.result.code;
						if (responseStatus != null) {

							if (responseStatus.equalsIgnoreCase("200")) {

								// delete record from history table
								DatabaseQuareNia
										.query("Delete From ChatHistory Where SenderUserID = '"
												+ String.valueOf(recieverUserId).replace("'", "''")
												+ "'");
								runOnUiThread(new Runnable() {
									public void run() {
										synchronized (this) {

											if (chat_layout != null) {
												chat_layout
														.removeAllViewsInLayout();
												chat_layout.invalidate();
											}
										}
									}
								});
								// On success the server's message is still stored in errorMessage,
								// so onPostExecute shows it to the user as a confirmation dialog.
								errorMessage = jsonResponse.result.message;
							} else {
								// Contains response error message.
								errorMessage = jsonResponse.result.message;
							}
						} else {
							errorMessage = getString(R.string.responseError);
						}

					} else {
						errorMessage = getString(R.string.responseError);
					}
				} else {
					errorMessage = getString(R.string.checkNetMessage);
				}
			} catch (Exception e) {
				errorMessage = getString(R.string.responseError);
				e.printStackTrace();
			}
			return true;
		}

		protected void onPostExecute(Boolean result) {
			Dialog.dismiss();
			if (errorMessage != null) {
				// A successful delete hides the Delete title and releases the avatar bitmap, since
				// the rows that showed it were cleared.
				if ("200".equalsIgnoreCase(responseStatus)) {
					title_right.setVisibility(View.GONE);

					if ((mBitmap != null) && !mBitmap.isRecycled()) {
						mBitmap.recycle();
						mBitmap = null;
						Log.i("Bitmap", "Bitmap Recycled");
					}
				}
				new CommonMethods(ChatHistoryActivity.this).showMessageDialog(
						errorMessage, null);
			}
		}
	}
}
