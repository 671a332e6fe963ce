package com.quarenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.Spinner;

import com.cyreto.generalclasses.ReceivingMessageService;
import com.cyreto.jasonclasses.UserData;
import com.cyreto.webservices.DatabaseQuareNia;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.Test;

public class AccountJobsTest extends AppTest {

	@Test
	public void launcherOpensLogin() throws Exception {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage("com.quarenia");
		Activity splash = open(SplashScreenActivity.class, launch);
		assertEquals(LoginActivity.class.getName(), next(splash).getComponent().getClassName());
		assertTrue(DatabaseQuareNia.getAllRows("ChatHistory", null) != null);
	}

	@Test
	public void loginKeepsUserAndOpensProfile() throws Exception {
		UserData user = register("Lena");
		Activity login = open(LoginActivity.class, intent(LoginActivity.class));
		assertEquals("Version: 1.0", text(login, R.id.version));
		type(login, R.id.et_Username, user.emailID);
		type(login, R.id.et_Password, "secret1");
		click(login, R.id.btn_sign_in);
		assertEquals(ProfileActivity.class.getName(), next(login).getComponent().getClassName());
		Cursor row = DatabaseQuareNia.getAllRows("User", null);
		assertEquals(user.user_id, row.getString(row.getColumnIndex("UserID")));
		assertEquals(user.emailID, row.getString(row.getColumnIndex("Email")));
	}

	@Test
	public void forgotPasswordMailsNewPassword() throws Exception {
		UserData user = register("Mira");
		final ForgotPasswordActivity screen = open(ForgotPasswordActivity.class, intent(ForgotPasswordActivity.class));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((Spinner) screen.findViewById(R.id.spinner_ques)).getCount() > 1;
			}
		});
		((Spinner) screen.findViewById(R.id.spinner_ques)).setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		type(screen, R.id.et_email, user.emailID);
		type(screen, R.id.et_securityAns, "rex");
		click(screen, R.id.btn_submit);
		assertEquals("A new password has been sent to your e-mail.", dialogText());
		assertTrue(new String(Files.readAllBytes(new File(serverData, "mail/" + user.emailID + ".txt").toPath()))
				.startsWith("Your new password is "));
	}

	@Test
	public void registrationSendsPhotoAndStartsPolling() throws Exception {
		final RegistrationActivity screen = open(RegistrationActivity.class, intent(RegistrationActivity.class));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((Spinner) screen.findViewById(R.id.spinner_question)).getCount() > 1;
			}
		});
		((Spinner) screen.findViewById(R.id.spinner_question)).setSelection(2);
		type(screen, R.id.et_Firstname, "Nora");
		type(screen, R.id.et_lastname, "Vale");
		type(screen, R.id.et_Email, "nora@example.org");
		screen.findViewById(R.id.et_Email).getOnFocusChangeListener().onFocusChange(screen.findViewById(R.id.et_Email), false);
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
		click(screen, R.id.btn_uploadImage);
		pickImage(screen, "me.png");
		click(screen, R.id.btn_Register);
		assertEquals(ProfileActivity.class.getName(), next(screen).getComponent().getClassName());
		Cursor row = DatabaseQuareNia.getAllRows("User", null);
		assertEquals("Nora", row.getString(row.getColumnIndex("FirstName")));
		String photo = row.getString(row.getColumnIndex("ImagePath"));
		assertTrue(new File(serverData, photo).length() > 0);
		assertEquals(ReceivingMessageService.class.getName(), scheduledServices().get(0));
	}
}
