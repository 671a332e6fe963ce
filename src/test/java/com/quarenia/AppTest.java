/*
 * Base class for the app tests. It starts one server replacement per test class, on the port taken
 * from the quarenia.server property. Before each test it gives the app a fresh local database and
 * turns GPS on. Its helpers open screens, type and click, and wait on the main looper for
 * background work. They also read dialogs and started screens, answer gallery picks with files and
 * list the services that alarms start. Users are made on the server through WebServiceMethods, and
 * logIn then writes the matching local User row so screens start as signed in.
 */
package com.quarenia;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cyreto.jasonclasses.UserData;
import com.cyreto.webservices.DatabaseQuareNia;
import com.cyreto.webservices.WebServiceMethods;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.Purchase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import server.QuareNiaServer;

/**
 * Runs the app under Robolectric against the server replacement, which listens where the
 * quarenia.server setting of the build points.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	/**
	 * Started before and stopped after all tests of a class, so users registered in one test
	 * remain on the server for the next.
	 */
	static QuareNiaServer server;
	/**
	 * Temporary folder where the server replacement keeps its files, such as uploaded photos and
	 * mails.
	 */
	static File serverData;
	/**
	 * Counts registrations so every e-mail and purchase order id differs. Being static, it keeps
	 * counting across the tests that share the server.
	 */
	static int users = 0;
	Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		serverData = Files.createTempDirectory("quarenia-server").toFile();
		// Takes the port from the property: a value ending in :8080/ leaves 8080 for parseInt.
		server = QuareNiaServer.start(Integer.parseInt(System.getProperty("quarenia.server").replaceAll(".*:(\\d+)/", "$1")), serverData);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void freshDevice() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// The static handle is dropped before opening, so each test opens the database anew and
		// creates its tables.
		forgetDatabase();
		new DatabaseQuareNia(app).open().createTables();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// ChatActivity keeps the receiver id in a static field, which would otherwise carry one
		// test's chat into the next.
		ChatActivity.recieverUserId = "";
	}

	/** Drops the connection the previous test's app left open, as a new start of the app has none. */
	static void forgetDatabase() throws Exception {
		// db is static, so it is set with no instance.
		Field db = DatabaseQuareNia.class.getDeclaredField("db");
		db.setAccessible(true);
		db.set(null, null);
	}

	/** Runs the main looper until the condition holds, while the app's tasks work in the background. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// At most 500 rounds with a 20 ms sleep each, about ten seconds plus looper work, before
		// giving up.
		for (int i = 0; i < 500; i++) {
			// Idling runs posted callbacks, such as background task results, which the condition
			// may be waiting on.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call())
				return;
			Thread.sleep(20);
		}
		// On timeout, the latest dialog's message, if it has that view, goes into the error to
		// show where the app stopped.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView message = dialog == null ? null : (TextView) dialog.findViewById(R.id.message);
		throw new AssertionError("timed out" + (message == null ? "" : ", showing: " + message.getText()));
	}

	/** Waits for the list to be loaded with that many rows. */
	static void listReady(final ListView list, final int count) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null && list.getAdapter().getCount() == count;
			}
		});
	}

	static <T extends Activity> T open(Class<T> screen, Intent intent) {
		// setup takes the activity through create, start and resume, so its views and first tasks
		// are live.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	Intent intent(Class<?> screen) {
		return new Intent(app, screen);
	}

	/** The next screen the activity starts, waiting for its tasks. */
	static Intent next(final Activity activity) throws Exception {
		// An array cell lets the callable hand the intent out. Each poll takes one started intent
		// off the queue.
		final Intent[] started = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				started[0] = shadowOf(activity).getNextStartedActivity();
				return started[0] != null;
			}
		});
		return started[0];
	}

	/** The newest message dialog once it shows: one with the app's message view, not a progress one. */
	static AlertDialog messageDialog() throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// Progress dialogs lack the message view, so a showing dialog with R.id.message is
				// a message dialog.
				return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.message) != null;
			}
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** The text of the newest message dialog, which is then closed. */
	static String dialogText() throws Exception {
		AlertDialog dialog = messageDialog();
		// Dismissing first leaves no dialog open, and the views can still be read afterwards.
		dialog.dismiss();
		return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}

	/** Answers the newest message dialog with its positive button and gives its text. */
	static String confirm() throws Exception {
		AlertDialog dialog = messageDialog();
		// The positive button runs the dialog's action, such as confirming a purchase or joining
		// an event.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return ((TextView) dialog.findViewById(R.id.message)).getText().toString();
	}

	/** A new user on the server, registered through the app's own call. */
	UserData register(String firstName) {
		// Incremented first, so the first user gets 1; the e-mail is the lower-cased first name
		// plus that number.
		users++;
		String email = firstName.toLowerCase() + users + "@example.org";
		// Every user gets password secret1, last name Tester, question 1 with answer Rex, location
		// 0.0,0.0 and IP 127.0.0.1. The e-mail is then set on the result from what was sent.
		UserData user = new WebServiceMethods(app).registerUser(email, "secret1", firstName, "Tester", "Male",
				"About " + firstName, photo(), "", "1", "Rex", "0.0", "0.0", "127.0.0.1", "123450000011111").result.userdata;
		user.emailID = email;
		return user;
	}

	/** A month of the category bought on the subscription screen, paid by the test's own purchase. */
	void subscribe(String category) throws Exception {
		Activity screen = open(SubscriptionTypeActivity.class, intent(SubscriptionTypeActivity.class));
		// FRIENDS maps to friend and other types to lower case, so BUSINESS gives product
		// com.business.month and button btn_subscribe_business.
		String name = category.equals("FRIENDS") ? "friend" : category.toLowerCase();
		// IabHelper is handed the purchase to report, with its order id taken from the user
		// counter.
		IabHelper.setPurchase(new Purchase("com." + name + ".month", "order-" + users));
		try {
			click(screen, app.getResources().getIdentifier("btn_subscribe_" + name, "id", app.getPackageName()));
			// Confirms the purchase dialog, then waits for the screen to move on.
			confirm();
			next(screen);
		} finally {
			// Cleared in finally so that no later purchase flow gets this purchase.
			IabHelper.setPurchase(null);
		}
	}

	/** A small PNG picture as Base64 text, the way the app sends photos. */
	static String photo() {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An 8 by 8 blank bitmap compressed as PNG keeps the upload small.
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// NO_WRAP is the same flag Base64Coder uses.
		return Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
	}

	/** This device logged in as the user: the User row the login screen keeps. */
	UserData logIn(UserData user) {
		ContentValues cv = new ContentValues();
		// ID 1 makes this the single User row; inserting again with the same ID replaces it.
		cv.put("ID", 1);
		cv.put("UserID", user.user_id);
		cv.put("FirstName", user.first_name);
		cv.put("LastName", user.last_name);
		cv.put("Email", user.emailID);
		cv.put("ImagePath", user.image_path);
		cv.put("ProfileDescription", user.description);
		cv.put("SecurityQuestion", user.security_question_id);
		cv.put("SecurityAnswer", user.security_question_answer);
		cv.put("Gender", user.gender);
		// Only the local row is written; no login request reaches the server.
		DatabaseQuareNia.insertRow("User", cv);
		return user;
	}

	/** Answers the activity's gallery pick with a small picture file. */
	static void pickImage(Activity activity, String name) throws Exception {
		pickFile(activity, picture(activity, name));
	}

	/** A small picture file. */
	static File picture(Context context, String name) throws Exception {
		// Written to the app's external files folder, whose path the picked URI's cursor gives
		// back.
		File file = new File(context.getExternalFilesDir(null), name);
		FileOutputStream out = new FileOutputStream(file);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Answers the activity's gallery pick with the file. */
	static void pickFile(Activity activity, File file) throws Exception {
		final String path = file.getPath();
		// Any content URI works, since the cursor set for it below answers every column with the
		// file path.
		Uri uri = Uri.parse("content://com.quarenia.test/" + file.getName());
		shadowOf(activity.getContentResolver()).setCursor(uri, new BaseCursor() {
			public boolean moveToFirst() {
				return true;
			}

			// Every column name maps to column 0 and getString gives the path, so the app's lookup
			// of the picked file's path resolves to this file.
			public int getColumnIndex(String column) {
				return 0;
			}

			public String getString(int column) {
				return path;
			}

			public void close() {
			}
		});
		// The activity must already have started its pick intent, as the upload click does. That
		// intent is answered with RESULT_OK and the URI as data.
		Intent pick = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
	}

	/** The services that repeating alarms start, in the order they were set. */
	List<String> scheduledServices() {
		List<String> services = new ArrayList<String>();
		// Reads each alarm's PendingIntent back to the intent it wraps and keeps that intent's
		// component class name.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms())
			services.add(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
		return services;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
	}
}
