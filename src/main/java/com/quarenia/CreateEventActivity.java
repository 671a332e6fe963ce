/*
 * Lets the user enter a title, description, location and start and end times, then submits them as
 * a new event in the background. Two time-picker dialogs store the times as zero-padded "HH:mm"
 * strings in startTime and endTime, the same format that validTime parses and the web call sends.
 * The create button runs isValidate, and only if it passes starts
 * GetDataForCreateEventAsyncTaskClass, which calls webMethods.createEvent off the main thread. A
 * "200" response opens a Yes/No dialog that leads either to SearchActivity with the new event ID
 * or back to EventActivity; any other outcome shows a message dialog. The back key and the left
 * title view both return to EventActivity.
 */
package com.quarenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.cyreto.generalclasses.CommonMethods;
import com.cyreto.webservices.JsonResponse;
import com.cyreto.webservices.WebServiceMethods;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Purpose : Activity for creating a new event
 */
public class CreateEventActivity extends Activity {
		
	/**
	 * View references are looked up in onCreate and stay null until then.
	 */
	private TextView title = null;
	private TextView title_left = null;
	private TextView title_right = null;
	private TextView tv_startTime = null;
	private TextView tv_endTime = null;
	private Button btn_create = null;
	private Button btn_startTime = null;
	private Button btn_endTime = null;
	private EditText et_eventTitle = null;
	private EditText et_eventDescription = null;
	private EditText et_Location = null;
	
	/**
	 * Created in onCreate with this activity as context and used only by the background task's
	 * createEvent call.
	 */
	private WebServiceMethods webMethods = null;
	
	/**
	 * An empty string means no start time has been picked yet; otherwise it holds "HH:mm" as
	 * written by mStartTimeSetListener, e.g. "09:05".
	 */
	private String startTime = "";
	/**
	 * Same format as startTime; mEndTimeSetListener sets it back to empty if it is chosen before a
	 * start time exists.
	 */
	private String endTime = "";
	/**
	 * Passed to showTimeDialog to choose the picker and its listener; any other value shows
	 * nothing.
	 */
	static final int START_TIME_DIALOG_ID = 0;
	static final int END_TIME_DIALOG_ID = 1;
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_event);
		
		title = (TextView) findViewById(R.id.title);
		title_left = (TextView) findViewById(R.id.title_left);
		title_right = (TextView) findViewById(R.id.title_right);
		tv_startTime = (TextView) findViewById(R.id.tv_startTime);
		tv_endTime = (TextView) findViewById(R.id.tv_endTime);
		btn_startTime = (Button) findViewById(R.id.startTime);
		btn_endTime = (Button) findViewById(R.id.endTime);
		btn_create = (Button) findViewById(R.id.btn_create);
		
		et_eventTitle = (EditText) findViewById(R.id.et_eventTitle);
		et_eventDescription = (EditText) findViewById(R.id.et_eventDescription);
		et_Location= (EditText) findViewById(R.id.et_Location);
		
		// The title views are null-checked before styling, but title_left later gets a click
		// listener without a check, so the layout must contain it.
		if (title_left != null) {
			title_left.setText("Event");
		}
		if (title_right != null) {
			title_right.setBackgroundDrawable(null);
		}
		if (title != null) {
	    	// Loads the typeface from the app's assets folder each time the activity is created.
	    	Typeface forte = Typeface.createFromAsset(getAssets(), "forte.ttf");
			title.setTypeface(forte);
			title.setText("Create Event");
		}
		
		webMethods = new WebServiceMethods(CreateEventActivity.this);
		
		// The left title view acts as the back action: it starts EventActivity and finishes this
		// activity, so this screen does not stay on the back stack. onKeyDown also reaches it.
		title_left.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Intent act = new Intent(getApplicationContext(), EventActivity.class);
				startActivity(act);
				finish();
			}
		});
		
		btn_create.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap builds a new task instance, because an AsyncTask can run only once.
				if (isValidate()) {
					new GetDataForCreateEventAsyncTaskClass().execute();
				}
			}
		});
		
		btn_startTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimeDialog(START_TIME_DIALOG_ID);
			}
		});
		
		btn_endTime.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showTimeDialog(END_TIME_DIALOG_ID);
			}
		});
		
	    // Each row holds four strings that go to the Toolbar together with class id 3; the third
	    // row, labelled "Event", is the only one with a null first entry.
	    String[][] totalOption = {{"ProfileActivity", "tab1", "Profile", "profile"},
	    						{"SearchActivity", "tab2","Search","search"},
	    						{null, "tab3","Event","event"}};
	    Toolbar tb = new Toolbar(this);
	    tb.setClassId(3);
	    tb.createTabs(totalOption);
	}
    
	/**
	 * Purpose : For EditText field validation
	 */
	private boolean isValidate() {
		// Checks run in order and stop at the first failure, so one tap shows at most one message
		// dialog: title, description, location, start time, end time, then the order of the times.
		// Text fields count as empty when they hold only whitespace; the time checks use the raw
		// strings set by the pickers.
		boolean result = true;
		if (et_eventTitle.getText().toString().trim().length() == 0) {
			new CommonMethods(CreateEventActivity.this).showMessageDialog(getString(R.string.eventTitle), et_eventTitle);
			result = false;
		} else if (et_eventDescription.getText().toString().trim().length() == 0) {
			new CommonMethods(CreateEventActivity.this).showMessageDialog(getString(R.string.eventDescription), et_eventDescription);
			result = false;
		} else if (et_Location.getText().toString().trim().length() == 0) {
			new CommonMethods(CreateEventActivity.this).showMessageDialog(getString(R.string.Location), et_Location);
			result = false;
		} else if (startTime.equals("")) {
			new CommonMethods(CreateEventActivity.this).showMessageDialog(getString(R.string.startTime), et_eventDescription);
			result = false;
		} else if (endTime.equals("")) {
			new CommonMethods(CreateEventActivity.this).showMessageDialog(getString(R.string.endTime), et_Location);
			result = false;
		} else if (!validTime()) {
			new CommonMethods(CreateEventActivity.this).showMessageDialog(getString(R.string.validTime), et_Location);
			result = false;
		}
		return result;
	}
	
	/**
	 * Purpose : For Showing event dialog with 2 options (Yes & No)
	 */
	private void showEventDialog(String textMsg, final String eventID) {
		// Builds the dialog from the alert_dialog_view layout with its title hidden and textMsg as
		// the body.
		AlertDialog.Builder messageStringBuilder = new AlertDialog.Builder(this);
		LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = factory.inflate(R.layout.alert_dialog_view, null);
		TextView title = (TextView) layout.findViewById(R.id.title);
		TextView message = (TextView) layout.findViewById(R.id.message);
		title.setVisibility(View.GONE);
		message.setText(textMsg);
		messageStringBuilder.setView(layout);
		
		// The dialog is not cancelable, so it closes only through Yes or No, and both finish this
		// activity.
		messageStringBuilder.setCancelable(false)
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Yes passes this activity's name and the server-issued event ID on to
				// SearchActivity.
				Intent act = new Intent(getApplicationContext(), SearchActivity.class);
				act.putExtra("activityName", "CreateEventActivity");
				act.putExtra("eventID", eventID);
				startActivity(act);
				finish();
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				Intent act = new Intent(getApplicationContext(), EventActivity.class);
				startActivity(act);
				finish();
			}
		});
		AlertDialog alertDialog = messageStringBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Purpose : For showing respective time PickerDialog.
	 * @param: ID of picker
	 */
	private void showTimeDialog(int id) {
    	// The picker starts at the current hour and minute of the device clock unless a time has
    	// already been picked.
    	Calendar cal = Calendar.getInstance();
		int hour = cal.get(Calendar.HOUR_OF_DAY);
	    int minute = cal.get(Calendar.MINUTE);
	    if (id == START_TIME_DIALOG_ID) {
	    	if (!startTime.equals("")) {
	    		// Splits the stored "HH:mm" at the colon: for "09:05", indexOf gives 2, hour is
	    		// parseInt("09") = 9 and minute is parseInt("05") = 5.
	    		hour = Integer.parseInt(startTime.substring(0, startTime.indexOf(":")));
	    		minute = Integer.parseInt(startTime.substring(startTime.indexOf(":")+1, startTime.length()));
	    	}
	    	// false selects the 12-hour display; the listener still receives hourOfDay from 0 to
	    	// 23.
	    	new TimePickerDialog(this, mStartTimeSetListener, hour, minute, false).show();
	    } else if (id == END_TIME_DIALOG_ID) {
	    	if(!endTime.equals("")) {
	    		hour = Integer.parseInt(endTime.substring(0, endTime.indexOf(":")));
	    		minute = Integer.parseInt(endTime.substring(endTime.indexOf(":")+1, endTime.length()));
	    	}
	    	new TimePickerDialog(this, mEndTimeSetListener, hour, minute, false).show();
	    }
    }
    
	/**
	 * Purpose : For time picker listener
	 */
    private TimePickerDialog.OnTimeSetListener mStartTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			String hour = "";
			String min = "";
			// Pads both parts to two digits, so hourOfDay 7 and minute 5 become "07:05", which
			// matches the "HH:mm" pattern that validTime parses.
			if (hourOfDay < 10) {
				hour = "0" + String.valueOf(hourOfDay);
			} else {
				hour = String.valueOf(hourOfDay);
			}
			if (minute < 10) {
				min = "0" + String.valueOf(minute);
			} else {
				min = String.valueOf(minute);
			}
			startTime = hour + ":" + min;
			tv_startTime.setText(startTime);
		}
	};
	
	/**
	 * Purpose : For time picker listener
	 */
    private TimePickerDialog.OnTimeSetListener mEndTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			String hour = "";
			String min = "";
			if (hourOfDay < 10) {
				hour = "0" + String.valueOf(hourOfDay);
			} else {
				hour = String.valueOf(hourOfDay);
			}
			if (minute < 10) {
				min = "0" + String.valueOf(minute);
			} else {
				min = String.valueOf(minute);
			}
			// Stored before the start-time check so that validTime can compare against it.
			endTime = hour + ":" + min;
			// An end time picked with no start time is discarded and a prompt is shown. Otherwise
			// the end time is kept and displayed even when it is earlier than the start, with only
			// a toast; isValidate then blocks submission until it is changed.
			if (!startTime.equals("")) {
				if (!validTime()) {
					Toast.makeText(CreateEventActivity.this, getString(R.string.validTime), Toast.LENGTH_SHORT).show();
				}
				tv_endTime.setText(endTime);
			}else {
				endTime = "";
				Toast.makeText(CreateEventActivity.this, getString(R.string.startTime), Toast.LENGTH_SHORT).show();
			}
		}
	};
	
	/**
	 * Purpose : For validating endTime is not before startTime 
	 */
	private boolean validTime() {
		// Both strings are parsed with "HH:mm", so they compare by time of day alone, and equal
		// times count as valid. For "09:30" against "11:00", compareTo gives -1 and the result is
		// true. If either string fails to parse, the stack trace is printed and false is returned.
		boolean timeMatch = false;
		String pattern = "HH:mm";
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		try {
			Date dateStart = sdf.parse(startTime);
			Date dateEnd = sdf.parse(endTime);
			int valid = dateStart.compareTo(dateEnd);
			
			if (valid == -1 || valid == 0) {
				timeMatch = true;
			} else {
				timeMatch = false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return timeMatch;
	}
	
	/**
	 * Purpose : For performing back press of the Activity 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super is called for every key. Only the back key is redirected to the left title view's
		// click, which returns to EventActivity, and true is returned only in that case.
		super.onKeyDown(keyCode, event);
		boolean handled = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			title_left.performClick();
			handled = true;
		}
		return handled;
	}
	
	/**
	 * Purpose : AsyncTask class for creating the event on the web server.
	 */
    private class GetDataForCreateEventAsyncTaskClass extends AsyncTask<String, Void, String>{
    	
		/**
		 * Holds the server's message as the text of the success dialog when the status is "200",
		 * and the error text otherwise.
		 */
		private String errorMessage = null;
		private String responseStatus = null;
		private ProgressDialog dialog = null;
		/**
		 * Stays empty until a "200" response supplies new_event.id.
		 */
		private String eventID = "";
		
    	/**
		 * Purpose : For Showing progress dialog to user till the work is done in background.
		 */
		protected void onPreExecute() {
			// The progress dialog is not cancelable, so the user waits until onPostExecute
			// dismisses it.
			dialog = new ProgressDialog(CreateEventActivity.this);
			dialog.setCancelable(false);
			dialog.setTitle("Please wait...");
			dialog.setMessage("Loading...");
			dialog.show();
		}
		
		@Override
		protected String doInBackground(String... arg) { 
			// Runs on a worker thread and reads the EditText contents and time fields directly.
			// The server's message is used for any response with a code; a generic response error
			// is used when the response or its code is null or anything throws; a network message
			// is used when offline.
			try {
				if (new CommonMethods(CreateEventActivity.this).isOnline()) {
					// The user ID, the event date and the device ID come from CommonMethods, not
					// from this screen.
					JsonResponse jsonResponse = webMethods.createEvent(
							new CommonMethods(CreateEventActivity.this).getUserID(),
							et_eventTitle.getText().toString(), 
							et_eventDescription.getText().toString(), 
							et_Location.getText().toString(), 
							new CommonMethods(CreateEventActivity.this).getDateSelected(), 
							startTime, endTime, 
							new CommonMethods(CreateEventActivity.this).getDeviceID());
					if(jsonResponse != null) {
						responseStatus = jsonResponse.result.code;
						if (responseStatus != null) {
							// The code is compared as a string, ignoring case, and only "200"
							// reads the new event's ID.
							if (responseStatus.equalsIgnoreCase("200")) {
								eventID = jsonResponse.result.new_event.id;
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
				errorMessage = getString(R.string.responseError);
				e.printStackTrace();
			}
			return errorMessage;
		}
		
		@Override
	    protected void onPostExecute(String result) {
			 // The branch tests the responseStatus field rather than the returned string, and
			 // calling equalsIgnoreCase on the literal avoids a NullPointerException when the
			 // status is null. A "200" with a message opens the Yes/No dialog; every other case
			 // shows a message dialog with no view attached.
			 dialog.dismiss();
			 if (errorMessage != null) {
				if ("200".equalsIgnoreCase(responseStatus)) {
					showEventDialog(errorMessage, eventID);
				} else {
					new CommonMethods(CreateEventActivity.this).showMessageDialog(errorMessage, null);
				}
			 } else {
				 new CommonMethods(CreateEventActivity.this).showMessageDialog(errorMessage, null);
			 }
	    }
	}
}
