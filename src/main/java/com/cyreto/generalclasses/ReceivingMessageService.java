/*
 * Fetches waiting chat messages from the server each time the service is started, and files them
 * locally. Each start runs GetMessageFromServerAsyncTaskClass, whose background step asks
 * WebServiceMethods for the user's messages. It downloads image files into a per-id folder on
 * external storage, saves text and image messages through CommonMethods, posts notifications and
 * trims each sender's ChatHistory rows to ten. The main-thread step then passes messages from the
 * sender whose chat is open to ChatActivity. The task and onStart share the checkMessageReceived
 * flag, and both steps read ChatActivity's static recieverUserId and chat_layout.
 */
package com.cyreto.generalclasses;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.quarenia.ChatActivity;
import com.quarenia.R;
import com.quarenia.ViewEventActivity;
import com.cyreto.webservices.DatabaseQuareNia;
import com.cyreto.webservices.JsonResponse;
import com.cyreto.webservices.WebServiceMethods;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * Started service with no binding; each start may launch one task that fetches, stores and
 * announces the messages waiting for the signed-in user.
 */
public class ReceivingMessageService extends Service {

	/**
	 * Static and set in onCreate; the notification helpers and the task's CommonMethods calls all
	 * use it, so nothing here may run before onCreate.
	 */
	private static Context context = null;
	private WebServiceMethods webMethods = null;
	/**
	 * Cleared while the task walks a non-empty message list, and set again after the loop or in
	 * the catch, so onStart does not launch a second task mid-loop.
	 */
	private boolean checkMessageReceived = true;

	@Override
	public void onCreate() {

		context = this;
		Log.i("OnlineReceivingMessageService",
				"Online Receiving Message Service Created");
		webMethods = new WebServiceMethods(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null refuses binding, so the service is driven only through start calls.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// AsyncTask instances run once, so each start that finds the flag set makes a fresh task.
		if (checkMessageReceived)
			new GetMessageFromServerAsyncTaskClass().execute();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	private void downloadUserImages(String imageUrl, String path) {
		try {
			// The message text is appended to a server base read from a system property, with a
			// built-in default when the property is unset.
			URL url = new URL(System.getProperty("quarenia.server", "http://files.sample.example/") + imageUrl);

			InputStream input = url.openStream();
			OutputStream output = new FileOutputStream(path);
			byte[] buffer = new byte[1000];
			int bytesRead = 0;
			// read returns -1 at end of stream, which ends the loop; each chunk of up to 1000
			// bytes is written as it is read.
			while ((bytesRead = input.read(buffer, 0, buffer.length)) >= 0) {
				output.write(buffer, 0, bytesRead);
			}

			output.close();
			input.close();
			Log.i("Image Downloaded", "Image Downloaded");
		} catch (Exception e) {
			// A cut file is removed, so the image is fetched anew rather than reused.
			new File(path).delete();
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the id or name would resolve outside QuareNiaImages. The check runs before
	 * mkdirs, so a rejected name never creates a directory.
	 */
	private String getDownloadedImagePath(String downloadImageId,
			String downloadImageName) {
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File baseDir = new File(filepath, "QuareNiaImages");
		// Files are grouped under a folder named after the image id, and the name is checked as a
		// child of that folder.
		File file = new File(baseDir, downloadImageId);
		if (!isInsideFolder(baseDir, new File(file, downloadImageName))) {
			return null;
		}
		if (!file.exists()) {
			file.mkdirs();
		}
		// For id 42 and name photo.jpg this gives the path .../42/photo.jpg under the images
		// folder.
		return file.getAbsolutePath() + "/" + downloadImageName;
	}

	private boolean isInsideFolder(File baseDir, File target) {
		try {
			// The trailing separator stops a sibling such as QuareNiaImages2/a.jpg from passing the
			// prefix test. Canonical paths resolve any ".." first.
			String basePath = baseDir.getCanonicalPath() + File.separator;
			return target.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			// A path that cannot be resolved counts as outside, so the caller gets null and skips
			// that image.
			return false;
		}
	}

	private void Notification(String senderUserID, String textMessage) {

		Bundle bundle = new Bundle();
		// Stored under the key recieverUserId, the same extra key the friend list adapter passes
		// to ChatActivity.
		bundle.putString("recieverUserId", senderUserID);

		Intent notificationIntent = new Intent(context, ChatActivity.class);
		notificationIntent.putExtras(bundle);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// The sender id, parsed as an integer, is both request code and notification id. Each
		// sender therefore has one notification and one PendingIntent, whose extras
		// FLAG_UPDATE_CURRENT refreshes. A second message from sender 42 replaces the first. A
		// non-numeric id throws NumberFormatException.
		PendingIntent contentIntent = PendingIntent.getActivity(context,
				Integer.valueOf(senderUserID), notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification nt = new Notification(R.drawable.app_icon, null, 0);
		nt.flags |= Notification.FLAG_AUTO_CANCEL;
		nt.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		nt.setLatestEventInfo(context,
				getString(com.quarenia.R.string.app_name), textMessage,
				contentIntent);

		notificationManager.notify(Integer.valueOf(senderUserID), nt);
	}

	private void eventNotification(String senderUserID, String textMessage) {

		Bundle bundle = new Bundle();
		bundle.putString("eventType", "PENDING");

		Intent notificationIntent = new Intent(context,
				ViewEventActivity.class);
		notificationIntent.putExtras(bundle);
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_SINGLE_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);

		// Every invitation uses request code 0 and notification id 1, so a newer invitation
		// replaces the one already shown.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification nt = new Notification(R.drawable.app_icon, null, 0);
		nt.flags |= Notification.FLAG_AUTO_CANCEL;
		nt.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
		nt.setLatestEventInfo(context,
				getString(com.quarenia.R.string.app_name), textMessage,
				contentIntent);

		notificationManager.notify(1, nt);
	}

	/* Keep at most 10 chat rows per sender, dropping the oldest one. */
	private void removeLayoutFromChat(String recieverUserId) {
		// Escape quotes so the id cannot break out of the SQL literal.
		String safeUserId = recieverUserId == null ? null : recieverUserId
				.replace("'", "''");
		String queryForChatCount = "SELECT Count(*) AS RowCount FROM ChatHistory WHERE SenderUserID = '"
				+ safeUserId + "'";
		Cursor cur_chatCount = DatabaseQuareNia.query(queryForChatCount);

		// A missing or empty cursor skips the trim; any cursor is closed at the end.
		if (cur_chatCount != null && cur_chatCount.getCount() > 0) {

			// With 11 rows the oldest ID is deleted, leaving 10; with 10 nothing happens. One call
			// removes at most one row.
			if (cur_chatCount.getInt(cur_chatCount
					.getColumnIndex("RowCount")) > 10) {

				Cursor cur_delete = DatabaseQuareNia.query("Delete From ChatHistory Where SenderUserID = '"
						+ safeUserId
						+ "' AND ID = (Select Min(ID) from ChatHistory WHERE SenderUserID = '"
						+ safeUserId + "')");
				if (cur_delete != null)
					cur_delete.close();

				// The first child of the open chat layout is taken as the oldest row, which keeps
				// the screen in step with the table. Only the sender's own open chat loses a row,
				// and only from onPostExecute, on the main thread.
				if (ChatActivity.chat_layout != null
						&& ChatActivity.recieverUserId.equals(recieverUserId))
					ChatActivity.chat_layout.removeViewAt(0);
			}
		}
		if (cur_chatCount != null)
			cur_chatCount.close();
	}

	/**
	 * Runs one poll. doInBackground fetches and stores messages and posts notifications off the
	 * main thread, collecting each message in receivedMessages. onPostExecute then hands those for
	 * the open chat to ChatActivity.
	 */
	public class GetMessageFromServerAsyncTaskClass extends
			AsyncTask<String, Void, String> {

		private String errorMessage = null, first_name, last_name;
		private int messageListCount = 0;
		/**
		 * Overwritten for every message in the loop; only the arrays in receivedMessages keep each
		 * message's values.
		 */
		private String senderUserID = "", textMessage = "", created_at = "",
				image_path = "", messageType = "", downloadImagePath = "";
		// Each message as it is shown: sender, type, text or image path, sender's photo, time.
		private ArrayList<String[]> receivedMessages = new ArrayList<String[]>();

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... arg) {
			try {
				// Check if network is available.
				if (new CommonMethods(context).isOnline()) {
					JsonResponse jsonResponse = webMethods.userChatReceive(
							new CommonMethods(context).getUserID(),
							new CommonMethods(context).getDeviceID());
					if (jsonResponse != null) {
						String responseStatus = jsonResponse.result.code;
						if (responseStatus != null) {
							if (responseStatus.equalsIgnoreCase("200")) {
								// Set before the loop, so onPostExecute still shows what was
								// collected if an exception ends the loop part way.
								messageListCount = jsonResponse.result.data
										.size();
								if (messageListCount > 0) {
									for (int i = 0; i <= messageListCount - 1; i++) {
										checkMessageReceived = false;
										senderUserID = jsonResponse.result.data
												.get(i).sender;
										textMessage = jsonResponse.result.data
												.get(i).message;
										created_at = new CommonMethods(context)
												.showDateSpecificTimeZone(jsonResponse.result.data
														.get(i).created_at);
										image_path = jsonResponse.result.data
												.get(i).image_path;
										first_name = jsonResponse.result.data
												.get(i).first_name;
										last_name = jsonResponse.result.data
												.get(i).last_name;
										messageType = jsonResponse.result.data
												.get(i).type;

										/* Download image from the server and save it in external storage. */
										if (messageType.equalsIgnoreCase("IMAGE")) {

											// Image text has the form x/id/name. For
											// "x/42/photo.jpg" the file goes to
											// QuareNiaImages/42/photo.jpg.
											if (textMessage.contains("/")) {
												// Text with fewer than two slashes has no third
												// part; the index then throws, and the outer catch
												// ends the whole loop.
												String[] imageDetails = textMessage
														.split("/");
												String downloadImageId = imageDetails[1];
												String downloadImageName = imageDetails[2];
												downloadImagePath = getDownloadedImagePath(
														downloadImageId,
														downloadImageName);

												// A null path means the name resolved outside the
												// images folder, so that image is neither downloaded
												// nor saved.
												if (downloadImagePath != null) {
													File imageFilePath = new File(
															downloadImagePath);
													// An image already on disk is not fetched again, but
													// a history row is still saved with its local path.
													if (!imageFilePath.exists())
														downloadUserImages(
																textMessage,
																downloadImagePath);

													new CommonMethods(context)
															.saveChatHistory(
																	senderUserID,
																	downloadImagePath,
																	image_path, 1,
																	messageType,
																	created_at);
												}
											}
										} else if (messageType
												.equalsIgnoreCase("EVENT")) {
											// Invitations are not saved to chat history, and the
											// check below gives them no chat notification or trim.
											eventNotification(
													senderUserID,
													"You have received an invitation from your friend");
										} else {
											new CommonMethods(context)
													.saveChatHistory(
															senderUserID,
															textMessage,
															image_path, 1,
															messageType,
															created_at);
										}

										/* Create Notification to show in the notification bar. */
										if (!ChatActivity.recieverUserId
												.equals(senderUserID)
												&& !messageType
														.equalsIgnoreCase("EVENT")) {
											Notification(
													senderUserID,
													"You have a message from "
															+ first_name + " "
															+ last_name);

											removeLayoutFromChat(senderUserID);
										}
										// Image messages carry the local file path in slot 2,
										// others carry their text; onPostExecute reads slots by
										// these positions.
										receivedMessages.add(new String[] { senderUserID, messageType,
												messageType.equalsIgnoreCase("IMAGE") ? downloadImagePath : textMessage,
												image_path, created_at });
									}
									checkMessageReceived = true;
								}
							} else {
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
				// Polling goes on at the next start.
				checkMessageReceived = true;
				e.printStackTrace();
			}
			// Null means success, and it is also returned after a caught exception, since the
			// catch sets no error text.
			return errorMessage;
		}

		@Override
		protected void onPostExecute(String errorMessage) {

			// Nothing is shown when any error text was set or when the list was empty.
			if (errorMessage == null && messageListCount > 0) {

				for (String[] received : receivedMessages) {
					/* Show the message if the sender's chat is open. */
					if (ChatActivity.recieverUserId.equals(received[0])) {
						// The arguments go in the order text or path, type, sender photo, time,
						// which differs from the array order.
						new ChatActivity().recieveMessage(received[2], received[1],
								received[3], received[4], context, true);
						// Trimming after each shown message keeps both the table and the open
						// layout at 10 rows for this sender.
						removeLayoutFromChat(received[0]);
					}
				}
			}
		}

	}
}
