/*
 * Lets a signed-in user change their password. onCreate wires the title bar and the submit button,
 * and isValidate checks the three fields in order. Only a form that passes starts the background
 * task, which sends the stored user ID, the current and new passwords and the device ID to the
 * reset web method. The task keeps the server's code and message in its own fields. onPostExecute
 * reads those fields: a "200" code shows the message as a toast and returns to
 * EditProfileActivity, and any other result shows it in a dialog. The title's left button and the
 * back key both finish this screen and reopen EditProfileActivity.
 */
package com.quarenia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cyreto.generalclasses.CommonMethods;
import com.cyreto.webservices.JsonResponse;
import com.cyreto.webservices.WebServiceMethods;

public class ResetPasswordActivity extends Activity {
	
	private TextView title,title_left,title_right;
	private Button btn_submit;
	private EditText et_currentPassword,et_newPassword,et_confirmPassword;
	
	 /**WebServiceMethods Class refernce*/
	private WebServiceMethods webMethods = null;
	
	/**
	 * Call when the activity is first created.
	 */ 
	@Override
	  protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reset_password);
		title = (TextView) findViewById(R.id.title);
		title_left = (TextView) findViewById(R.id.title_left);
		title_right = (TextView) findViewById(R.id.title_right);
		btn_submit = (Button) findViewById(R.id.btn_submit);
		
		et_currentPassword = (EditText) findViewById(R.id.et_currentPassword);
		et_newPassword = (EditText) findViewById(R.id.et_newPassword);
		et_confirmPassword = (EditText) findViewById(R.id.et_confirmPassword);
		
		if(title_left!=null)
			title_left.setText("Update");
		
		// Clears the right title view's background; it gets no click listener here, so it has no
		// action on this screen.
		if(title_right!=null)
			title_right.setBackgroundDrawable(null);
		
		if(title!=null)
		{
			// The font is loaded from the app's assets each time the screen is created;
			// createFromAsset throws if the file is absent.
			Typeface forte=Typeface.createFromAsset(getAssets(),"forte.ttf");    //changing font of title
			title.setTypeface(forte);
			title.setText("Change Password");
		}
		// The background task reads webMethods, so it must be assigned before the submit button
		// can start a request.
		webMethods = new WebServiceMethods(this);		
				//Title left button returns to the edit profile screen
		title_left.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					// Finishing before starting EditProfileActivity takes this screen off the back
					// stack, so back from the profile screen does not return here.
					finish();
					Intent act = new Intent(getApplicationContext(),EditProfileActivity.class);
					startActivity(act);				
				}
			});
		
		btn_submit.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				// No request is sent unless every check passes.
				if (isValidate()) {
					new GetDataForForgotPasswordAsyncTaskClass().execute();
				}				
			}
		});						  
	}
	
	/**
	 * Validation check method for password details.
	 */
	private boolean isValidate(){
		boolean validate = true;
		
		// The checks run in a fixed order and stop at the first failure, so only one dialog
		// appears; with an empty current password, no problem with the new password is reported
		// yet.
		if(et_currentPassword.getText().toString().trim().length()==0){
			validate=false;
			new CommonMethods(ResetPasswordActivity.this).showMessageDialog(getString(R.string.currentPasswordValidate), et_currentPassword);
		}else if(et_newPassword.getText().toString().trim().length()==0){
			validate=false;
			new CommonMethods(ResetPasswordActivity.this).showMessageDialog(getString(R.string.newPasswordValidate), et_newPassword);
		}else if(et_newPassword.getText().toString().trim().length() < 6){
			validate=false;
			new CommonMethods(ResetPasswordActivity.this).showMessageDialog(getString(R.string.passwordLimitValidate), et_newPassword);
		}else if(et_confirmPassword.getText().toString().trim().length()==0){
			validate=false;
			new CommonMethods(ResetPasswordActivity.this).showMessageDialog(getString(R.string.confirmPasswordValidate), et_confirmPassword);
		}else if(!et_newPassword.getText().toString().equals(et_confirmPassword.getText().toString())){
			validate=false;
			new CommonMethods(ResetPasswordActivity.this).showMessageDialog(getString(R.string.newPasswordMatchValidate), et_confirmPassword);
		}
		
		return validate;
		
	}
	
	/**
	 * This is Asyntask class to send the password change to the server in asyntask
	 */
	private class GetDataForForgotPasswordAsyncTaskClass extends AsyncTask<String,Void,String> {
		
		/** For storing error message of web service if any. **/
		private String errorMessage = null;
		
		/** For storing error code of web service if any. **/
		private String responseStatus = "";
		
		/** for showing the progress while downloading the data from web service. **/
		private ProgressDialog dialog = null;
		
		/**
    	 * This method shows the dialog with wait message.
    	 */
    	@Override
        protected void onPreExecute() {			
			// A dialog that cannot be cancelled keeps the user from resubmitting or leaving while
			// the request runs.
			dialog = new ProgressDialog(ResetPasswordActivity.this);
			dialog.setCancelable(false);
			dialog.setTitle("Please wait...");
			dialog.setMessage("Loading...");
			dialog.show();			
        }
    	
    	/**
    	 * This method runs in background calling the WebServiceMethods function for downloading the data from web service through http
    	 */
        @Override
        protected String doInBackground(String... arg) {
        	try{
		        	// When the device is offline, no request is made and the check-network message
		        	// becomes the result.
		        	if(new CommonMethods(ResetPasswordActivity.this).isOnline()){
		        		// The passwords are read from the EditTexts on the background thread and
		        		// sent as typed, without trimming.
		        		JsonResponse jsonResponse = webMethods.resetPassword(new CommonMethods(ResetPasswordActivity.this).getUserID(),et_currentPassword.getText().toString(), et_newPassword.getText().toString(),new CommonMethods(ResetPasswordActivity.this).getDeviceID());		        		
		        		if (null != jsonResponse) {							
		        			// responseStatus stays "" unless a response arrives, so a missing
		        			// response can never pass the "200" test in onPostExecute.
		        			responseStatus = jsonResponse.result.code;
		        			 if (null !=responseStatus) {								
		        				// Both branches store the server message; only responseStatus
		        				// later separates success from failure.
		        				if(responseStatus.equalsIgnoreCase("200")){
		        					errorMessage =  jsonResponse.result.message;
		        				}else{
		        					errorMessage = jsonResponse.result.message;
		        				}		         			
		        			}else{
		        				errorMessage = getString(R.string.responseError);
		        			}
		        		} else {
		        			errorMessage = getString(R.string.responseError);
		        		}			        	
		        	} else {
		        		errorMessage = getString(R.string.checkNetMessage);
		        	}
        	} catch (Exception e) {
        		// Any exception, for example from a response with no result object, becomes the
        		// generic response error.
        		errorMessage = getString(R.string.responseError);
	        	e.printStackTrace();
        	}  
        	return errorMessage;
        }
          
        
        /**
    	 * This method dismisses the progress dialog and shows the result.
    	 */
        @Override
        protected void onPostExecute(String result) {
        	dialog.dismiss();        	
	        // Success needs a message and the code "200". A "200" with a null message goes to the
	        // dialog branch, and "500" with a message shows that message in a dialog.
	        if(null != errorMessage && "200".equalsIgnoreCase(responseStatus)){	        	
	        		Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
	        		Intent act = new Intent(getApplicationContext(),EditProfileActivity.class);
					startActivity(act);
					finish();
	        } else {
	        	// No view is passed because the failure is not tied to one field.
	        	new CommonMethods(ResetPasswordActivity.this).showMessageDialog(errorMessage, null);
	        }
	        
        } 
	
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // super is called for every key, but only the back key is consumed. It runs the title
	    // button's handler, so both ways out behave the same.
	    super.onKeyDown(keyCode, event);
	    if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
	    {
	    	title_left.performClick();
	    	return true;
	    }
	    
	    // Other keys report false whatever super returned.
	    return false;
	}

}
