/*
 * Lets a user recover a password by giving an email, a security question and its answer. onCreate
 * wires the views and starts a background load of the question list. That load fills the spinner
 * and a parallel list of question IDs kept in an activity field. Picking a spinner row stores the
 * matching question text and ID. The submit button runs isValidate, then a second background task
 * sends the email, chosen ID, answer and device ID to the web service and shows the reply in a
 * dialog tied to LoginActivity. The back key and the left title both close this screen and open
 * LoginActivity.
 */
package com.quarenia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.cyreto.generalclasses.CommonMethods;
import com.cyreto.webservices.JsonResponse;
import com.cyreto.webservices.WebServiceMethods;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ForgotPasswordActivity extends Activity {

	private View.OnClickListener btn_submitClick = null;
	private View.OnClickListener title_back_click_listener = null;
	private Button btn_submit = null;
	private TextView title = null;
	private TextView title_left = null;
	private TextView title_right = null;
	private Spinner spinner_question = null;
	private EditText et_email = null;
	private EditText et_securityAns = null;
	private Pattern emailPattern;
	/**
	 * Compiled once in onCreate, while the matcher is replaced on every emailValidate call, so the
	 * two are only read together inside that method.
	 */
	private Matcher emailMatcher;
	private WebServiceMethods webMethods = null;
	/**
	 * Question IDs in server order: ID index i belongs to spinner position i + 1, because position
	 * 0 holds the placeholder row. The question-loading task rebuilds this list.
	 */
	private ArrayList<String> arrayListOfSelectedQuestionID = null;
	/**
	 * Empty when the placeholder row is selected; isValidate treats an empty value as no question
	 * chosen.
	 */
	private String selectedQuestion = "";
	/**
	 * The text before the @ is letters, digits, underscores and hyphens in dot-separated runs. The
	 * domain is dot-separated alphanumeric labels ending in a label of two or more letters.
	 * matches() is used, so the whole input must fit.
	 */
	private static final String EMAIL_PATTERN = "^[_A-Za-z0-9-]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
	/**
	 * The ID sent to the forgot-password service; only a real question row, not the placeholder,
	 * sets it.
	 */
	private String selectedQuestionID = "";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.forgot_password);

		title = (TextView) findViewById(R.id.title);
		title_left = (TextView) findViewById(R.id.title_left);
		title_right = (TextView) findViewById(R.id.title_right);
		spinner_question = (Spinner) findViewById(R.id.spinner_ques);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		et_email = (EditText) findViewById(R.id.et_email);
		et_securityAns = (EditText) findViewById(R.id.et_securityAns);

		if (title_left != null) {
			title_left.setText("Login");
		}

		if (title_right != null) {
			title_right.setBackgroundDrawable(null);
		}

		if (title != null) {
			Typeface forte = Typeface.createFromAsset(this.getAssets(),
					"forte.ttf");
			title.setTypeface(forte);
			title.setText("Forgot Password");
		}

		// Must exist before the question task starts, because that task's doInBackground calls
		// getSecurityQuestion on it.
		webMethods = new WebServiceMethods(this);

		// regular expression
		emailPattern = Pattern.compile(EMAIL_PATTERN);

		// Get the list security question
		new GetDataForSecurityQuestionAsyncTaskClass().execute();

		// The loader's onPostExecute calls setSelection(0), which can report position 0 here and
		// so leaves selectedQuestion empty until the user picks a row.
		spinner_question
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parentView,
							View selectedItemView, int position, long id) {

						if (position > 0) {
							ArrayAdapter<String> securityQuestionAdapter = (ArrayAdapter<String>) parentView
									.getAdapter();
							selectedQuestion = securityQuestionAdapter
									.getItem(position);

							// Position p maps to ID index p - 1 because of the placeholder; for
							// example, the second real question sits at position 2 and reads ID
							// index 1.
							selectedQuestionID = arrayListOfSelectedQuestionID
									.get(position - 1);
							Log.i("selectedQuestion", selectedQuestion);
							Log.i("selectedQuestionID", selectedQuestionID);
						} else {
							// Choosing the placeholder again clears the text so that validation
							// rejects the form.
							selectedQuestion = "";
						}
					}

					public void onNothingSelected(AdapterView<?> parentView) {

					}
				});

		title_back_click_listener = new View.OnClickListener() {

			public void onClick(View v) {
				// Returns to login by closing this screen and starting LoginActivity from the
				// application context.
				ForgotPasswordActivity.this.finish();
				Intent act = new Intent(ForgotPasswordActivity.this
						.getApplicationContext(), LoginActivity.class);
				startActivity(act);

			}
		};

		// onKeyDown reuses this listener through performClick, so the back key and the left title
		// take one path.
		title_left.setOnClickListener(title_back_click_listener);

		btnSubmitClick();
	}

	private void btnSubmitClick() {
		btn_submitClick = new View.OnClickListener() {

			public void onClick(View v) {

				// The request runs only when every field passes; otherwise isValidate has already
				// shown the reason.
				if (isValidate()) {

					new GetDataForForgotPasswordAsyncTaskClass().execute();
				}

			}
		};

		btn_submit.setOnClickListener(btn_submitClick);

	}

	/*
	 * This method checks whether the given email id, security question and
	 * answer are valid or not and returns boolean value
	 */
	private boolean isValidate() {

		boolean validate = true;

		// The checks run in order and stop at the first failure, so at most one dialog appears.
		// The email is trimmed for the empty test but matched untrimmed, so leading or trailing
		// spaces fail the pattern check.
		if (et_email.getText().toString().trim().length() == 0) {
			new CommonMethods(this).showMessageDialog(
					getString(R.string.emailValidate), et_email);
			validate = false;

		} else if (!emailValidate(et_email.getText().toString())) {
			new CommonMethods(this).showMessageDialog(
					getString(R.string.emailPatternValidate), et_email);
			validate = false;

		} else if (selectedQuestion.equalsIgnoreCase("")) {
			// Passes no view, unlike the other checks, because the spinner has no text field.
			new CommonMethods(this).showMessageDialog(
					getString(R.string.securityQuestionValidate), null);
			validate = false;

		} else if (et_securityAns.getText().toString().trim().length() == 0) {
			new CommonMethods(this).showMessageDialog(
					getString(R.string.securityAnswerValidate), et_securityAns);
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
	 * This method overrides onKeyDown method of activity
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The superclass sees every key, but only back is consumed: it returns true after routing
		// through the left title's listener.
		super.onKeyDown(keyCode, event);
		boolean decision = false;
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_BACK:
			title_left.performClick();
			decision = true;
			break;
		}
		return decision;
	}

	/* This asynctask used for get data for Security Question */
	private class GetDataForSecurityQuestionAsyncTaskClass extends
			AsyncTask<String, Void, String> {

		/**
		 * A non-cancelable dialog blocks the screen while the questions load.
		 */
		private ProgressDialog Dialog = new ProgressDialog(
				ForgotPasswordActivity.this);
		private String errorMessage = null;
		private ArrayList<String> arrayListOfSecurityQuestion = null;

		@Override
		protected void onPreExecute() {
			Dialog.setCancelable(false);
			Dialog.setTitle(" Please wait ");
			Dialog.setMessage("Loading data... ");
			Dialog.show();

			// Both lists restart here on the UI thread before doInBackground appends to them. The
			// text list begins with the placeholder and the ID list begins empty, so they stay one
			// apart.
			arrayListOfSecurityQuestion = new ArrayList<String>();
			arrayListOfSecurityQuestion.add("Security Question");
			arrayListOfSelectedQuestionID = new ArrayList<String>();
		}

		@Override
		protected String doInBackground(String... arg) {

			try {

				// Being offline, an empty or null reply and an exception all end in one error
				// string; a null return means questions were added.
				if (new CommonMethods(ForgotPasswordActivity.this).isOnline()) {

					JsonResponse jsonResponse = webMethods
							.getSecurityQuestion();

					if (jsonResponse != null) {
						int questionList = jsonResponse.result.question.size();

						if (questionList > 0) {

							for (int i = 0; i < questionList; i++) {
								String securityQuestion = jsonResponse.result.question
										.get(i).security_question;

								String securityQuestionID = jsonResponse.result.question
										.get(i).id;
								arrayListOfSecurityQuestion
										.add(securityQuestion);
								arrayListOfSelectedQuestionID
										.add(securityQuestionID);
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
			Dialog.dismiss();
			// The adapter is built even after an error. It then holds only the placeholder row, so
			// validation cannot pass the question step.
			if (errorMessage != null)
				new CommonMethods(ForgotPasswordActivity.this).showMessageDialog(errorMessage, null);
			ArrayAdapter<String> arrayAdapterOfSecurityQuestion = new ArrayAdapter<String>(
					ForgotPasswordActivity.this,
					R.layout.simple_spinner_item, arrayListOfSecurityQuestion);
			arrayAdapterOfSecurityQuestion
					.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			arrayAdapterOfSecurityQuestion.notifyDataSetChanged();
			spinner_question.setAdapter(arrayAdapterOfSecurityQuestion);
			spinner_question.setSelection(0);

		}
	}

	private class GetDataForForgotPasswordAsyncTaskClass extends
			AsyncTask<String, Void, String> {

		private String errorMessage = null;
		private ProgressDialog dialog = null;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ForgotPasswordActivity.this);
			dialog.setCancelable(false);
			dialog.setTitle("Please wait...");
			dialog.setMessage("Loading...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... arg) {

			try {
				if (new CommonMethods(ForgotPasswordActivity.this).isOnline()) {

					// Field values are read here on the background thread, at the time the task
					// runs.
					JsonResponse jsonResponse = webMethods.forgotPassword(
							et_email.getText().toString(),
							selectedQuestionID,
							et_securityAns.getText().toString(),
							new CommonMethods(ForgotPasswordActivity.this)
									.getDeviceID());

					if (jsonResponse != null) {
						String responseStatus = jsonResponse.result.code;
						if (responseStatus != null) {
							// Code 200 and any other code both show the server's message; only a
							// missing reply or code falls back to the generic error.
							if (responseStatus.equalsIgnoreCase("200")) {
								errorMessage = jsonResponse.result.message;
							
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
				// An exception here leaves errorMessage null, so onPostExecute shows no dialog.
				e.printStackTrace();
			}

			return errorMessage;
		}

		@Override
		protected void onPostExecute(String result) {

			dialog.dismiss();
			// Reads the task's field, which holds the same value doInBackground returned. The
			// dialog is given LoginActivity.class for what follows it.
			if (errorMessage != null) {

				new CommonMethods(ForgotPasswordActivity.this)
						.showMessageDialogForInteraction(errorMessage,
								LoginActivity.class);

			} 

		}

	}
}
