/*
 * Edits the signed-in user's profile using the registration layout: email and password fields are
 * hidden and the account-type boxes are read-only. A background task loads the security questions
 * from the web service, then fills the form from the locally stored user row and selects the
 * stored question. Picking a gallery image decodes a small preview bitmap and keeps it as a Base64
 * PNG string. Pressing update validates the form, and a second task sends every field with that
 * string, saving the returned user locally and opening the profile screen on code "200".
 */
package com.quarenia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.cyreto.generalclasses.Base64Coder;
import com.cyreto.generalclasses.CommonMethods;
import com.cyreto.jasonclasses.UserData;
import com.cyreto.webservices.DatabaseQuareNia;
import com.cyreto.webservices.JsonResponse;
import com.cyreto.webservices.WebServiceMethods;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class EditProfileActivity extends Activity {
	private EditText et_Firstname, et_lastname,  et_Password, et_ConfirmPassword,
	                 et_profileDescription, et_SecurityAns,et_Email;
	private RadioButton male,female;
	private CheckBox chk_friend,chk_business,chk_adult;
	private Spinner spinner_question;
	private Button btn_uploadImage, btn_Register;
	private TextView title,title_left,title_right,resetPassword;
	private ImageView uploadImage;
	/**
	 * Preview bitmap of the picked image; it is recycled when another image replaces it and in
	 * onDestroy.
	 */
	private Bitmap yourSelectedImage = null;
	/**
	 * selectedQuestion stays empty until the spinner reports a position above 0, and isValidate
	 * rejects the form while it is empty; selectedQuestionID is the server id for that choice;
	 * imageByte holds the Base64 PNG, or is empty when no new image was picked.
	 */
	private String selectedQuestion="",selectedQuestionID="",imageByte="";
	/**
	 * Question id read from the local user row by setUserDetail, used only to preselect the
	 * spinner.
	 */
	private String securityQuestionID="";
	/**
	 * Server ids in the same order as the spinner entries but shifted by one, because spinner
	 * position 0 is the "Security Question" placeholder, so position p maps to index p-1.
	 */
	private ArrayList<String> arrayListOfSelectedQuestionID = null;
	private WebServiceMethods webMethods = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.registration);
		// The contains check keeps this instance from being added twice to the shared activity
		// list.
		if (!CommonMethods.activities.contains(this))
			CommonMethods.activities.add(this);
		title = (TextView) this.findViewById(R.id.title);
		title_left = (TextView) this.findViewById(R.id.title_left);
		title_right = (TextView) this.findViewById(R.id.title_right);
		resetPassword = (TextView) this.findViewById(R.id.changePassword);
		btn_uploadImage = (Button) this.findViewById(R.id.btn_uploadImage);
		btn_Register = (Button) this.findViewById(R.id.btn_Register);
		uploadImage = (ImageView) this.findViewById(R.id.uploadImage);
		et_Firstname = (EditText) this.findViewById(R.id.et_Firstname);
		et_lastname = (EditText) this.findViewById(R.id.et_lastname);
		et_Email = (EditText)this.findViewById(R.id.et_Email);
		et_Password = (EditText) this.findViewById(R.id.et_Password);
		et_ConfirmPassword = (EditText) this.findViewById(R.id.et_ConfirmPassword);
		et_profileDescription = (EditText) this.findViewById(R.id.et_profileDescription);
		spinner_question = (Spinner)this.findViewById(R.id.spinner_question);
		et_SecurityAns = (EditText) this.findViewById(R.id.et_SecurityAns);
		chk_friend = (CheckBox) this.findViewById(R.id.chk_friend);
		chk_business = (CheckBox) this.findViewById(R.id.chk_business);
		chk_adult = (CheckBox) this.findViewById(R.id.chk_adult);
		male = (RadioButton) this.findViewById(R.id.male);
		female = (RadioButton) this.findViewById(R.id.female);
		webMethods = new WebServiceMethods(EditProfileActivity.this);
		// Email, password and account types are not edited here, so getAccountType sends back
		// whatever setUserDetail checked.
		et_Email.setVisibility(View.GONE);
		et_Password.setVisibility(View.GONE);
		et_ConfirmPassword.setVisibility(View.GONE);
		chk_friend.setEnabled(false);
		chk_business.setEnabled(false);
		chk_adult.setEnabled(false);
		// Started before the listeners are set; the form stays empty until this task's
		// onPostExecute fills it.
		GetDataForSecurityQuestionAsyncTaskClass questionAsyncTask = new GetDataForSecurityQuestionAsyncTaskClass();
		questionAsyncTask.execute();
		if (title_left != null)
			title_left.setText("Profile");
		if (title_right != null)
			title_right.setText("Album");
		if (title != null) {
			final Typeface tf = Typeface.createFromAsset(getAssets(), "forte.ttf");
			title.setTypeface(tf);
			title.setText("Update Profile");
		}
		btn_Register.setText("Update Profile");
		
		btn_uploadImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				i.setType("image/*");
				// Request code 1 is the only one handled in onActivityResult.
				startActivityForResult(i, 1);

			}
		});
		
		title_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent act=new Intent(getApplicationContext(), AlbumActivity.class);
	    		startActivity(act);				
			}
		});

		btn_Register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				boolean isValid = isValidate();
				if (isValid) {
					GetDataForProfileUpdateAsyncTaskClass myAsyncTaskClass = new GetDataForProfileUpdateAsyncTaskClass();
					myAsyncTaskClass.execute();
				}
			}
		});

		title_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Also reached from the back key through onKeyDown, so both paths close this
				// screen and open ProfileActivity.
				finish();
				
				Intent act=new Intent(getApplicationContext(), ProfileActivity.class);
  			  startActivity(act);
			}
		});
		
		resetPassword.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				resetPassword.setTextColor(Color.BLACK);
				finish();
				Intent act=new Intent(getApplicationContext(),ResetPasswordActivity.class);
				startActivity(act);
			}
		});
		
		spinner_question.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()	{

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// The placeholder at position 0 is ignored, so an earlier choice is kept; choosing
				// position 3 takes the id at index 2.
				if (position > 0) {
					ArrayAdapter<String> adapter = (ArrayAdapter<String>)parent.getAdapter();
					selectedQuestion = adapter.getItem(position);
					selectedQuestionID = arrayListOfSelectedQuestionID.get(position-1);
					Log.i("selectedQuestion",selectedQuestion);
					Log.i("selectedQuestionID Spinner",selectedQuestionID);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
		
		String[][] totalOption={{null,"tab1", "Profile","profile"},
				{"SearchActivity","tab2","Search","search"},
				{"EventActivity","tab3","Event","event"}};
		
		Toolbar tb = new Toolbar(EditProfileActivity.this);	
		tb.setClassId(1);
		tb.createTabs(totalOption);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
		switch (requestCode) {
			case 1:
				// A cancelled pick leaves the previous preview and imageByte unchanged.
				if (resultCode == RESULT_OK) {
					try {
						if (yourSelectedImage != null
								&& !yourSelectedImage.isRecycled()) {
							// The view lets go of it first, and the old image is no longer the
							// one to send.
							uploadImage.setImageDrawable(null);
							imageByte = "";
							yourSelectedImage.recycle();
							yourSelectedImage = null;
						}
						// The MediaStore DATA column of the returned URI's first row gives the
						// file path that rotation and decoding use.
						Uri selectedImage = imageReturnedIntent.getData();
						String[] filePathColumn = { MediaStore.Images.Media.DATA };

						Cursor cursor = getContentResolver().query(selectedImage,
								filePathColumn, null, null, null);
						cursor.moveToFirst();

						int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
						String filePath = cursor.getString(columnIndex);
						cursor.close();
						CommonMethods commonMethods = new CommonMethods(
								EditProfileActivity.this);
						// Rotation is applied to the file before it is decoded, so the decoded
						// preview reflects it.
						commonMethods.rotateImage(filePath);
						float scale = getResources().getDisplayMetrics().density;
						// 80 dp converted to pixels and rounded: density 2.0 gives (int)(160 +
						// 0.5) = 160, density 1.5 gives (int)(120 + 0.5) = 120.
						int paramValues = (int) (80 * scale + 0.5f);
						yourSelectedImage = new CommonMethods(EditProfileActivity.this)
								.decodeSampledBitmapFromUri(filePath, paramValues,
										paramValues);
						if (yourSelectedImage != null) {
							uploadImage.setImageBitmap(yourSelectedImage);
							new CommonMethods(EditProfileActivity.this).setImageDownloadStatus(false);
							System.gc();
						}

						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// PNG is lossless, so the quality value 80 is ignored. If decoding
						// returned null, this line throws, the outer catch ends the handler, and
						// imageByte stays empty.
						yourSelectedImage.compress(Bitmap.CompressFormat.PNG, 80,stream);
						byte[] byte_arr = stream.toByteArray();
						
						try {
							// The Base64 text of the PNG bytes is what the update request sends;
							// an encoding failure is only logged, and imageByte keeps its earlier
							// value.
							imageByte = Base64Coder.encodeByteToString(byte_arr, 0,byte_arr.length);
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
	 * Method to set User Detail from the local database
	 */
	private void setUserDetail() {
		
		// Reads the whole User table; a null or empty cursor leaves the form blank.
		Cursor cur_user = DatabaseQuareNia.getAllRows("User", null);
		// Only the cursor's current row is read.
		if (cur_user != null && cur_user.getCount() > 0) {
			et_Firstname.setText(cur_user.getString(cur_user.getColumnIndex("FirstName")));
			et_lastname.setText(cur_user.getString(cur_user.getColumnIndex("LastName")));
			et_SecurityAns.setText(cur_user.getString(cur_user.getColumnIndex("SecurityAnswer")));
			et_profileDescription.setText(cur_user.getString(cur_user.getColumnIndex("ProfileDescription")));

			String gender = cur_user.getString(cur_user.getColumnIndex("Gender"));
			String accountType = cur_user.getString(cur_user.getColumnIndex("AccountType"));
			securityQuestionID=cur_user.getString(cur_user.getColumnIndex("SecurityQuestion"));
			
			// Any value other than "Male", ignoring case, checks the female button.
			if (gender.equalsIgnoreCase("Male"))
				male.setChecked(true);
			else
				female.setChecked(true);

			// Matching uses contains, so a stored "FRIENDS,ADULT" checks the friend and adult
			// boxes whatever their order.
			if (accountType != null) {
				if (accountType.contains("FRIENDS"))
					chk_friend.setChecked(true);
				if (accountType.contains("BUSINESS"))
					chk_business.setChecked(true);
				if (accountType.contains("ADULT"))
					chk_adult.setChecked(true);
			}
		}
		if (cur_user != null)
			cur_user.close();
	}


	/**
	 * Method to save User Detail
	 *
	 * @param userData
	 */
	private void saveUserDetails(UserData userData) {
		ContentValues cv = new ContentValues();
		// Every save writes the row under ID 1.
		cv.put("ID", 1);
		cv.put("UserID", userData.user_id);
		cv.put("FirstName", userData.first_name);
		cv.put("LastName", userData.last_name);
		cv.put("Email", userData.emailID);
		cv.put("ImagePath", userData.image_path);
		cv.put("ProfileDescription", userData.description);
		cv.put("SecurityQuestion", userData.security_question_id);
		cv.put("SecurityAnswer", userData.security_question_answer);
		cv.put("Gender", userData.gender);

		String accountType = "";
		// Types are kept in the order received and unknown ones are skipped: FRIENDS, OTHER, ADULT
		// builds "FRIENDS,ADULT,", then the trailing comma is cut to "FRIENDS,ADULT"; an empty
		// list stores an empty string.
		for (int i = 0; i < userData.account_types.size(); i++) {
			if (userData.account_types.get(i).user_subscription_category_type.equals("FRIENDS"))
				accountType = accountType + "FRIENDS,";
			else if (userData.account_types.get(i).user_subscription_category_type.equals("BUSINESS"))
				accountType = accountType + "BUSINESS,";
			else if (userData.account_types.get(i).user_subscription_category_type.equals("ADULT"))
				accountType = accountType + "ADULT,";
		}
		if (accountType.endsWith(",")) {
			accountType = accountType.substring(0, accountType.length() - 1);
		}
		cv.put("AccountType", accountType);
		cv.put("CreatedAt", userData.created_at);
		cv.put("UpdatedAt", userData.updated_at);
		DatabaseQuareNia.insertRow("User", cv);
	}

	/**
	 * method for set user image
	 */
	private void setUserImage() {
		// When UserImage.jpg is absent at the path CommonMethods gives, the view keeps its layout
		// image.
		File imagePath = new File(new CommonMethods(EditProfileActivity.this).getImagePath("UserImage.jpg"));
		if (imagePath.exists()) {
			try {
				Bitmap mBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),Uri.fromFile(imagePath));
				if (mBitmap != null) {
					uploadImage.setImageBitmap(mBitmap);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Method for validate Update Profile checks
	 */
	private boolean isValidate() {
		// The checks are chained with else-if, so only the first failing field shows a dialog, in
		// the order shown below.
		boolean result=true;
		if (et_Firstname.getText().toString().trim().length() == 0) {
			new CommonMethods(EditProfileActivity.this).showMessageDialog(getString(R.string.firstNameValidate), et_Firstname);
			result=false;
		}else if (et_lastname.getText().toString().trim().length() == 0) {
			new CommonMethods(EditProfileActivity.this).showMessageDialog(getString(R.string.LastNameValidate), et_lastname);
			result=false;
		} else if (!male.isChecked() && !female.isChecked()) {
			new CommonMethods(EditProfileActivity.this).showMessageDialog(getString(R.string.genderValidate), null);
			result=false;
		} else if (et_profileDescription.getText().toString().trim().length() == 0) {
			new CommonMethods(EditProfileActivity.this).showMessageDialog(getString(R.string.profileDescriptionValidate), et_profileDescription);
			result=false;
		} else if (et_profileDescription.getText().toString().length() > 200) {
			new CommonMethods(EditProfileActivity.this).showMessageDialog(getString(R.string.profileDescriptionLimitValidate), et_profileDescription);
			result=false;
		} else if (selectedQuestion.equalsIgnoreCase("")) {
			new CommonMethods(EditProfileActivity.this).showMessageDialog(getString(R.string.securityQuestionValidate), null);
			result=false;
		} else if (et_SecurityAns.getText().toString().trim().length() == 0) {
			new CommonMethods(EditProfileActivity.this).showMessageDialog(getString(R.string.securityAnswerValidate), et_SecurityAns);
			result=false;
		}
		return result;
	}

	/**
	 * Any state other than male checked returns "Female"; isValidate has already ensured one of
	 * the two is checked.
	 */
	private String getGender() {
		String gender = "";
		if (male.isChecked())
			gender = "Male";
		else
			gender = "Female";
		return gender;
	}

	/**
	 * Builds the comma separated account type list from the checked boxes
	 */
	private String getAccountType() {
		// Friend and adult checked give "FRIENDS,ADULT"; business alone gives "BUSINESS," which is
		// trimmed to "BUSINESS"; no box gives an empty string.
		String accountType = "";
		if (chk_friend.isChecked())
			accountType = "FRIENDS,";
		if (chk_business.isChecked())
			accountType = accountType + "BUSINESS,";
		if (chk_adult.isChecked())
			accountType = accountType + "ADULT";
		if (accountType.endsWith(",")) {
			accountType = accountType.substring(0, accountType.length() - 1);
		}
		return accountType;
	}
	
	/**
	 * Method for Remove reference from Memory
	 * 
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The isRecycled check keeps the bitmap from being recycled twice.
		if (yourSelectedImage != null && !yourSelectedImage.isRecycled()) {
			yourSelectedImage.recycle();
			yourSelectedImage = null;
			Log.i("Bitmap", "Bitmap Recycled");
		}
		System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back runs the title_left click and consumes the key; other keys return false whatever
		// the superclass returned.
		super.onKeyDown(keyCode, event);
		boolean backTrue = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			title_left.performClick();
			backTrue = true;
		}
		return backTrue;
	}
	
	private class GetDataForSecurityQuestionAsyncTaskClass extends
		AsyncTask<String, Void, String> {

		/**
		 * Created with the task and shown in onPreExecute; it cannot be cancelled, so the screen
		 * is blocked until onPostExecute dismisses it.
		 */
		private ProgressDialog Dialog = new ProgressDialog(
				EditProfileActivity.this);
		private String errorMessage = null;
		private ArrayList<String> arrayListOfSecurityQuestion = null;

		@Override
		protected void onPreExecute() {
			Dialog.setCancelable(false);
			Dialog.setTitle(" Please wait ");
			Dialog.setMessage("Loading data... ");
			Dialog.show();
			// The placeholder goes in first, which is why the id list stays one entry shorter than
			// the question list.
			arrayListOfSecurityQuestion = new ArrayList<String>();
			arrayListOfSecurityQuestion.add("Security Question");
			arrayListOfSelectedQuestionID = new ArrayList<String>();
			// Loads the saved user image on the UI thread while the dialog is showing.
			setUserImage();
		}

		@Override
		protected String doInBackground(String... arg) {
			try {
				boolean status1 = new CommonMethods(EditProfileActivity.this)
						.isOnline();
				if (status1) {
					// Each question's text and id are appended together, keeping the two lists
					// paired index by index.
					JsonResponse jsonResponse = webMethods.getSecurityQuestion();
					if (jsonResponse != null) {
						int questionList = jsonResponse.result.question.size();
						if (questionList > 0) {
							for (int i = 0; i < questionList; i++) {
								String securityQuestion = jsonResponse.result.question
										.get(i).security_question;
								String securityQuestionID = jsonResponse.result.question
										.get(i).id;
								arrayListOfSecurityQuestion.add(securityQuestion);
								arrayListOfSelectedQuestionID.add(securityQuestionID);
							}
						} else {
							// A null response, an empty list or an exception all give
							// responseError, offline gives checkNetMessage, and success returns
							// null.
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
		protected void onPostExecute(String errorMessay) {
			Dialog.dismiss();
			// The form is filled and the adapter set even after an error; then the spinner holds
			// only the placeholder.
			setUserDetail();
			ArrayAdapter<String> arrayAdapterOfSecurityQuestion = new ArrayAdapter<String>(
					EditProfileActivity.this, R.layout.simple_spinner_item,
					arrayListOfSecurityQuestion);
			arrayAdapterOfSecurityQuestion.
					setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			arrayAdapterOfSecurityQuestion.notifyDataSetChanged();
			spinner_question.setAdapter(arrayAdapterOfSecurityQuestion);
			// indexOf gives -1 when the stored id is missing, so the selection falls to 0, the
			// placeholder; a stored id at index 1 selects position 2 and lets the listener set
			// selectedQuestion and its id.
			spinner_question.setSelection(arrayListOfSelectedQuestionID
					.indexOf(securityQuestionID)+1);
			if (errorMessay != null)
				new CommonMethods(EditProfileActivity.this).showMessageDialog(errorMessay, null);
			
		}
	}
	
	private class GetDataForProfileUpdateAsyncTaskClass extends AsyncTask<String, Void, String> {

		/**
		 * errorMessay carries the server message on both success and failure; responseStatus is
		 * what onPostExecute uses to tell them apart.
		 */
		private ProgressDialog dialog = null;
		private String errorMessay = null;
		private String responseStatus = "";
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(EditProfileActivity.this);
			dialog.setCancelable(false);
			dialog.setTitle("Please wait...");
			dialog.setMessage("Loading...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... arg) {
			try {
				boolean status = new CommonMethods(EditProfileActivity.this).isOnline();
				if (status) {
					String deviceID = new CommonMethods(EditProfileActivity.this).getDeviceID();
					String userID = new CommonMethods(EditProfileActivity.this).getUserID();
					// Sends the current field values, imageByte (empty when no new image was
					// picked), the account-type string, the chosen question id and the device id.
					JsonResponse jsonResponse = webMethods.getUserProfileUpdate(userID,
									et_Firstname.getText().toString(),
									et_lastname.getText().toString(), getGender(),
									et_profileDescription.getText().toString(),
									imageByte, getAccountType(),
									selectedQuestionID,
									et_SecurityAns.getText().toString(), deviceID);

					if (jsonResponse != null) {
						responseStatus = jsonResponse.result.code;
						if (responseStatus != null) {
							// Only code "200" writes the returned user to the local table; any
							// other code just passes the server message on.
							if (responseStatus.equalsIgnoreCase("200")) {
								saveUserDetails(jsonResponse.result.userdata);
								errorMessay = jsonResponse.result.message;
							} else {
								errorMessay = jsonResponse.result.message;
							}
						} else {
							errorMessay = getString(R.string.responseError);
						}
					} else {
						errorMessay = getString(R.string.responseError);
					}
				} else {
					errorMessay = getString(R.string.checkNetMessage);
				}
			} catch (Exception e) {
				errorMessay = getString(R.string.responseError);
				e.printStackTrace();
			}
			return errorMessay;
		}

		@Override
		protected void onPostExecute(String errorMessay) {
			dialog.dismiss();
			// Success needs both code "200" and a message: it shows a toast, opens the profile and
			// closes this screen; every other case goes to the message dialog.
			if (errorMessay != null && "200".equalsIgnoreCase(responseStatus)) {
				Toast.makeText(EditProfileActivity.this, errorMessay,
						Toast.LENGTH_SHORT).show();
				
				Intent act=new Intent(getApplicationContext(), ProfileActivity.class);
	    		startActivity(act);
				finish();
			} else {
				new CommonMethods(EditProfileActivity.this)
						.showMessageDialog(errorMessay, null);
			}
		}
	}
}
