/*
 * Runs a sign-up screen that gathers profile fields, a security question and answer, and a picked
 * profile image, then registers the user with a web service. On creation it loads the security
 * questions in the background into the spinner, and it checks email availability whenever the
 * email field loses focus. Three fields fill in separately and are read together by isValidate:
 * selectedQuestion and selectedQuestionID come from the spinner, isEmailAvailable from the
 * availability task, and imageByte from onActivityResult. Register therefore succeeds only after
 * the questions have loaded, the email has been checked, and an image has been picked. A passing
 * submit with GPS enabled posts the form, stores the returned user locally and opens
 * ProfileActivity. Back navigation returns to LoginActivity.
 */
package com.quarenia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyreto.generalclasses.Base64Coder;
import com.cyreto.generalclasses.CommonMethods;
import com.cyreto.jasonclasses.UserData;
import com.cyreto.webservices.DatabaseQuareNia;
import com.cyreto.webservices.JsonResponse;
import com.cyreto.webservices.WebServiceMethods;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationActivity extends Activity{

	private TextView title, title_left, title_right,changePassword;
	private Button btn_uploadImage, btn_Register;
	private ImageView uploadImage;
	private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	private Pattern emailPattern;
	/**
	 * Replaced on every emailValidate call, so it only ever holds the most recent match.
	 */
	private Matcher emailMatcher;
	private EditText et_Firstname, et_lastname, et_Email, et_Password, et_ConfirmPassword, et_profileDescription, et_SecurityAns;
	private RadioButton male, female;
	private Spinner spinner_question;
	private CheckBox chk_friend, chk_business, chk_adult;
	private LinearLayout toolbar_layout;
	/**
	 * Thumbnail shown in uploadImage and the source of imageByte; it is recycled before a new pick
	 * replaces it and again in onDestroy.
	 */
	private Bitmap yourSelectedImage=null;
	/**
	 * An empty selectedQuestion means the spinner sits on its placeholder, and isValidate rejects
	 * that. An empty imageByte means no usable image has been encoded yet.
	 */
	private String selectedQuestion = "", selectedQuestionID = "", imageByte = "";
	/**
	 * Question ids in server order, shifted by one against the spinner because spinner item 0 is
	 * the placeholder text with no id.
	 */
	private ArrayList<String> arrayListOfSelectedQuestionID = null;
	/**
	 * Stays false until an availability check finishes without error, and drops back to false
	 * whenever a check reports an error.
	 */
	private boolean isEmailAvailable=false;

	private WebServiceMethods webMethods = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registration);
		
		title = (TextView) findViewById(R.id.title);
		title_left = (TextView) findViewById(R.id.title_left);
		title_right = (TextView) findViewById(R.id.title_right);
		changePassword  = (TextView) findViewById(R.id.changePassword);
		
		btn_uploadImage = (Button) findViewById(R.id.btn_uploadImage);
		btn_Register = (Button) findViewById(R.id.btn_Register);
		
		uploadImage = (ImageView) findViewById(R.id.uploadImage);

		et_Firstname = (EditText) findViewById(R.id.et_Firstname);
		et_lastname = (EditText) findViewById(R.id.et_lastname);
		et_Email = (EditText) findViewById(R.id.et_Email);
		et_Password = (EditText) findViewById(R.id.et_Password);
		et_ConfirmPassword = (EditText) findViewById(R.id.et_ConfirmPassword);
		et_profileDescription = (EditText) findViewById(R.id.et_profileDescription);
		spinner_question = (Spinner) findViewById(R.id.spinner_question);
		et_SecurityAns = (EditText) findViewById(R.id.et_SecurityAns);
		
		chk_friend = (CheckBox) findViewById(R.id.chk_friend);
		chk_business = (CheckBox) findViewById(R.id.chk_business);
		chk_adult = (CheckBox) findViewById(R.id.chk_adult);

		male = (RadioButton) findViewById(R.id.male);
		female = (RadioButton) findViewById(R.id.female);
		
		toolbar_layout = (LinearLayout) findViewById(R.id.toolbar_layout);

		webMethods = new WebServiceMethods(RegistrationActivity.this);
		emailPattern = Pattern.compile(EMAIL_PATTERN);
		// The toolbar and change-password link are hidden, male is preselected, and the
		// account-type boxes are disabled, so on this screen they only display.
		toolbar_layout.setVisibility(View.GONE);
		changePassword.setVisibility(View.GONE);
		male.setChecked(true);
		chk_friend.setEnabled(false);
		chk_business.setEnabled(false);
		chk_adult.setEnabled(false);
		
		// The load runs asynchronously and its result reaches the spinner later on the UI thread,
		// so until then the spinner has no adapter and no question can be chosen.
		new GetDataForSecurityQuestionAsyncTaskClass().execute();
		
		// The title views are null-checked before use, though title_left is used without a check
		// further down.
		if (title_left != null) {
			title_left.setText("Login");
		}
		if (title_right != null) {
			title_right.setBackgroundDrawable(null);
		}
		if (title != null) {
			Typeface myTypeface = Typeface.createFromAsset(getAssets(), "forte.ttf");
			title.setTypeface(myTypeface);
			title.setText("Sign up");
		}
		btn_uploadImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Request code 1 is the only code that onActivityResult handles.
				Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				i.setType("image/*");
				startActivityForResult(i, 1);
			}
		});
		btn_Register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Registration starts only if every field passes and the GPS provider is on; when
				// GPS is off the user gets an alert and no request is sent.
				if (isValidate()) {
					final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					// The background task reads its GPS fix in onPreExecute, which is why this
					// check comes first.
					if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
						CommonMethods commonMethods = new CommonMethods(RegistrationActivity.this);
						commonMethods.buildAlertMessageNoGps();
					} else {
						new GetDataForRegistrationAsyncTaskClass().execute();
					}
				}
			}
		});

		title_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The screen finishes before LoginActivity starts, so it is not kept on the back
				// stack.
				finish();
				Intent act = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(act);
			}
		});

		spinner_question.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Position 0 is the placeholder, so position 3 reads id index 2. Going back to 0
				// clears selectedQuestion but keeps the last id; isValidate only checks
				// selectedQuestion.
				if (position > 0) {
					@SuppressWarnings("unchecked")
					ArrayAdapter<String> myAdap = (ArrayAdapter<String>) parent.getAdapter();
					selectedQuestion = myAdap.getItem(position);
					selectedQuestionID = arrayListOfSelectedQuestionID.get(position - 1);
					Log.i("selectedQuestion", selectedQuestion);
					Log.i("selectedQuestionID", selectedQuestionID);
				} else {
					selectedQuestion = "";
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		et_Email.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
                  // Runs only when focus leaves the field and the text is not blank. Text that
                  // fails the pattern shows the pattern message and does not change
                  // isEmailAvailable. Text that matches starts a fresh availability check.
                  if(!hasFocus){
                	  if(et_Email.getText().toString().trim().length()!=0 &&  !emailValidate(et_Email.getText().toString())){
                		  CommonMethods commonMethods = new CommonMethods(RegistrationActivity.this);
          				  commonMethods.showMessageDialog(getString(R.string.emailPatternValidate),null);  
                	  }else if(et_Email.getText().toString().trim().length()!=0){
                		  new GetDataForuserAvailabilityAsyncTaskClass().execute();
                	  }
                  }
				
			}
		});
		
		
	}

	/**
	 * Registration Validation
	 */
	private boolean isValidate() {
		// The checks run in a fixed order and stop at the first failure, showing its message with
		// the related field, or null when no single field applies.
		if (et_Firstname.getText().toString().trim().length() == 0) {
			CommonMethods commonMethods = new CommonMethods(RegistrationActivity.this);
			commonMethods.showMessageDialog(getString(R.string.firstNameValidate), et_Firstname);
			return false;
		} else if (et_lastname.getText().toString().trim().length() == 0) {
			CommonMethods commonMethods = new CommonMethods(RegistrationActivity.this);
			commonMethods.showMessageDialog(getString(R.string.LastNameValidate), et_lastname);
			return false;
		} else if (et_Email.getText().toString().trim().length() == 0) {
			CommonMethods commonMethods = new CommonMethods(RegistrationActivity.this);
			commonMethods.showMessageDialog(getString(R.string.emailValidate), et_Email);
			return false;
		} else if ((!male.isChecked() && !female.isChecked())) {
			CommonMethods commonMethods = new CommonMethods(RegistrationActivity.this);
			commonMethods.showMessageDialog(getString(R.string.genderValidate),null);
			return false;
		} else if (et_Password.getText().toString().trim().length() == 0) {
			CommonMethods commonMethods = new CommonMethods(RegistrationActivity.this);
			commonMethods.showMessageDialog(getString(R.string.passwordValidate), et_Password);
			return false;
		} else if (et_Password.getText().toString().trim().length() < 6) {
			CommonMethods commonMethods = new CommonMethods(RegistrationActivity.this);
			commonMethods.showMessageDialog(getString(R.string.passwordLimitValidate), et_Password);
			return false;
		} else if (et_ConfirmPassword.getText().toString().trim().length() == 0) {
			CommonMethods commonMethods = new CommonMethods(RegistrationActivity.this);
			commonMethods.showMessageDialog(getString(R.string.confirmPasswordValidate), et_ConfirmPassword);
			return false;
		} else if (!et_Password.getText().toString().equals(et_ConfirmPassword.getText().toString())) {
			CommonMethods commonMethods = new CommonMethods(RegistrationActivity.this);
			commonMethods.showMessageDialog(getString(R.string.passwordMatchValidate), et_ConfirmPassword);
			return false;
		} else if (et_profileDescription.getText().toString().trim().length() == 0) {
			CommonMethods commonMethods = new CommonMethods(RegistrationActivity.this);
			commonMethods.showMessageDialog(getString(R.string.profileDescriptionValidate), et_profileDescription);
			return false;
		} else if (et_profileDescription.getText().toString().length() > 200) {
			CommonMethods commonMethods = new CommonMethods(RegistrationActivity.this);
			commonMethods.showMessageDialog(getString(R.string.profileDescriptionLimitValidate), et_profileDescription);
			return false;
		} else if (selectedQuestion.equalsIgnoreCase("")) {
			CommonMethods commonMethods = new CommonMethods(RegistrationActivity.this);
			commonMethods.showMessageDialog(getString(R.string.securityQuestionValidate),null);
			return false;
		} else if (et_SecurityAns.getText().toString().trim().length() == 0) {
			CommonMethods commonMethods = new CommonMethods(RegistrationActivity.this);
			commonMethods.showMessageDialog(getString(R.string.securityAnswerValidate), et_SecurityAns);
			return false;
		}else if(et_Email.getText().toString().trim().length()!=0 && !emailValidate(et_Email.getText().toString())){
			CommonMethods commonMethods = new CommonMethods(RegistrationActivity.this);
			commonMethods.showMessageDialog(getString(R.string.emailPatternValidate),null);
			return false;
		}else if(!isEmailAvailable){
			CommonMethods commonMethods = new CommonMethods(RegistrationActivity.this);
			commonMethods.showMessageDialog(getString(R.string.userAvailMessage),et_Email);  
        	return false;
		}else if(imageByte.equals("") ){
			CommonMethods commonMethods = new CommonMethods(RegistrationActivity.this);
			commonMethods.showMessageDialog(getString(R.string.profileImageValidate),et_SecurityAns);  
        	return false;
		}
		return true;
	}

	/**
	 * Email Pattern Validation
	 */
	private boolean emailValidate(final String email) {
		emailMatcher = emailPattern.matcher(email);
		return emailMatcher.matches();
	}

	/**
	 * get bitmap data
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);

		// Only request code 1, from the upload button, is handled; any other code and any
		// cancelled pick change nothing.
		switch (requestCode) {
		case 1:
			if (resultCode == RESULT_OK) {
				try {

					// Recycle the previous bitmap if != null
					if (yourSelectedImage != null && !yourSelectedImage.isRecycled()) {
						// The view lets go of it first, and the old image is no longer the one
						// to send.
						uploadImage.setImageDrawable(null);
						imageByte = "";
						yourSelectedImage.recycle();
						yourSelectedImage = null;
					}

					// The returned content Uri is resolved to a file path through the DATA column,
					// and that path feeds the rotation and decode steps.
					Uri selectedImage = imageReturnedIntent.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					Cursor cursor = getContentResolver().query(selectedImage, filePathColumn, null, null, null);
					cursor.moveToFirst();

					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					String filePath = cursor.getString(columnIndex);
					cursor.close();

					new CommonMethods(RegistrationActivity.this).rotateImage(filePath);

					// The thumbnail size is computed in dp, so it keeps the same physical size on
					// every screen.
					final float density = getResources().getDisplayMetrics().density;

					// 80dp thumbnail size in pixels
					final int sizePx = (int) (80.0f * density + 0.5f);

					// Decodes a thumbnail sized for an 80 dp square rather than the full image,
					// which keeps memory low before the image is encoded and uploaded.
					yourSelectedImage = new CommonMethods(RegistrationActivity.this).decodeSampledBitmapFromUri(filePath, sizePx, sizePx);

					if (yourSelectedImage != null) {

						uploadImage.setImageBitmap(yourSelectedImage);
						System.gc();
					}

					ByteArrayOutputStream stream = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value 80 has no effect on the output.
					yourSelectedImage.compress(Bitmap.CompressFormat.PNG, 80, stream);
					byte[] data = stream.toByteArray();

					// If encoding throws, imageByte stays empty.
					try {
						imageByte = Base64Coder.encodeByteToString(data, 0, data.length);
					} catch (Exception e) {
						e.printStackTrace();
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * get Gender
	 */
	private String getGender() {
		String gender;
		// Any state other than male reads as "Female"; since male is preselected, the gender check
		// in isValidate normally passes.
		if (male.isChecked()) {
			gender = "Male";
		} else {
			gender = "Female";
		}
		return gender;
	}

	/**
	 * Register user AsyncTaskClass
	 */
	private class GetDataForRegistrationAsyncTaskClass extends AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;
		private String errorMessage = null;
		String[] GpsLocation ;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(RegistrationActivity.this);
			// The dialog cannot be cancelled, so the form stays blocked until onPostExecute
			// dismisses it.
			dialog.setCancelable(false);
			dialog.setTitle("Please wait...");
			dialog.setMessage("Loading...");
			dialog.show();
			// The GPS fix is read on the UI thread before the background work starts; index 0
			// holds latitude and index 1 longitude, as the next method reads them.
			GpsLocation = new CommonMethods(RegistrationActivity.this).getGpsLocation();
		}

		@Override
		protected String doInBackground(String... arg) {
			try {
				// The result is carried in errorMessage: null means success and anything else is
				// the text to show.
				if (new CommonMethods(RegistrationActivity.this).isOnline()) {
					String deviceID = new CommonMethods(RegistrationActivity.this).getDeviceID(); 
					String ipAddress = new CommonMethods(RegistrationActivity.this).getIPAddress();
					String longitude = GpsLocation[1];
					String latitude = GpsLocation[0];
					JsonResponse jsonResponse = null;
					// Form text is read from the views on the background thread, and the image
					// goes as the Base64 string made in onActivityResult.
					jsonResponse = webMethods.registerUser(et_Email.getText().toString(), et_Password.getText().toString(),
							et_Firstname.getText().toString(), et_lastname.getText().toString(), getGender(),
							et_profileDescription.getText().toString(), imageByte, "", selectedQuestionID,
							et_SecurityAns.getText().toString(), longitude, latitude, ipAddress,deviceID);
					if (jsonResponse != null) {
						String responseStatus = jsonResponse.result.code;
						if (responseStatus != null) {
							// Only code "200" counts as success. Any other code shows the server's
							// message, and a missing code or missing response shows the generic
							// error.
							if (responseStatus.equalsIgnoreCase("200")) {
								// The local save and the flag update run on the background thread
								// before onPostExecute, so ProfileActivity opens with the user
								// already stored.
								saveUserDetails(jsonResponse.result.userdata);
								new CommonMethods(RegistrationActivity.this).setImageDownloadStatus(false);
							}else{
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
			return errorMessage;
		}

		@Override
		protected void onPostExecute(String errorMessage) {
			dialog.dismiss();
			if (errorMessage != null) {
				CommonMethods commonMethods = new CommonMethods(RegistrationActivity.this);
				commonMethods.showMessageDialog(errorMessage, null);
			} else {
				// On success the message alarm is scheduled before ProfileActivity opens, and this
				// screen then closes.
				new CommonMethods(RegistrationActivity.this).setRepeatingAlarmForReceivingMessage();
				Intent act = new Intent(getApplicationContext(), ProfileActivity.class);
				startActivity(act);
				finish();
			}
		}
	}

	/**
	 *  get Data For userAvailability AsyncTaskClass
	 */
	private class GetDataForuserAvailabilityAsyncTaskClass extends AsyncTask<String, Void, String> {
		String errorMessage = null;

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected String doInBackground(String... arg) {
			try {
				if (new CommonMethods(RegistrationActivity.this).isOnline()) {
					JsonResponse jsonResponse = null;
					jsonResponse = webMethods.userAvailability(et_Email.getText().toString());
					if (jsonResponse != null) {
						// This check reads the status field rather than code. Only "Not Available"
						// is an error, so any other non-null status counts as available.
						String responseStatus = jsonResponse.result.status;
						if (responseStatus != null) {
							if (responseStatus.equalsIgnoreCase("Not Available")) {
								errorMessage = getString(R.string.userAvailMessage);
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
			return errorMessage;
		}

		@Override
		protected void onPostExecute(String errorMessage) {
			if (errorMessage != null) {
				CommonMethods commonMethods = new CommonMethods(RegistrationActivity.this);
				commonMethods.showMessageDialog(errorMessage, null);
				// An offline state or a failed request also leaves the email marked unavailable,
				// which blocks registration until a later check succeeds.
				isEmailAvailable = false;
			} else {
				isEmailAvailable = true;
			}
		}
	}

	/**
	 * Get SecurityQuestion AsyncTaskClass
	 */
	private class GetDataForSecurityQuestionAsyncTaskClass extends AsyncTask<String, Void, String> {
		/**
		 * The dialog is built when the task is constructed in onCreate, which is on the UI thread.
		 */
		private ProgressDialog Dialog = new ProgressDialog(RegistrationActivity.this);
		private String errorMessage = null;
		private ArrayList<String> arrayListOfSecurityQuestion = null;

		@Override
		protected void onPreExecute() {
			Dialog.setCancelable(false);
			Dialog.setTitle(" Please wait ");
			Dialog.setMessage("Loading data... ");
			Dialog.show();
			// The placeholder takes spinner index 0, and the id list is rebuilt empty, so the ids
			// stay one entry behind the spinner.
			arrayListOfSecurityQuestion = new ArrayList<String>();
			arrayListOfSecurityQuestion.add("Security Question");
			arrayListOfSelectedQuestionID = new ArrayList<String>();
		}

		@Override
		protected String doInBackground(String... arg) {
			try {
				if (new CommonMethods(RegistrationActivity.this).isOnline()) {
					String securityQuestion = null;
					String securityQuestionID = null;
					JsonResponse jsonResponse = null;
					jsonResponse = webMethods.getSecurityQuestion();
					if (jsonResponse != null) {
						int questionList = jsonResponse.result.question.size();
						// An empty question list is treated as a response error.
						if (questionList > 0) {
							for (int i = 0; i < questionList; i++) {
								securityQuestion = jsonResponse.result.question.get(i).security_question;
								securityQuestionID = jsonResponse.result.question.get(i).id;
								arrayListOfSecurityQuestion.add(securityQuestion);
								arrayListOfSelectedQuestionID.add(securityQuestionID);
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
				// An exception is only logged, and errorMessage keeps its earlier value.
				e.printStackTrace();
			}
			return errorMessage;
		}

		@Override
		protected void onPostExecute(String errorMessage) {
			// errorMessage is not shown here; the adapter is always installed, so after a failure
			// the spinner holds only the placeholder and isValidate keeps rejecting the form.
			Dialog.dismiss();
			ArrayAdapter<String> arrayAdapterOfSecurityQuestion = new ArrayAdapter<String>(RegistrationActivity.this,
					R.layout.simple_spinner_item, arrayListOfSecurityQuestion);
			arrayAdapterOfSecurityQuestion.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			arrayAdapterOfSecurityQuestion.notifyDataSetChanged();
			spinner_question.setAdapter(arrayAdapterOfSecurityQuestion);
			// Selecting 0 fires onItemSelected with position 0, which resets selectedQuestion to
			// empty.
			spinner_question.setSelection(0);
		}
	}

	/**
	 * Save UserDetails in Local database
	 * 
	 * @param userData
	 */
	private void saveUserDetails(UserData userData) {
		ContentValues cv = new ContentValues();
		// The local key is always 1, so the stored user row uses a single fixed ID.
		cv.put("ID", 1);
		cv.put("UserID", userData.user_id);
		cv.put("FirstName", userData.first_name);
		cv.put("LastName", userData.last_name);
		// The email comes from the form field, not from the server response.
		cv.put("Email", et_Email.getText().toString());
		cv.put("ImagePath", userData.image_path);
		cv.put("ProfileDescription", userData.description);
		cv.put("SecurityQuestion", userData.security_question_id);
		cv.put("SecurityAnswer", userData.security_question_answer);
		cv.put("Gender", userData.gender);

		String accountType = "";

		// Builds a comma list of known types; unknown values are skipped. FRIENDS then BUSINESS
		// gives "FRIENDS,BUSINESS,", which the next step trims to "FRIENDS,BUSINESS".
		for (int i = 0; i < userData.account_types.size(); i++) {
			if (userData.account_types.get(i).user_subscription_category_type.equals("FRIENDS")) {
				accountType += "FRIENDS,";
			} else if (userData.account_types.get(i).user_subscription_category_type.equals("BUSINESS")) {
				accountType += "BUSINESS,";
			} else if (userData.account_types.get(i).user_subscription_category_type.equals("ADULT")) {
				accountType += "ADULT,";
			}
		}
		// Drops the trailing comma.
		if (accountType.endsWith(",")) {
			accountType = accountType.substring(0, accountType.length() - 1);
		}
		cv.put("AccountType", accountType);
		cv.put("CreatedAt", userData.created_at);
		cv.put("UpdatedAt", userData.updated_at);
		// After the row is inserted, the typed email is also saved as a preference.
		DatabaseQuareNia.insertRow("User", cv);
		new CommonMethods(RegistrationActivity.this).setEmailIDPreference(et_Email.getText().toString());
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The bitmap is released once the activity is being destroyed, whether or not an upload
		// ever used it.
		if (yourSelectedImage != null && !yourSelectedImage.isRecycled()) {
			yourSelectedImage.recycle();
			yourSelectedImage = null;
			Log.i("Bitmap", "Bitmap Recycled");
		}
		System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The superclass result is ignored: BACK returns true to consume the key after opening
		// LoginActivity, and any other key returns false.
		super.onKeyDown(keyCode, event);
		boolean check = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			finish();
			Intent act = new Intent(getApplicationContext(), LoginActivity.class);
			startActivity(act);
			check = true;
		}
		return check;
	}
}
