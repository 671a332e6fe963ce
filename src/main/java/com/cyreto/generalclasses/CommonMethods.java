/*
 * Gathers helpers that activities and services reach through one Context held in ctx: message
 * dialogs, SharedPreferences values, AlarmManager schedules for two background services, network
 * and device queries, image download, rotation and sampling, date formatting, and chat-history
 * rows in the local database. Every instance method reads ctx, and the dialog-button and
 * chat-trimming paths cast it to Activity, so those need an Activity context. downloadImages
 * writes into a hidden folder under external storage and records success in a preference that
 * getImageDownloadStatus reads back. Chat rows take their IDs from getMaxID, and
 * removeLayoutFromChat trims a sender's rows while dropping the oldest view from the chat screen's
 * static layout.
 */
package com.cyreto.generalclasses;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quarenia.ChatActivity;
import com.quarenia.R;
import com.cyreto.webservices.DatabaseQuareNia;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

@SuppressLint("SimpleDateFormat")
public class CommonMethods {
	/**
	 * Context behind every system-service lookup, preference, dialog and activity start; the casts
	 * to Activity below assume it is one.
	 */
	private Context ctx;
	/**
	 * Static list shared by every instance; nothing in this class adds to it or reads it.
	 */
	public static ArrayList<Activity> activities = new ArrayList<Activity>();
	
	/**
	 * Creates the helper bound to the given context
	 * 
	 * @param _ctx
	 */
	public CommonMethods(Context _ctx) {
		ctx = _ctx;
	}

	/**
	 * To check the availability of the internet connection
	 * 
	 * @return boolean to check wheather the internet is available or not
	 */
	public boolean isOnline() {
		// getActiveNetworkInfo gives null when no network is active, which counts as offline; a
		// network still connecting counts as online.
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo nf = cm.getActiveNetworkInfo();
		return nf != null && nf.isConnectedOrConnecting();
	}

	/**
	 * To display the message to user
	 * 
	 * @param textMsg
	 *            message need to be displayed
	 * @param control
	 *            to be focused
	 */
	public void showMessageDialog(String textMsg, EditText control) {
		// Focus moves to the field before the dialog opens, so once OK closes it the user is back
		// on the field the message is about.
		if (control != null)
			control.requestFocus();

		AlertDialog.Builder messageStringBuilder = new AlertDialog.Builder(ctx);
		LayoutInflater alertDialogLayoutInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with a null parent, so the view gets no layout params from a root; the builder
		// uses it as the whole dialog body.
		View layout = alertDialogLayoutInflater.inflate(
				R.layout.alert_dialog_view, null);

		TextView title = (TextView) layout.findViewById(R.id.title);
		TextView message = (TextView) layout.findViewById(R.id.message);
		title.setVisibility(View.GONE);
		message.setText(textMsg);
		messageStringBuilder.setView(layout);

		// Not cancelable, so back or an outside touch does not close the dialog; only OK does.
		messageStringBuilder.setCancelable(false).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = messageStringBuilder.create();
		alertDialog.show();
	}

	/**
	 * To display the message to user
	 * 
	 * @param textMsg
	 *            message need to be displayed
	 * @param className
	 *            show the activity for interaction
	 */
	public void showMessageDialogForInteraction(String textMsg, final Class<?> className) {
		AlertDialog.Builder messageStringBuilder = new AlertDialog.Builder(ctx);
		LayoutInflater alertDialogLayoutInflater = (LayoutInflater) ctx
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = alertDialogLayoutInflater.inflate(
				R.layout.alert_dialog_view, null);

		TextView title = (TextView) layout.findViewById(R.id.title);
		TextView message = (TextView) layout.findViewById(R.id.message);
		title.setVisibility(View.GONE);
		message.setText(textMsg);
		messageStringBuilder.setView(layout);

		messageStringBuilder.setCancelable(false).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int id) {
						// Matched by fully qualified class name: for that one class the current
						// activity is only finished, returning to whatever is beneath it; any
						// other class is started first and the current activity then finished so
						// it leaves the back stack.
						if (className.getName().equals("com.quarenia.ShowImageActivity")) {
							((Activity) ctx).finish();
						}
						else {
							Intent act = new Intent(ctx, className);
							ctx.startActivity(act);
							((Activity) ctx).finish();
						}

					}
				});
		AlertDialog alertDialog = messageStringBuilder.create();
		alertDialog.show();
	}

	/**
	 * commit writes synchronously, so a read straight after sees the new value; downloadImages
	 * stores true only after a full copy.
	 */
	public void setImageDownloadStatus(boolean isImageDownloaded) {
		SharedPreferences syncPreferences = ctx.getSharedPreferences(
				"imageDownloadingPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = syncPreferences.edit();
		prefEditor.putBoolean("isImageDownloaded", isImageDownloaded);
		prefEditor.commit();
	}

	/**
	 * Gives false when the flag was never stored.
	 */
	public boolean getImageDownloadStatus() {
		boolean syncOn = ctx.getSharedPreferences(
				"imageDownloadingPreferences", Context.MODE_PRIVATE).getBoolean(
				"isImageDownloaded", false);
		return syncOn;
	}

	public void setSelectedDatePreference(String dateSelected) {
		SharedPreferences selectedDatePreferences = ctx.getSharedPreferences(
				"SelectedDatePreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = selectedDatePreferences.edit();
		prefEditor.putString("dateSelected", dateSelected);
		prefEditor.commit();
	}

	/**
	 * Gives an empty string when no date has been saved.
	 */
	public String getDateSelected() {
		String dateSelected = ctx.getSharedPreferences(
				"SelectedDatePreferences", Context.MODE_PRIVATE).getString("dateSelected", "");
		return dateSelected;
	}

	public void setEmailIDPreference(String emailID) {
		SharedPreferences setEmailIDPreferences = ctx.getSharedPreferences(
				"EmailIDPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefEditor = setEmailIDPreferences.edit();
		prefEditor.putString("emailID", emailID);
		prefEditor.commit();
	}

	/**
	 * Gives an empty string when no address has been saved.
	 */
	public String getEmailID() {
		String emailID = ctx.getSharedPreferences(
				"EmailIDPreferences", Context.MODE_PRIVATE).getString("emailID", "");
		return emailID;
	}

	/**
	 * To create or start repeating alrm
	 */
	public void setRepeatingAlarm() {
		// Same class and request code 0 as cancelRepeatingAlarm builds, so the PendingIntents
		// match, which is what lets the cancel find this alarm.
		Intent myIntent = new Intent(ctx, OnlineUserService.class);
		PendingIntent pendingIntent = PendingIntent.getService(ctx, 0,
				myIntent, 0);
		Calendar cal = Calendar.getInstance();
		// Adding 0 seconds makes the first delivery due at once; later deliveries are nominally
		// every 10 s, but inexact repeating lets the system batch them, so real gaps can be
		// longer.
		cal.add(Calendar.SECOND, 0);
		long alarmTime = cal.getTimeInMillis();
		long alarmInterval = 10 * 1000;
		AlarmManager alarmManager = (AlarmManager) (ctx
				.getSystemService(Context.ALARM_SERVICE));
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmTime,
				alarmInterval, pendingIntent);
		Log.i("AlarmStatus for Online users",
				"Start repeating alarm for online users");
	}
	
	public void setRepeatingAlarmForReceivingMessage() {
		Intent myIntent = new Intent(ctx, ReceivingMessageService.class);
		PendingIntent pendingIntent = PendingIntent.getService(ctx, 0,
				myIntent, 0);
		Calendar cal = Calendar.getInstance();
		// First delivery 60 s after the call, then nominally every 2 s: called at time T, the
		// service is first started near T + 60 s.
		cal.add(Calendar.SECOND, 60);
		long alarmTime = cal.getTimeInMillis();
		long alarmInterval = 2 * 1000;
		AlarmManager alarmManager = (AlarmManager) (ctx
				.getSystemService(Context.ALARM_SERVICE));
		alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, alarmTime,
				alarmInterval, pendingIntent);
		Log.i("AlarmStatus for receiving messages",
				"Start repeating alarm for receiving messages");
	}

	/**
	 * To stop the repeating alarm
	 */
	public void cancelRepeatingAlarm() {
		// Rebuilding an equal PendingIntent lets cancel remove the scheduled alarm; stopService
		// then stops an instance already running.
		Intent myIntent = new Intent(ctx, OnlineUserService.class);
		PendingIntent pendingIntent = PendingIntent.getService(ctx, 0,
				myIntent, 0);
		AlarmManager alarmManager = (AlarmManager) (ctx
				.getSystemService(Context.ALARM_SERVICE));
		alarmManager.cancel(pendingIntent);
		Log.i("AlarmStatus for Online users",
				"Stop repeating alarm for online users");
		ctx.stopService(myIntent);
	}
	
	public void cancelRepeatingAlarmForReceivingMessage() {
		// Same steps as cancelRepeatingAlarm, matched to the intent built in
		// setRepeatingAlarmForReceivingMessage.
		Intent myIntent = new Intent(ctx, ReceivingMessageService.class);
		PendingIntent pendingIntent = PendingIntent.getService(ctx, 0,
				myIntent, 0);
		AlarmManager alarmManager = (AlarmManager) (ctx
				.getSystemService(Context.ALARM_SERVICE));
		alarmManager.cancel(pendingIntent);
		Log.i("AlarmStatus for receiving messages",
				"Stop repeating alarm for receiving messages");
		ctx.stopService(myIntent);
	}

	public void downloadImages(String imageUrl) {
		try {
			// Streams the URL's body into a fixed file, overwriting the last download; any
			// exception is printed and the flag is left as it was.
			URL url = new URL(imageUrl);
			InputStream input = url.openStream();
			String filepath = Environment.getExternalStorageDirectory()
					.getPath();
			File file = new File(filepath, ".QuareNia/.User");
			if (!file.exists()) {
				// mkdirs creates every missing folder in the chain.
				file.mkdirs();
			}

			String path = file.getAbsolutePath() + "/" + "UserImage"
					+ ".jpg";
			OutputStream output = new FileOutputStream(path);
			byte data[] = new byte[1000];
			// Copies in 1000-byte chunks until read returns -1 at end of stream; a 2500-byte image
			// takes chunks of 1000, 1000 and 500.
			while (true) {
				int bytesRead = input.read(data, 0, data.length);
				if (bytesRead < 0)
					break;
				output.write(data, 0, bytesRead);
			}
			output.close();
			input.close();
			Log.i("Image Downloaded", "Image Downloaded");
			setImageDownloadStatus(true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a path in the same folder downloadImages uses, creating the folder if needed; it does
	 * not check that the named file exists.
	 */
	public String getImagePath(String nameOfImage) {
		String filepath = Environment.getExternalStorageDirectory().getPath();
		File file = new File(filepath, ".QuareNia/.User");
		if (!file.exists()) {
			file.mkdirs();
		}
		return file.getAbsolutePath() + "/" + nameOfImage;
	}

	public String getUserID() {
		String userID = "";
		// Reads UserID from the cursor's current position in the User table; the result stays
		// empty when the cursor is null or has no rows.
		Cursor cur_user = DatabaseQuareNia.getAllRows("User", null);
		if (cur_user != null && cur_user.getCount() > 0) {
			userID = cur_user.getString(cur_user
					.getColumnIndex("UserID"));
			Log.i("userID", userID);
		}
		if (cur_user != null)
			cur_user.close();
		return userID;
	}

 	/**
 	 * Mobile is checked before WiFi, so with both connected the result is "CARRIER"; with neither,
 	 * or no connectivity service, it is an empty string.
 	 */
 	public String getNetworkType() {
		String networkType = "";
		ConnectivityManager connec = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connec != null) {
			// A device without a mobile or WiFi radio has no NetworkInfo for it, and counts as
			// not connected there.
			NetworkInfo mobileInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo.State mobile = mobileInfo == null ? null : mobileInfo.getState();
			NetworkInfo.State wifi = wifiInfo == null ? null : wifiInfo.getState();

			if (mobile == NetworkInfo.State.CONNECTED || mobile == NetworkInfo.State.CONNECTING) {
				networkType = "CARRIER";
			} else if (wifi == NetworkInfo.State.CONNECTED || wifi == NetworkInfo.State.CONNECTING) {
				networkType = "WIFI";
			}
		}
		return networkType;
	}
 	
	/**
	 * Makes up to 5 attempts, each with a new GPSLocation; a null result retries, and a result or
	 * an exception ends the loop. Five nulls return null.
	 */
	public String[] getGpsLocation() {
		String[] GpsLocation = null;
		int i = 0;
		while (i < 5) {
			try {
				GpsLocation = new GPSLocation(ctx).getGPS();
				if (GpsLocation == null) {
					i++;
					continue;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached on a non-null result or after an exception; in the latter case GpsLocation
			// is still null from earlier attempts.
			break;
		}
		return GpsLocation;
	} 
 	
	/**
	 * OK opens the system location-settings screen; the other button only closes the dialog, and
	 * neither back nor an outside touch can.
	 */
	public void buildAlertMessageNoGps() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setMessage("HI App Would Like to Use Your Current Location")
				.setCancelable(false)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog,
							final int id) {
						ctx.startActivity(new Intent(
								android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
					}
				})
				.setNegativeButton("Dont't Allow",
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.cancel();
							}
						});
		final AlertDialog alert = builder.create();
		alert.show();
	}	

	/**
	 * Delegates to NetInfo and returns its BSSID string.
	 */
	public String getWiFiBSSID() {
		String wifiSSID = "";
		NetInfo netInfo = new NetInfo(ctx);
		if (netInfo != null) {
			wifiSSID = netInfo.getWiFiBSSID();
		}
		return wifiSSID;
	}

	/**
	 * Delegates to NetInfo for the WiFi IP address.
	 */
	public String getIPAddress() {
		String ipAddress = "";
		NetInfo netInfo = new NetInfo(ctx);
		if (netInfo != null) {
			ipAddress = netInfo.getWifiIpAddress();
		}
		return ipAddress;
	}

	public String getMobileCarrierName() { 
		String mobileCarrier = "";
		TelephonyManager telephonyManager = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			mobileCarrier = telephonyManager.getNetworkOperatorName();
		}
		// Keeps callers from receiving null when the operator name is missing.
		if (mobileCarrier == null) mobileCarrier = "";
		return mobileCarrier;
	}

	/**
	 * Decodes at half width and height, rotates by the EXIF orientation and writes back over the
	 * same path as quality-100 JPEG. For a 4000x3000 image tagged 6, a 2000x1500 bitmap is rotated
	 * 90 degrees and saved as 1500x2000.
	 */
	public void rotateImage(String ImagePath) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 2;
			Bitmap bmp = BitmapFactory.decodeFile(ImagePath, options);
			// When EXIF cannot be read, exif stays null and the file is not rewritten.
			ExifInterface exif = null;
			try {
				exif = new ExifInterface(ImagePath);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (exif != null) {
				String Orientation = exif
						.getAttribute(ExifInterface.TAG_ORIENTATION);
				// Images without an orientation tag are left unrotated
				int orientation = Orientation != null ? Integer.parseInt(Orientation) : 0;
				Matrix matrix = new Matrix();
				matrix.postRotate(getBitmapRotation(orientation));
				if (bmp != null)
					bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(),
							bmp.getHeight(), matrix, true);
				if (bmp != null) {
					try {
						// Opening the stream truncates the original file before compress writes
						// the rotated image.
						FileOutputStream out = new FileOutputStream(ImagePath);
						bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
						try {
							out.flush();
							out.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
	}

	/**
	 * EXIF orientation 3, 6 and 8 map to 180, 90 and 270 degrees; every other value, including 0
	 * from a missing tag, gives no rotation.
	 */
	private int getBitmapRotation(int orientation) {
		int rotation = 0;
		switch (orientation) {
		case 3:
			rotation = 180;
			break;
		case 6:
			rotation = 90;
			break;
		case 8:
			rotation = 270;
			break;
		}
		return rotation;
	}
	
	public String getDeviceID() {
		TelephonyManager tManager = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		String DEVICE_ID = tManager.getDeviceId();
		
		// A null ID or the all-zero one is replaced by a fixed fallback string, so callers never
		// get null.
		if (DEVICE_ID == null || DEVICE_ID.equals("000000000000000")) {
			DEVICE_ID = "123450000011111";
		}
		return DEVICE_ID;
	}
	
	public String getDateAndTimeInSeconds() {
		// kk is the 1–24 hour, so five minutes past midnight shows as 24:05:00.
		String strDateFormat = "MM/dd/yyyy kk:mm:ss";
		SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
		return sdf.format(new Date());
	}

	public String getDateAndTime() {
		// hh is the 12-hour clock with an AM/PM marker: 3:15 in the afternoon gives a time part of
		// 03:15 PM.
		String strDateFormat = "yyyy-MM-dd hh:mm aa";
		SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
		return sdf.format(new Date());
	}

	public String getDate() {
		String strDateFormat = "yyyy-MM-dd";
		SimpleDateFormat sdf = new SimpleDateFormat(strDateFormat);
		return sdf.format(new Date());
	}

	public String getTime() {
		String pattern = "hh:mm a";
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		// format takes the long millisecond value as a Number.
		return sdf.format(System.currentTimeMillis());
	}

	/**
	 * Returns a Date: tries the 12-hour-with-marker form that getDateAndTime produces, then the
	 * 24-hour form "yyyy-MM-dd HH:mm"; a time part of 14:30 fails the first (no marker) and parses
	 * with the second. Gives null if both fail.
	 */
	public java.util.Date getDateAndTimeInMilliSeconds(String currentDate) {
		String strDateFormat = "yyyy-MM-dd hh:mm aa";
		SimpleDateFormat sdfSource = new SimpleDateFormat(strDateFormat);
		java.util.Date date = null;
		try {
			date = sdfSource.parse(currentDate);
		} catch (ParseException e) {
			String strDateFormatHour = "yyyy-MM-dd HH:mm";
			SimpleDateFormat format = new SimpleDateFormat(strDateFormatHour);
			try {
				date = format.parse(currentDate);
			} catch (ParseException e1) { 
				e1.printStackTrace();
			}
		}
		return date;
	}
	
	/**
	 * Turns "yyyy-MM-dd HH:mm:ss" into "MMM dd, hh:mm a"; a 14:05:00 timestamp shows as "… 02:05
	 * PM". A parse failure is printed.
	 */
	public String getStdDate(String strDate) {
		SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		java.util.Date date = null;
		try {
			date = sdfSource.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		SimpleDateFormat sdfDestination = new SimpleDateFormat("MMM dd, hh:mm a");
		return sdfDestination.format(date);
	}

	/**
	 * Reads an "hh:mm a" time as UTC and reformats it in the device zone; on a UTC+5:30 device
	 * "09:00 AM" becomes "02:30 PM". With no date, the offset used is the zone's on the epoch day.
	 */
	public String showDateSpecificTimeZone(String dateValue) {
		String formatedDate;
		Date InputDate = new Date();
		TimeZone tzloc = TimeZone.getDefault();
		SimpleDateFormat defaultDateTimeFormat = new SimpleDateFormat(
				"hh:mm a");
		SimpleDateFormat dateFormat;
		try {
			dateFormat = new SimpleDateFormat("hh:mm a");
		} catch (Exception e) {
			dateFormat = defaultDateTimeFormat;
			e.printStackTrace();
		}
		try {
			dateFormat.setTimeZone(tzloc);
			defaultDateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC")); 
			InputDate = defaultDateTimeFormat.parse(dateValue); 
			formatedDate = dateFormat.format(InputDate);
			return formatedDate;
		} catch (Exception e) {
			// On any failure InputDate still holds the current time, so the result is the current
			// local time in "hh:mm a".
			defaultDateTimeFormat.setTimeZone(tzloc);
			formatedDate = defaultDateTimeFormat.format(InputDate);
			e.printStackTrace();
		}
		return formatedDate;
	}
	
	public void saveChatHistory(String recieverUserId, String message , String imagePath , 
			int isRecieved, String messageType, String time ) {  
		// Column names, including their spelling, must match the ChatHistory table.
		ContentValues cv = new ContentValues();
		// The new ID is one above the current maximum: with 41 as the highest, this row gets 42.
		cv.put("ID", getMaxID() + 1);
		// The other user's ID goes in SenderUserID, the column removeLayoutFromChat counts and
		// trims by.
		cv.put("SenderUserID", recieverUserId);
		cv.put("TextMessage", message);
		cv.put("ImagePath", imagePath);
		cv.put("IsRecieved", isRecieved);
		cv.put("MessgeType", messageType);
		cv.put("CreatedAt", time); 
		DatabaseQuareNia.insertRow("ChatHistory", cv);
	}
	
	/**
	 * When the user has more than 10 rows, deletes only the lowest-ID row and removes the first
	 * view from the chat layout; with 11 rows one call leaves 10, with 13 it leaves 12.
	 */
	public void removeLayoutFromChat(final String recieverUserId) { 
		String safeUserId = escapeSql(recieverUserId);
		String queryForChatCount = "SELECT Count(*) AS RowCount FROM ChatHistory WHERE SenderUserID = '" + safeUserId + "'"; 
		Cursor cur_chatCount = DatabaseQuareNia.query(queryForChatCount);
		if (cur_chatCount != null && cur_chatCount.getCount() > 0) {
			if (cur_chatCount.getInt(cur_chatCount.getColumnIndex("RowCount")) > 10) {
				// The subquery finds the oldest row of this user alone, so other users' history is
				// untouched.
				DatabaseQuareNia.query("Delete From ChatHistory Where SenderUserID = '" + safeUserId + "' AND ID = " +
						"(Select Min(ID) from ChatHistory WHERE SenderUserID = '" + safeUserId + "')");
				
				((Activity) ctx).runOnUiThread(new Runnable() { 
		            // View changes must run on the UI thread, so the removal is posted there from
		            // whatever thread called this.
		            public void run() {
		            	if (ChatActivity.chat_layout != null)
		        			ChatActivity.chat_layout.removeViewAt(0); 
		            }
		        });
			}
		}
		cur_chatCount.close();
	}

	/**
	 * Doubles single quotes so the value can be placed inside a quoted SQL literal
	 */
	private String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}
	
	/**
	 * Gives 0 when the cursor is null or has no rows.
	 */
	public int getMaxID() {
		int maxID = 0;
		Cursor _cur = DatabaseQuareNia.query("SELECT MAX(ID) AS MaxID FROM ChatHistory");
		if (_cur != null && _cur.getCount() > 0) {
			maxID = _cur.getInt(_cur.getColumnIndex("MaxID"));
		}
		if (_cur != null)
			_cur.close();
		return maxID;
	}
	
	/**
	 * Gives null when the file does not exist; otherwise an array sized to the file, filled by a
	 * single read call.
	 */
	public byte[] getImageToByte(String imagePath) {
		InputStream input = null;
		byte[] imageByte = null;
		try {
			// Gets the file at the given path.
			File file = new File(imagePath);
			if (file.exists()) {
				
				// Retrieve Image File Content Into Input Stream
				input = new FileInputStream(file);
				
				/* Creating A Byte Array Representation Of The Image File Relative To
				   The Size Of The File. */
				long length = file.length();
				imageByte = new byte[(int) length];
				
				// Reads Through The Entire Input Stream Into The Byte Array Reference, Byte Array
				input.read(imageByte, 0, (int) length);
				
				// Terminates The Input Stream Process, Closes The Input Stream For Further Reading
				input.close();
			}
			// Only a hint to the runtime to collect garbage.
			System.gc();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return imageByte;
	}
	
	public void deleteDirectoryImage(final String path) {
		File file  = new File(path);
		if(file.exists()) {
			// Runtime.exec returns without waiting for rm to finish, so the media broadcast below
			// may go out before the files are gone.
			// An argument list, so a path with spaces stays one argument.
			String[] deleteCmd = { "rm", "-r", file.getPath() };
			Runtime runtime = Runtime.getRuntime();
			try {
				runtime.exec(deleteCmd);
				// A media-mounted broadcast for the external storage root, which asks media
				// listeners to rescan it.
				ctx.sendBroadcast(new Intent(
						Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory())));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Keeps only the time of day: "HH:mm:ss" 18:45:10 becomes 06:45 PM.
	 */
	public String getMessageTime(String strDate) {
		SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		java.util.Date date = null;
		try {
			date = sdfSource.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		SimpleDateFormat sdfDestination = new SimpleDateFormat("hh:mm a");
		return sdfDestination.format(date);
	}
	
	public Bitmap ShrinkBitmaps(String file, int width, int height) {
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		// The first decode reads only the image bounds, with no pixels allocated.
		bmpFactoryOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file, bmpFactoryOptions);
		// Each ratio is rounded up and the larger is used, so the result fits both limits:
		// 3000x2000 into 1000x1000 gives ratios 3 and 2, so 3; the decoder rounds it down to a
		// power of two, here 2.
		int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight / (float) height);
		int widthRatio = (int) Math.ceil(bmpFactoryOptions.outWidth / (float) width);
		if (heightRatio > 1 || widthRatio > 1) {
			if (heightRatio > widthRatio) {
				bmpFactoryOptions.inSampleSize = heightRatio;
			} else {
				bmpFactoryOptions.inSampleSize = widthRatio;
			}
		}
		bmpFactoryOptions.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(file, bmpFactoryOptions);
	}

	/**
	 * Takes a file path; bounds are read first, then the image is decoded once at the chosen
	 * sample size.
	 */
	public Bitmap decodeSampledBitmapFromUri(String path, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true; 
		BitmapFactory.decodeFile(path, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight); 
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, options);
	}

	/**
	 * Uses the smaller dimension's ratio, rounded: 4000x3000 with 1000x1000 requested is wider
	 * than high, so round(3000/1000) gives 3. A result of 0, such as round(400/1000), is treated
	 * by the decoder as 1.
	 */
	public int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth; 
		int inSampleSize = 1; 
		if (height > reqHeight || width > reqWidth) { 
			if (width > height) {
				inSampleSize = Math.round((float)height / (float)reqHeight);
			} else {
				inSampleSize = Math.round((float)width / (float)reqWidth);
			}
		}
		return inSampleSize;
	}
}
