/*
 * Checks the rules that the account and event flows lean on. These cover form validation, server
 * refusals and a missing network, subscription gates and blocking, and search paging. They also
 * cover chat history trimming, the local database helpers, folder deletion and list row reuse,
 * date, time and image size math, and the HTTP client's retry and answer handling. Screen tests
 * use AppTest's helpers against the server replacement. The HTTP client tests each start their own
 * small server on a free local port to shape the replies.
 */
package com.quarenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.cyreto.generalclasses.CommonMethods;
import com.cyreto.generalclasses.FriendListGetSet;
import com.cyreto.generalclasses.SearchListAdapderForFriends;
import com.cyreto.jasonclasses.UserData;
import com.cyreto.webservices.DatabaseQuareNia;
import com.cyreto.webservices.HttpClient;
import com.cyreto.webservices.WebServiceMethods;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** The rules and error paths the jobs rest on. */
public class RulesTest extends AppTest {

	/**
	 * Fills in and submits the login form, returning the screen for later checks.
	 */
	Activity signIn(String user, String password) {
		Activity login = open(LoginActivity.class, intent(LoginActivity.class));
		type(login, R.id.et_Username, user);
		type(login, R.id.et_Password, password);
		click(login, R.id.btn_sign_in);
		return login;
	}

	@Test
	public void formsRefuseMissingOrMalformedInput() throws Exception {
		// Checks come in order: empty user name, then the e-mail pattern, then an empty password,
		// each with its own message.
		signIn("", "secret1");
		assertEquals(app.getString(R.string.userValidate), dialogText());
		// An address with no dot after the at sign fails the pattern.
		signIn("name.surname@example", "secret1");
		assertEquals(app.getString(R.string.emailPatternValidate), dialogText());
		// Underscore, hyphen, digits and several dots pass the pattern, so only the empty password
		// is flagged.
		signIn("first_last-1.x@mail.example.org", "");
		assertEquals(app.getString(R.string.passwordValidate), dialogText());

		Activity registration = open(RegistrationActivity.class, intent(RegistrationActivity.class));
		type(registration, R.id.et_Firstname, "Ann");
		type(registration, R.id.et_lastname, "Lee");
		type(registration, R.id.et_Email, "ann@example.org");
		// Five characters are too few, and the length message comes before any check on the fields
		// left empty.
		type(registration, R.id.et_Password, "12345");
		click(registration, R.id.btn_Register);
		assertEquals(app.getString(R.string.passwordLimitValidate), dialogText());

		Activity reset = open(ResetPasswordActivity.class, intent(ResetPasswordActivity.class));
		type(reset, R.id.et_currentPassword, "secret1");
		type(reset, R.id.et_newPassword, "better2");
		// New and confirm differ by one character.
		type(reset, R.id.et_confirmPassword, "better3");
		click(reset, R.id.btn_submit);
		assertEquals(app.getString(R.string.newPasswordMatchValidate), dialogText());
	}

	@Test
	public void serverRefusalAndMissingNetworkAreShown() throws Exception {
		UserData user = register("Ben");
		// A wrong password gets the server's refusal text.
		signIn(user.emailID, "wrong1");
		assertEquals("Invalid e-mail or password.", dialogText());
		// With no active network, the app stops before calling the server and says so.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		signIn(user.emailID, "secret1");
		assertEquals(app.getString(R.string.checkNetMessage), dialogText());
	}

	@Test
	public void searchNeedsLiveSubscriptionOfTheType() throws Exception {
		UserData user = logIn(register("Cleo"));
		Activity search = open(SearchActivity.class, intent(SearchActivity.class));
		// With no subscription record, the screen opens with an offer to subscribe. Tapping search
		// shows it again without opening the pop-up.
		assertEquals("You have no subscription yet. Do you want to subscribe?", dialogText());
		click(search, R.id.et_search);
		assertEquals("You have no subscription yet. Do you want to subscribe?", dialogText());
		assertEquals(View.GONE, search.findViewById(R.id.popUpLayout).getVisibility());

		// A record whose start lies in the past counts as expired, so the message changes.
		new WebServiceMethods(app).userSubscribed(user.user_id, "1", "BUSINESS", "4.99", "order-old", "1", "2020-01-01 09:00 AM", "");
		open(SearchActivity.class, intent(SearchActivity.class));
		assertEquals("Your subscription has expired. Do you want to subscribe again?", dialogText());

		subscribe("BUSINESS");
		search = open(SearchActivity.class, intent(SearchActivity.class));
		// The screen refreshes the local AccountType from the server, and the test waits for that
		// before choosing a type.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Cursor row = DatabaseQuareNia.getAllRows("User", null);
				return "BUSINESS".equals(row.getString(row.getColumnIndex("AccountType")));
			}
		});
		click(search, R.id.et_search);
		click(search, R.id.btn_friends);
		// A BUSINESS account asking for Friends gets the type message, with Friends filled into
		// both places of the string.
		assertEquals(app.getString(R.string.suscriptionTypeStatusMessage, "Friends", "Friends"), dialogText());
	}

	@Test
	public void userProfileFollowsEligibility() throws Exception {
		UserData me = logIn(register("Dora"));
		UserData other = register("Egon");
		FriendListGetSet friend = new FriendListGetSet();
		friend.UserID = other.user_id;
		// Only UserID is set; the screen loads the rest from the server.
		open(OnlineUsersProfileActivity.class, intent(OnlineUsersProfileActivity.class).putExtra("friendList", friend));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
				// The loading ProgressDialog is also an AlertDialog, so it is skipped to make the
				// wait end on the subscribe question.
				return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
			}
		});
		assertEquals("Chat needs a subscription. Do you want to subscribe?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		subscribe("FRIENDS");
		// Records a block between the two users on the server, with the other user's id first. The
		// screen then hides both its block and chat buttons.
		new WebServiceMethods(app).userFriendBlockUnblock(other.user_id, me.user_id, "", "userFriendBlock");
		final Activity screen = open(OnlineUsersProfileActivity.class, intent(OnlineUsersProfileActivity.class).putExtra("friendList", friend));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.title_right_block).getVisibility() == View.GONE;
			}
		});
		assertEquals(View.GONE, screen.findViewById(R.id.title_right_chat).getVisibility());
	}

	@Test
	public void searchPagesFiveAtATimeUpToRowCount() throws Exception {
		logIn(register("Fay"));
		subscribe("ADULT");
		// Six more users at the same spot make more than five results for the 2000 m search.
		for (int i = 0; i < 6; i++)
			register("Near");
		final Activity search = open(SearchActivity.class, intent(SearchActivity.class));
		final ListView list = (ListView) search.findViewById(R.id.listview);
		listReady(list, 0);
		click(search, R.id.et_search);
		click(search, R.id.btn_adult);
		click(search, R.id.btn_2000mtr);
		// The first page holds five rows, and the more button shows.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 5;
			}
		});
		assertEquals(View.VISIBLE, search.findViewById(R.id.tv_searchMoreTool).getVisibility());
		// The server's row_count is the total the paging must stop at; it depends on how many
		// users the earlier tests left.
		int total = Integer.parseInt(new WebServiceMethods(app).searchOnlineUsersList(new CommonMethods(app).getUserID(),
				"ADULT", "0.0", "0.0", "2000", "0", "5", "").result.row_count);
		click(search, R.id.tv_searchMoreTool);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The second page adds up to five more: with 12 matches the list grows to 10, with
				// 7 it grows to 7.
				return list.getAdapter().getCount() == Math.min(10, total);
			}
		});
		// More stays visible only while results remain beyond the ten shown.
		assertEquals(total > 10 ? View.VISIBLE : View.GONE, search.findViewById(R.id.tv_searchMoreTool).getVisibility());
		// Every listed user is also kept in the SearchedOnlineUsers table.
		assertEquals(list.getAdapter().getCount(), DatabaseQuareNia.getAllRows("SearchedOnlineUsers", null).getCount());
	}

	@Test
	public void chatHistoryKeepsTenRowsPerSender() throws Exception {
		// Receiver 42 opens the chat; the history rows below are saved directly rather than sent.
		ChatActivity chat = open(ChatActivity.class, intent(ChatActivity.class).putExtra("recieverUserId", "42"));
		CommonMethods common = new CommonMethods(chat);
		common.saveChatHistory("7", "other sender", "", 0, "TEXT", "10:00 AM");
		// Eleven messages from 42, one more than the ten kept.
		for (int i = 1; i <= 11; i++)
			common.saveChatHistory("42", "message " + i, "", 0, "TEXT", "10:00 AM");
		LinearLayout layout = (LinearLayout) chat.findViewById(R.id.chat_layout);
		// A child in the chat layout lets the test check that the call below also clears the
		// messages on screen.
		layout.addView(new View(chat));
		common.removeLayoutFromChat("42");
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Ten rows remain and the oldest, message 1, is gone, so the first row read is message 2.
		// The other sender's single row is untouched.
		Cursor rows = DatabaseQuareNia.getAllRows("ChatHistory", "SenderUserID = '42'");
		assertEquals(10, rows.getCount());
		assertEquals("message 2", rows.getString(rows.getColumnIndex("TextMessage")));
		assertEquals(0, layout.getChildCount());
		assertEquals(1, DatabaseQuareNia.getAllRows("ChatHistory", "SenderUserID = '7'").getCount());
		// Ids keep growing past the trim: one row from 7 and eleven from 42 put the highest id at
		// 12.
		assertEquals(12, common.getMaxID());
	}

	@Test
	public void databaseKeepsOneRowPerIdAndSkipsNulls() {
		ContentValues cv = new ContentValues();
		cv.put("ID", 1);
		cv.put("FirstName", "Gus");
		// The text null is stored as a real null, as the read below shows.
		cv.put("LastName", "null");
		cv.putNull("Gender");
		assertEquals(1, DatabaseQuareNia.insertRow("User", cv));
		cv.put("FirstName", "Gustav");
		// The same ID again replaces the row instead of adding one, and still returns 1.
		assertEquals(1, DatabaseQuareNia.insertRow("User", cv));
		Cursor row = DatabaseQuareNia.getAllRows("User", null);
		assertEquals(1, row.getCount());
		assertEquals("Gustav", row.getString(row.getColumnIndex("FirstName")));
		assertNull(row.getString(row.getColumnIndex("LastName")));
		// Empty values give -1.
		assertEquals(-1, DatabaseQuareNia.insertRow("User", new ContentValues()));

		// updateRow matches rows by the column named in the static ROWID, set here to ID.
		DatabaseQuareNia.ROWID = "ID";
		ContentValues update = new ContentValues();
		update.put("Gender", "Male");
		assertTrue(DatabaseQuareNia.updateRow("User", "1", update));
		assertTrue(!DatabaseQuareNia.updateRow("User", "2", update));
		assertEquals(1, DatabaseQuareNia.getAllRows("User", "Gender = 'Male'").getCount());

		// Closing and opening again leaves the row on disk.
		new DatabaseQuareNia(app).close();
		new DatabaseQuareNia(app).open();
		assertEquals(1, DatabaseQuareNia.getAllRows("User", null).getCount());
	}

	@Test
	public void folderWithSpaceInItsPathIsDeleted() throws Exception {
		// The name holds a space, and the sibling is named by the part before it, so a path split
		// at the space would reach the sibling.
		final File folder = new File(app.getExternalFilesDir(null), "Summer 2026");
		File sibling = new File(app.getExternalFilesDir(null), "Summer");
		folder.mkdirs();
		sibling.mkdirs();
		new FileOutputStream(new File(folder, "beach.png")).close();
		// Deletion runs in the background, hence the wait.
		new CommonMethods(app).deleteDirectoryImage(folder.getPath());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !folder.exists();
			}
		});
		assertTrue(sibling.exists());
	}

	@Test
	public void reusedSearchRowShowsNoEarlierPicture() throws Exception {
		ArrayList<FriendListGetSet> friends = new ArrayList<FriendListGetSet>();
		// The first friend's picture file exists, while the second's is never written.
		for (String name : new String[] { "ugo.png", "gone.png" }) {
			FriendListGetSet friend = new FriendListGetSet();
			friend.FirstName = name;
			friend.Gender = "Male";
			friend.ImagePath = new File(app.getExternalFilesDir(null), name).getPath();
			friends.add(friend);
		}
		picture(app, "ugo.png");
		// A plain activity is enough as the adapter's context.
		Activity search = Robolectric.buildActivity(Activity.class).setup().get();
		SearchListAdapderForFriends adapter = new SearchListAdapderForFriends(search, friends, "SearchActivity");
		View row = adapter.getView(0, null, null);
		assertTrue(((ImageView) row.findViewById(R.id.userImage)).getDrawable() != null);
		// Reusing the first row for the second friend must clear the old picture, since the second
		// file does not exist.
		adapter.getView(1, row, null);
		assertNull(((ImageView) row.findViewById(R.id.userImage)).getDrawable());
	}

	@Test
	public void datesAndTimesConvert() {
		CommonMethods common = new CommonMethods(app);
		// A 24-hour stamp comes out as month, day and 12-hour time, so 14:30 gives 02:30 PM.
		assertEquals("Mar 05, 02:30 PM", common.getStdDate("2026-03-05 14:30:00"));
		assertEquals("02:30 PM", common.getMessageTime("2026-03-05 14:30:00"));
		// A 12-hour time with PM and the same time in 24-hour form give equal milliseconds.
		assertEquals(common.getDateAndTimeInMilliSeconds("2026-03-05 02:30 PM"), common.getDateAndTimeInMilliSeconds("2026-03-05 14:30"));
		// A form it does not parse gives null instead of a number.
		assertNull(common.getDateAndTimeInMilliSeconds("05.03.2026"));
		TimeZone zone = TimeZone.getDefault();
		try {
			TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
			// The zone is five and a half hours ahead of UTC, so 02:30 PM shows as 08:00 PM. The
			// default zone is restored in finally for later tests.
			assertEquals("08:00 PM", common.showDateSpecificTimeZone("02:30 PM"));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void imagesSampleToTheRequestedSize() {
		CommonMethods common = new CommonMethods(app);
		BitmapFactory.Options large = new BitmapFactory.Options();
		large.outWidth = 4000;
		large.outHeight = 3000;
		// 4000 by 3000 into 800 by 600 shrinks both sides by 5, so the result is 5.
		assertEquals(5, common.calculateInSampleSize(large, 800, 600));
		BitmapFactory.Options wide = new BitmapFactory.Options();
		wide.outWidth = 1000;
		wide.outHeight = 500;
		// 1000 by 500 is wider than asked but shorter, and it still gets 1.
		assertEquals(1, common.calculateInSampleSize(wide, 800, 600));
		BitmapFactory.Options small = new BitmapFactory.Options();
		small.outWidth = 300;
		small.outHeight = 200;
		// Smaller than asked on both sides gives 1.
		assertEquals(1, common.calculateInSampleSize(small, 800, 600));
	}

	/** A first post that gets no answer, or an empty one, is tried again and the retry's answer given. */
	@Test
	public void httpClientRetriesAndGivesTheRetrysAnswer() throws Exception {
		// Holds the first post's handler until the end, so that post gets no answer in time.
		final CountDownLatch end = new CountDownLatch(1);
		final AtomicInteger posts = new AtomicInteger();
		HttpServer flaky = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A thread pool lets later posts be served while the first handler waits.
		flaky.setExecutor(Executors.newCachedThreadPool());
		flaky.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				int post = posts.incrementAndGet();
				try {
					if (post == 1)
						end.await();
				} catch (InterruptedException e) {
				}
				// Post 1 waits, post 2 answers with JSON, post 3 answers empty, and post 4 answers
				// with JSON again.
				byte[] body = post == 3 ? new byte[0] : "{\"result\":{\"code\":\"200\"}}".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		flaky.start();
		try {
			final String url = "http://127.0.0.1:" + flaky.getAddress().getPort() + "/";
			final UrlEncodedFormEntity form = new UrlEncodedFormEntity(new ArrayList<NameValuePair>());
			// SendHttpPost runs on its own thread so the 30 second bound below can end a hang.
			Future<String> answer = Executors.newSingleThreadExecutor().submit(new Callable<String>() {
				public String call() {
					return HttpClient.SendHttpPost(url, form);
				}
			});
			// Posts 1 and 2 belong to SendHttpPost, which returns the second answer followed by a
			// newline.
			assertEquals("{\"result\":{\"code\":\"200\"}}\n", answer.get(30, TimeUnit.SECONDS));
			// SendHttpPost1 gets the empty post 3, tries again and returns post 4's answer.
			assertEquals("{\"result\":{\"code\":\"200\"}}\n", HttpClient.SendHttpPost1(url, form));
		} finally {
			// Releases the held handler so the server can stop.
			end.countDown();
			flaky.stop(0);
		}
	}

	@Test
	public void httpClientDropsOneCharacterBeforeTheJson() throws Exception {
		HttpServer stray = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		stray.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws java.io.IOException {
				// One extra character comes before the JSON, and the client's answer must start at
				// the brace.
				byte[] body = "\uFEFF{\"result\":{\"code\":\"200\"}}".getBytes("UTF-8");
				exchange.sendResponseHeaders(200, body.length);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		stray.start();
		try {
			String url = "http://127.0.0.1:" + stray.getAddress().getPort() + "/";
			String body = HttpClient.SendHttpPost(url, new UrlEncodedFormEntity(new ArrayList<NameValuePair>()));
			assertEquals("{\"result\":{\"code\":\"200\"}}\n", body);
		} finally {
			stray.stop(0);
		}
	}
}
