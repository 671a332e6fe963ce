/*
 * Signs a user in with an email and password and opens the profile screen on success. onCreate
 * sets up the views, shows the installed version name and wires forgot password, sign up and sign
 * in. Sign in runs isValidate and requires the GPS provider. A background task then gathers
 * location, IP address, network type, Wi-Fi BSSID and device ID and calls authenticateUser. A
 * reply with code 200 writes the returned user to the local User table and stores the email
 * preference; the UI thread then schedules the message alarm and moves to ProfileActivity. The
 * back key closes every tracked activity and ends the process.
 */
package com.quarenia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cyreto.generalclasses.CommonMethods;
import com.cyreto.jasonclasses.UserData;
import com.cyreto.webservices.DatabaseQuareNia;
import com.cyreto.webservices.JsonResponse;
import com.cyreto.webservices.WebServiceMethods;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LoginActivity extends Activity {

	private View.OnClickListener tv_forgotPassword_click_listener = null;
	private View.OnClickListener btn_sign_in_click_listener = null;
	private View.OnClickListener btn_sign_up_click_listener = null;

	private TextView title = null;
	private TextView title_left = null;
	private TextView title_right = null;
	private TextView tv_forgotPassword = null;
	private TextView tv_Version = null;
	private EditText et_Password = null;
	private EditText et_Username = null;
	private Button btn_sign_in = null;
	private TextView tv_login = null;
	private WebServiceMethods webMethods = null;
	private Pattern emailPattern;
	private Matcher emailMatcher;
	/**
	 * The username field must fully match this pattern, the same one the forgot-password screen
	 * uses.
	 */
	private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	private Button btn_sign_up = null;

	/** Called when the activity is first created. */
	@Override

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);

		title = (TextView) findViewById(R.id.title);
		title_left = (TextView) findViewById(R.id.title_left);
		title_right = (TextView) findViewById(R.id.title_right);
		tv_forgotPassword = (TextView) findViewById(R.id.tv_forgotPassword);
		tv_login = (TextView) findViewById(R.id.tv_login);
		tv_Version = (TextView) findViewById(R.id.version);

		et_Password = (EditText) findViewById(R.id.et_Password);
		et_Username = (EditText) findViewById(R.id.et_Username);
		btn_sign_in = (Button) findViewById(R.id.btn_sign_in);
		btn_sign_up = (Button) findViewById(R.id.btn_sign_up);

		webMethods = new WebServiceMethods(LoginActivity.this);

		// regular expression
		emailPattern = Pattern.compile(EMAIL_PATTERN);

		// One typeface instance serves both the login label and the title.
		Typeface forte = Typeface.createFromAsset(LoginActivity.this.getAssets(),
				"forte.ttf");
		tv_login.setTypeface(forte);

		if (title_left != null) {
			title_left.setBackgroundDrawable(null);
		}

		if (title_right != null) {
			title_right.setBackgroundDrawable(null);
		}

		if (title != null) {
			title.setText("Login");
			title.setTypeface(forte);
		}

		// The version name comes from this package's PackageInfo; if the lookup throws, the label
		// keeps whatever text the layout gives it.
		try {
			PackageInfo info = getPackageManager().getPackageInfo(
					this.getPackageName(), 0);

			String version = info.versionName;
			tv_Version.setText("Version: " + version);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		tv_forgotPassword_click_listener = new View.OnClickListener() {

			public void onClick(View v) {
				// Starts the forgot-password screen, then finishes this one, so login leaves the
				// stack; that screen returns by starting a new LoginActivity.
				Intent act = new Intent(LoginActivity.this.getApplicationContext(),
						ForgotPasswordActivity.class);
				startActivity(act);
				finish();

			}
		};

		tv_forgotPassword.setOnClickListener(tv_forgotPassword_click_listener);

		btn_sign_in_click_listener = new View.OnClickListener() {

			public void onClick(View v) {

				// GPS is checked only after the form passes. With the provider off, an alert is
				// shown and no request is sent.
				if (isValidate()) {

					LocationManager locationManager = (LocationManager) LoginActivity.this
							.getSystemService(Context.LOCATION_SERVICE);

					boolean gps_enabled = locationManager
							.isProviderEnabled(LocationManager.GPS_PROVIDER);

					if (!gps_enabled) {
						new CommonMethods(LoginActivity.this)
								.buildAlertMessageNoGps();
					} else {
						new GetDataForAutenticateUserAsyncTaskClass().execute();
					}

				}

			}
		};
		btn_sign_in.setOnClickListener(btn_sign_in_click_listener);

		btn_sign_up_click_listener = new View.OnClickListener() {

			public void onClick(View v) {

				// Sign up finishes login before starting RegistrationActivity, the reverse of the
				// forgot-password order.
				LoginActivity.this.finish();
				Intent act = new Intent(LoginActivity.this.getApplicationContext(),
						RegistrationActivity.class);
				startActivity(act);
			}
		};
		btn_sign_up.setOnClickListener(btn_sign_up_click_listener);

	}

	/*
	 * This method checks whether given email id or password is valid or not and
	 * returns boolean value
	 */
	private boolean isValidate() {

		boolean validate = true;

		// The first failing check shows its message and ends the chain. The username must be
		// non-blank and a full email match; the password only has to be non-blank.
		if (et_Username.getText().toString().trim().length() == 0) {
			new CommonMethods(LoginActivity.this).showMessageDialog(
					getString(R.string.userValidate), et_Username);
			validate = false;

		} else if (!emailValidate(et_Username.getText().toString())) {
			new CommonMethods(LoginActivity.this).showMessageDialog(
					getString(R.string.emailPatternValidate), et_Username);
			validate = false;

		} else if (et_Password.getText().toString().trim().length() == 0) {
			new CommonMethods(LoginActivity.this).showMessageDialog(
					getString(R.string.passwordValidate), et_Password);
			validate = false;

		}

		return validate;

	}

	/*
	 * This method validates the given email ID and returns boolean value
	 */
	private boolean emailValidate(String hex) {

		emailMatcher = emailPattern.matcher(hex);

		return emailMatcher.matches();
	}

	/*
	 * This method save user detail to local database
	 */
	private void saveUserDetails(UserData userData) {

		ContentValues cv = new ContentValues();
		// Every login writes the row with ID 1.
		cv.put("ID", 1);
		cv.put("UserID", userData.user_id);
		cv.put("FirstName", userData.first_name);
		cv.put("LastName", userData.last_name);
		// The email comes from the typed username, not from userData.
		cv.put("Email", et_Username.getText().toString());
		cv.put("ImagePath", userData.image_path);
		cv.put("ProfileDescription", userData.description);
		cv.put("SecurityQuestion", userData.security_question_id);
		cv.put("SecurityAnswer", userData.security_question_answer);
		cv.put("Gender", userData.gender);
		String accountType = "";
		// Known account types are appended in server order, each followed by a comma, and other
		// values are skipped. For example, FRIENDS then ADULT builds "FRIENDS,ADULT,", which the
		// trim below turns into "FRIENDS,ADULT"; no known types leaves an empty string.
		for (int i = 0; i < userData.account_types.size(); i++) {

			if (userData.account_types.get(i).user_subscription_category_type
					.equals("FRIENDS")) {
				accountType = accountType + "FRIENDS,";
			} else if (userData.account_types.get(i).user_subscription_category_type
					.equals("BUSINESS")) {
				accountType = accountType + "BUSINESS,";
			} else if (userData.account_types.get(i).user_subscription_category_type
					.equals("ADULT")) {
				accountType = accountType + "ADULT,";
			}

		}

		if (accountType.endsWith(",")) {
			accountType = accountType.substring(0, accountType.length() - 1);

		}

		cv.put("AccountType", accountType);
		cv.put("CreatedAt", userData.created_at);
		cv.put("UpdatedAt", userData.updated_at);

		// This runs on the worker thread, because saveUserDetails is called from doInBackground.
		DatabaseQuareNia.insertRow("User", cv);

		new CommonMethods(LoginActivity.this).setEmailIDPreference(et_Username
				.getText().toString());

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		super.onKeyDown(keyCode, event);

		boolean decision = false;
		// Back finishes every activity in the shared list, clears the list and exits the process.
		// System.exit does not return, so the true set after it is not seen by the caller.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (CommonMethods.activities != null
					&& CommonMethods.activities.size() > 0) {

				for (int i = 0; i < CommonMethods.activities.size(); i++) {
					CommonMethods.activities.get(i).finish();
				}

			}
			CommonMethods.activities = null;
			this.finish();
			System.runFinalizersOnExit(true);
			System.exit(0);
			decision = true;
		}

		return decision;
	}

	private class GetDataForAutenticateUserAsyncTaskClass extends
			AsyncTask<String, Void, String> {

		private String errorMessage = null;

		private ProgressDialog dialog = null;
		/**
		 * Latitude is at index 0 and longitude at index 1. onPreExecute reads them on the UI
		 * thread before the request starts.
		 */
		String[] GpsLocation;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(LoginActivity.this);
			dialog.setCancelable(false);
			dialog.setTitle("Please wait...");
			dialog.setMessage("Loading...");
			dialog.show();

			GpsLocation = new CommonMethods(LoginActivity.this).getGpsLocation();
		}

		@Override
		protected String doInBackground(String... arg) {

			try {

				if (new CommonMethods(LoginActivity.this).isOnline()) {

					String longitude = GpsLocation[1];
					String latitude = GpsLocation[0];

					String ipAddress = new CommonMethods(LoginActivity.this)
							.getIPAddress();

					String networkType = new CommonMethods(LoginActivity.this)
							.getNetworkType();
					String getWiFiBSSID = new CommonMethods(LoginActivity.this)
							.getWiFiBSSID();

					// A null or empty BSSID is sent as the literal text Network.
					if (getWiFiBSSID == null || getWiFiBSSID.equals("")) {
						getWiFiBSSID = "Network";
					}

					JsonResponse jsonResponse = webMethods
							.authenticateUser(
									et_Username.getText().toString(),
									et_Password.getText().toString(),
									latitude,
									longitude,
									networkType,
									getWiFiBSSID,
									ipAddress,
									new CommonMethods(LoginActivity.this)
											.getDeviceID());

					if (jsonResponse != null) {

						String responseStatus = jsonResponse.result.code;

						if (responseStatus != null) {
							// Success leaves errorMessage null, which onPostExecute takes as the
							// signal to move on; the image download flag is reset to false for the
							// new login.
							if (responseStatus.equalsIgnoreCase("200")) {

								saveUserDetails(jsonResponse.result.userdata);
								new CommonMethods(LoginActivity.this)
										.setImageDownloadStatus(false);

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
				// Any exception, including one from saveUserDetails, is reported as the generic
				// response error.
				errorMessage = getString(R.string.responseError);
				e.printStackTrace();
			}

			return errorMessage;
		}

		@Override
		protected void onPostExecute(String e) {

			dialog.dismiss();
			// Reads the task's field rather than the parameter; both hold the same value.
			if (errorMessage != null) {

				new CommonMethods(LoginActivity.this).showMessageDialog(
						errorMessage, null);
			} else {

				// The message alarm is set only after a successful login, before ProfileActivity
				// replaces this screen.
				new CommonMethods(LoginActivity.this)
						.setRepeatingAlarmForReceivingMessage();

				Intent act = new Intent(LoginActivity.this.getApplicationContext(),
						ProfileActivity.class);
				startActivity(act);
				finish();

			}

		}

	}

}
