/*
 * Drives the account screens end to end against the server replacement that AppTest starts:
 * launch, login, password recovery and change, registration, the profile with its online users,
 * profile editing and the photo album. Each test makes its users through the app's own web calls
 * and opens screens with Robolectric. It then types and clicks as a user would. Finally it checks
 * the next started screen, the dialog text, the local database rows, the scheduled alarms and the
 * files the server stored.
 */
package com.quarenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;

import com.cyreto.generalclasses.ReceivingMessageService;
import com.cyreto.generalclasses.FriendListGetSet;
import com.cyreto.generalclasses.OnlineUserService;
import com.cyreto.jasonclasses.UserData;
import com.cyreto.webservices.WebServiceMethods;
import com.cyreto.webservices.DatabaseQuareNia;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

public class AccountJobsTest extends AppTest {

	@Test
	public void launcherOpensLogin() throws Exception {
		forgetDatabase();
		// The launcher intent from the package manager, so the test starts where a tap on the app
		// icon starts.
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.quarenia");
		Activity splash = open(SplashScreenActivity.class, launch);
		Intent login = next(splash);
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// A fresh launch leaves the chat history table empty.
		assertEquals(0, DatabaseQuareNia.getAllRows("ChatHistory", null).getCount());
		assertEquals("Version: 1.0", text(open(LoginActivity.class, login), R.id.version));
	}

	@Test
	public void loginKeepsUserAndOpensProfile() throws Exception {
		UserData user = register("Lena");
		// Login checks the network first, so the test reports a connected Wi-Fi network as active
		// and no mobile network.
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
		network.setActiveNetworkInfo(wifi);
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		Activity login = open(LoginActivity.class, intent(LoginActivity.class));
		// The e-mail from register is the login name, and secret1 is the password register always
		// sends.
		type(login, R.id.et_Username, user.emailID);
		type(login, R.id.et_Password, "secret1");
		click(login, R.id.btn_sign_in);
		assertEquals(ProfileActivity.class.getName(), next(login).getComponent().getClassName());
		// The test reads the cursor without moving it, so getAllRows is expected to return a
		// cursor already on its first row.
		Cursor row = DatabaseQuareNia.getAllRows("User", null);
		assertEquals(user.user_id, row.getString(row.getColumnIndex("UserID")));
		assertEquals(user.emailID, row.getString(row.getColumnIndex("Email")));
	}

	@Test
	public void forgotPasswordMailsNewPassword() throws Exception {
		UserData user = register("Mira");
		final ForgotPasswordActivity screen = open(ForgotPasswordActivity.class, intent(ForgotPasswordActivity.class));
		questions(screen, R.id.spinner_ques).setSelection(1);
		// Runs the main looper so the spinner's selection has reached its listener before the form
		// is filled.
		shadowOf(Looper.getMainLooper()).idle();
		type(screen, R.id.et_email, user.emailID);
		type(screen, R.id.et_securityAns, "rex");
		click(screen, R.id.btn_submit);
		// The server replacement keeps each sent mail as a text file per address under
		// serverData/mail, and the new password text opens it.
		assertEquals("A new password has been sent to your e-mail.", dialogText());
		assertTrue(new String(Files.readAllBytes(new File(serverData, "mail/" + user.emailID + ".txt").toPath()))
				.startsWith("Your new password is "));
	}

	@Test
	public void registrationSendsPhotoAndStartsPolling() throws Exception {
		final RegistrationActivity screen = open(RegistrationActivity.class, intent(RegistrationActivity.class));
		questions(screen, R.id.spinner_question).setSelection(2);
		type(screen, R.id.et_Firstname, "Nora");
		type(screen, R.id.et_lastname, "Vale");
		type(screen, R.id.et_Email, "nora@example.org");
		// Leaving the e-mail field starts the availability check, so the test fires the focus
		// listener itself with hasFocus false.
		screen.findViewById(R.id.et_Email).getOnFocusChangeListener().onFocusChange(screen.findViewById(R.id.et_Email), false);
		// isEmailAvailable is private, so reflection reads it to let the test wait for the
		// background check before registering.
		final Field available = RegistrationActivity.class.getDeclaredField("isEmailAvailable");
		available.setAccessible(true);
		waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return available.getBoolean(screen);
			}
		});
		type(screen, R.id.et_Password, "secret1");
		type(screen, R.id.et_ConfirmPassword, "secret1");
		type(screen, R.id.et_profileDescription, "Hiking and tea");
		type(screen, R.id.et_SecurityAns, "Paris");
		// Each photo pick is a click that starts the gallery intent, followed by the answer
		// pickFile gives to that started intent.
		click(screen, R.id.btn_uploadImage);
		pickImage(screen, "me.png");
		// A second pick that does not decode, after which the Register click below must refuse for
		// lack of a photo.
		pickUnreadable(screen);
		click(screen, R.id.btn_Register);
		assertEquals(app.getString(R.string.profileImageValidate), dialogText());
		// A new valid pick is needed before registration goes through.
		click(screen, R.id.btn_uploadImage);
		pickImage(screen, "me.png");
		click(screen, R.id.btn_Register);
		assertEquals(ProfileActivity.class.getName(), next(screen).getComponent().getClassName());
		Cursor row = DatabaseQuareNia.getAllRows("User", null);
		assertEquals("Nora", row.getString(row.getColumnIndex("FirstName")));
		// ImagePath is relative to the server's data folder, where the uploaded photo must have
		// arrived with some bytes.
		String photo = row.getString(row.getColumnIndex("ImagePath"));
		assertTrue(new File(serverData, photo).length() > 0);
		// Registration sets a repeating alarm, and the first alarm scheduled must start the
		// message receiving service.
		assertEquals(ReceivingMessageService.class.getName(), scheduledServices().get(0));
	}

	@Test
	public void profileShowsOnlineUsersAndLogsOut() throws Exception {
		// The first user is signed in on the device and the second exists only on the server, so
		// the second is the one expected among the online users.
		logIn(register("Olga"));
		UserData friend = register("Pavel");
		final ProfileActivity profile = open(ProfileActivity.class, intent(ProfileActivity.class));
		// The header joins first and last name, and register always uses Tester as the last name.
		assertEquals("Olga Tester", text(profile, R.id.tv_userName));
		assertEquals(OnlineUserService.class.getName(), scheduledServices().get(0));
		// Rather than waiting for the alarm, the test runs the online user service once itself,
		// which is what fills the grid.
		Robolectric.buildService(OnlineUserService.class).create().startCommand(0, 1);
		final GridView grid = (GridView) profile.findViewById(R.id.grid_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return grid.getAdapter() != null && grid.getAdapter().getCount() > 0;
			}
		});
		// The last grid item is expected to be the user registered second.
		FriendListGetSet online = (FriendListGetSet) grid.getAdapter().getItem(grid.getAdapter().getCount() - 1);
		assertEquals(friend.user_id, online.UserID);
		// Clicking a cell's picture opens that user's profile, with the FriendListGetSet passed as
		// the friendList extra.
		grid.getAdapter().getView(grid.getAdapter().getCount() - 1, null, grid).findViewById(R.id.friendsImage).performClick();
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(OnlineUsersProfileActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("Pavel", ((FriendListGetSet) opened.getSerializableExtra("friendList")).FirstName);

		// The left title button logs out: it returns to login, and afterwards no repeating alarm
		// remains.
		click(profile, R.id.title_left);
		assertEquals(LoginActivity.class.getName(), next(profile).getComponent().getClassName());
		assertTrue(scheduledServices().isEmpty());
	}

	/** A second pick whose file is no picture: the first one is let go and shows no more. */
	static void pickUnreadable(Activity screen) throws Exception {
		// Text saved under a .png name, so only decoding can tell that it is no picture.
		File file = new File(screen.getExternalFilesDir(null), "notes.png");
		Files.write(file.toPath(), "no picture".getBytes("UTF-8"));
		// Makes Robolectric's BitmapFactory return null for undecodable data rather than a default
		// bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		click(screen, R.id.btn_uploadImage);
		pickFile(screen, file);
		ImageView preview = (ImageView) screen.findViewById(R.id.uploadImage);
		// The preview may be empty or may still hold a bitmap. A bitmap it holds must not be
		// recycled, since drawing a recycled bitmap fails.
		assertTrue(preview.getDrawable() == null || !((BitmapDrawable) preview.getDrawable()).getBitmap().isRecycled());
	}

	@Test
	public void editProfileUpdatesServerAndDevice() throws Exception {
		logIn(register("Quinn"));
		// Two subscriptions in this order; the last check expects them joined by a comma in the
		// same order.
		subscribe("BUSINESS");
		subscribe("FRIENDS");
		final EditProfileActivity screen = open(EditProfileActivity.class, intent(EditProfileActivity.class));
		// Only waits for the spinner to fill, so the form has loaded before its fields are read.
		questions(screen, R.id.spinner_question);
		assertEquals("Quinn", text(screen, R.id.et_Firstname));
		type(screen, R.id.et_Firstname, "Quincy");
		click(screen, R.id.btn_uploadImage);
		pickImage(screen, "new.png");
		// Unlike in registration, a failed second pick here still lets the save go through with a
		// .png path.
		pickUnreadable(screen);
		click(screen, R.id.btn_Register);
		assertEquals(ProfileActivity.class.getName(), next(screen).getComponent().getClassName());
		Cursor row = DatabaseQuareNia.getAllRows("User", null);
		assertEquals("Quincy", row.getString(row.getColumnIndex("FirstName")));
		assertTrue(row.getString(row.getColumnIndex("ImagePath")).endsWith(".png"));
		assertEquals("BUSINESS,FRIENDS", row.getString(row.getColumnIndex("AccountType")));
	}

	@Test
	public void changePasswordLetsNewOneLogIn() throws Exception {
		UserData user = logIn(register("Rita"));
		Activity screen = open(ResetPasswordActivity.class, intent(ResetPasswordActivity.class));
		type(screen, R.id.et_currentPassword, "secret1");
		type(screen, R.id.et_newPassword, "better2");
		type(screen, R.id.et_confirmPassword, "better2");
		click(screen, R.id.btn_submit);
		// A changed password leads back to the edit profile screen.
		assertEquals(EditProfileActivity.class.getName(), next(screen).getComponent().getClassName());
		// A fresh login through the web call with the new password must give code 200.
		assertEquals("200", new WebServiceMethods(app).authenticateUser(user.emailID, "better2", "0", "0", "", "", "", "").result.code);
	}

	@Test
	public void albumShowsOwnPhotosAndDeletesOne() throws Exception {
		UserData user = logIn(register("Sven"));
		Activity album = open(AlbumActivity.class, intent(AlbumActivity.class));
		final GridView grid = (GridView) album.findViewById(R.id.grid_view);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The registration photo is the album's one picture.
				return grid.getAdapter() != null && grid.getAdapter().getCount() == 1;
			}
		});
		grid.getAdapter().getView(0, null, grid).findViewById(R.id.friendsImage).performClick();
		Intent show = shadowOf(album).getNextStartedActivity();
		// The intent the album started opens the image screen, whose right title button deletes
		// the picture.
		final Activity image = open(ShowImageActivity.class, show);
		click(image, R.id.title_right);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return image.isFinishing();
			}
		});
		// After the delete, the server lists no images for the user.
		assertEquals("", new WebServiceMethods(app).onlineUserProfile(user.user_id, "").result.onlineuserdata.images);

		// Opened with only an imagePath extra, the delete gets the response error. The screen
		// stays open and AlbumActivity's isDeletePressed flag stays false.
		Activity fromChat = open(ShowImageActivity.class, intent(ShowImageActivity.class)
				.putExtra("imagePath", picture(app, "chat.png").getPath()));
		click(fromChat, R.id.title_right);
		assertEquals(app.getString(R.string.responseError), dialogText());
		assertTrue(!fromChat.isFinishing() && !AlbumActivity.isDeletePressed);
	}

	@Test
	public void albumDropsACutDownload() throws Exception {
		UserData user = logIn(register("Tove"));
		// Port 0 lets the system choose a free port.
		HttpServer cut = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		cut.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// Length 0 makes the response chunked with no declared length. Ten bytes go out,
				// and then the exception cuts the connection mid-body.
				exchange.sendResponseHeaders(200, 0);
				exchange.getResponseBody().write(new byte[10]);
				exchange.getResponseBody().flush();
				throw new IOException("connection lost");
			}
		});
		cut.start();
		// The server address is swapped for the cutting server while the album loads. It is put
		// back in finally because later tests need the server replacement.
		String server = System.getProperty("quarenia.server");
		System.setProperty("quarenia.server", "http://127.0.0.1:" + cut.getAddress().getPort() + "/");
		try {
			Activity album = open(AlbumActivity.class, intent(AlbumActivity.class));
			final GridView grid = (GridView) album.findViewById(R.id.grid_view);
			waitFor(new Callable<Boolean>() {
				public Boolean call() {
					return grid.getAdapter() != null;
				}
			});
		} finally {
			System.setProperty("quarenia.server", server);
			cut.stop(0);
		}
		// image_path is split on slashes, and its second and third parts name the folder and file.
		// For a/b/c.png that is .QuareNia/.Images/b/c.png, which must not be left behind half
		// written.
		String[] image = user.image_path.split("/");
		assertTrue(!new File(Environment.getExternalStorageDirectory(), ".QuareNia/.Images/" + image[1] + "/" + image[2]).exists());
	}

	/** The screen's security question spinner once the server's questions are in it. */
	static Spinner questions(Activity screen, int id) throws Exception {
		final Spinner spinner = (Spinner) screen.findViewById(id);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return spinner.getCount() > 1;
			}
		});
		return spinner;
	}
}
