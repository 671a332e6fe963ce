/*
 * Shows the current user's created, accepted or pending events, fetched from a web service, and
 * lets the user act on them. onCreate reads the event type from the launching Intent, sets the
 * title and three date-range buttons, then starts GetDataForEventListFromServerAsyncTaskClass.
 * That task calls webMethods on a background thread and hands the copied Events to a list adapter.
 * Tapping a created event opens its details; tapping a pending one asks whether to join, and the
 * answer goes to the server through EventInvitationActionAsyncTaskClass, with a yes also writing a
 * calendar entry and a 15-minute reminder. The shared eventType field decides both what the server
 * is asked for and what a tap does.
 */
package com.quarenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyreto.generalclasses.CommonMethods;
import com.cyreto.generalclasses.EventListAdapder;
import com.cyreto.jasonclasses.Events;
import com.cyreto.webservices.JsonResponse;
import com.cyreto.webservices.WebServiceMethods;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ViewEventActivity extends Activity {

	private TextView title, title_left, title_right;
	private ListView listView;
	/**
	 * Starts empty so the equals checks work when the Intent has no extra; an empty value gets the
	 * "Pending Events" title but, not being "PENDING", still shows the range buttons.
	 */
	private String eventType = "";
	/**
	 * Must be set before any fetch task runs, since both tasks call it from doInBackground;
	 * onCreate creates it before the first execute.
	 */
	private WebServiceMethods webMethods = null;
	/**
	 * The selected range button gets dark red text and is made unclickable, so tapping it again
	 * cannot re-send the same request.
	 */
	private Button btn_today,btn_7days,btn_30days;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_event);

		title = (TextView) findViewById(R.id.title);
		title_left = (TextView) findViewById(R.id.title_left);
		title_right = (TextView) findViewById(R.id.title_right);
		listView = (ListView) findViewById(R.id.listview);

		btn_today = (Button) findViewById(R.id.btn_today);
		btn_7days = (Button) findViewById(R.id.btn_7days);
		btn_30days = (Button) findViewById(R.id.btn_30days);

		// To get the arguments from Intent
		if (getIntent().hasExtra("eventType")) {
			eventType = getIntent().getStringExtra("eventType");
		}

		if (title_left != null)
			title_left.setText("Event");
		if (title_right != null)
			title_right.setBackgroundDrawable(null);

		if (title != null) {
			// Getting custom font "forte.ttf" from the assets folder
			Typeface forte = Typeface.createFromAsset(getAssets(), "forte.ttf");
			title.setTypeface(forte);
			// Any type other than CREATED or ACCEPTED, including empty, is titled as pending.
			if (eventType.equals("CREATED")) {
				title.setText("Created Events");
			} else if (eventType.equals("ACCEPTED")) {
				title.setText("Accepted Events");
			} else {
				title.setText("Pending Events");
			}

		}
		
		// title_left acts as the back action: it closes this screen and opens EventActivity;
		// onKeyDown sends the back key here too.
		title_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
				Intent act = new Intent(ViewEventActivity.this, EventActivity.class);
				startActivity(act);
			}
		});
		
		
		btn_today.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				btn_today.setClickable(false);
				btn_7days.setClickable(true);
				btn_30days.setClickable(true);
				
				btn_today.setTextColor(getResources().getColor(R.color.dark_red));
				btn_7days.setTextColor(getResources().getColor(R.color.white));
				btn_30days.setTextColor(getResources().getColor(R.color.white));
				
				// Today passes the date string from CommonMethods.getDate, while the other buttons
				// pass day counts "7" and "30"; the task sends the value to viewEvent unchanged as
				// dateRange.
				new GetDataForEventListFromServerAsyncTaskClass().execute(new CommonMethods(ViewEventActivity.this).getDate());
			}
		});
		
		btn_7days.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btn_7days.setClickable(false);
				btn_today.setClickable(true);
				btn_30days.setClickable(true);
				
				btn_7days.setTextColor(getResources().getColor(R.color.dark_red));
				btn_today.setTextColor(getResources().getColor(R.color.white));
				btn_30days.setTextColor(getResources().getColor(R.color.white));
				
				new GetDataForEventListFromServerAsyncTaskClass().execute("7");
			}
		});
		
		btn_30days.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btn_30days.setClickable(false);
				btn_7days.setClickable(true);
				btn_today.setClickable(true);
				
				btn_30days.setTextColor(getResources().getColor(R.color.dark_red));
				btn_today.setTextColor(getResources().getColor(R.color.white));
				btn_7days.setTextColor(getResources().getColor(R.color.white));
				
				new GetDataForEventListFromServerAsyncTaskClass().execute("30");
			}
		});

		webMethods = new WebServiceMethods(ViewEventActivity.this);

		// Pending events are always fetched over "365" with the range buttons hidden; other types
		// start from CommonMethods.getDateSelected and show the buttons.
		if(eventType.equals("PENDING")){
			new GetDataForEventListFromServerAsyncTaskClass().execute("365");
			btn_today.setVisibility(View.GONE);
			btn_7days.setVisibility(View.GONE);
			btn_30days.setVisibility(View.GONE);
		}else{
			new GetDataForEventListFromServerAsyncTaskClass().execute(new CommonMethods(ViewEventActivity.this).getDateSelected());
			btn_today.setVisibility(View.VISIBLE);
			btn_7days.setVisibility(View.VISIBLE);
			btn_30days.setVisibility(View.VISIBLE);
		}

		// Each row gives Toolbar the four strings for one tab; the third row, Event, is the one
		// with no activity name, matching setClassId(3).
		String[][] totalOption = {
				{ "ProfileActivity", "tab1", "Profile", "profile" },
				{ "SearchActivity", "tab2", "Search", "search" },
				{ null, "tab3", "Event", "event" }
		};

		Toolbar tb = new Toolbar(ViewEventActivity.this);
		tb.setClassId(3);
		tb.createTabs(totalOption);

	}
	// ////////////// AsyncTask class for fetching the event list from the server
	// //////////////////
	private class GetDataForEventListFromServerAsyncTaskClass extends
	AsyncTask<String, Void, Boolean> {

		/**
		 * errorMessage stays null on success; together with eventListCount it tells onPostExecute
		 * which message, if any, to show.
		 */
		private String errorMessage = null;
		private int eventListCount = 0;

		private ProgressDialog Dialog = new ProgressDialog(ViewEventActivity.this);
		/**
		 * Stays null when the device is offline; onPostExecute still hands it to the adapter.
		 */
		private ArrayList<Events> eventsListListGetSet = null;

		@Override
		protected void onPreExecute() {

			Dialog.setCancelable(false);
			Dialog.setTitle(" Please wait ");
			Dialog.setMessage("Loading data... ");
			Dialog.show();

		}

		@Override
		protected Boolean doInBackground(String... arg) {
			try {
				// The network check comes first, so an offline device never builds the list or
				// calls the server.
				if (new CommonMethods(ViewEventActivity.this).isOnline()) {

					String dateRange = arg[0];
					eventsListListGetSet = new ArrayList<Events>();

					// viewEvent runs synchronously on this background thread with user id, event
					// type, range and device id.
					JsonResponse jsonResponse = webMethods.viewEvent(new CommonMethods(
							ViewEventActivity.this).getUserID(),eventType,dateRange,
							new CommonMethods(ViewEventActivity.this).getDeviceID());

					if (jsonResponse != null) {
						String responseStatus = jsonResponse.result.code;
						if (responseStatus != null) {
							// The code is compared as the string "200"; any other code turns the
							// server's own message into the error shown later.
							if (responseStatus.equalsIgnoreCase("200")) {
								eventListCount = jsonResponse.result.events.size();
								if (eventListCount > 0) {
									for (int i = 0; i < eventListCount; i++) {
										// Copies the ten fields into fresh Events objects; for
										// example, a "200" reply with three events yields a list
										// of three, eventListCount 3, and no dialog.
										Events events = new Events();
										events.id = jsonResponse.result.events.get(i).id;
										events.user_id = jsonResponse.result.events.get(i).user_id;
										events.first_name = jsonResponse.result.events.get(i).first_name;
										events.last_name = jsonResponse.result.events.get(i).last_name;
										events.subject = jsonResponse.result.events.get(i).subject;
										events.description = jsonResponse.result.events.get(i).description;
										events.location = jsonResponse.result.events.get(i).location;
										events.date = jsonResponse.result.events.get(i).date;
										events.start_time = jsonResponse.result.events.get(i).start_time;
										events.end_time = jsonResponse.result.events.get(i).end_time;

										eventsListListGetSet.add(events);
									}
								}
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
				// Any exception from the request or from reading the reply ends as the generic
				// responseError; events copied before the failure are still shown.
				errorMessage = getString(R.string.responseError);
				e.printStackTrace();
			}
			// This always returns true, so results travel through errorMessage and eventListCount.
			return true;
		}

		@Override
		protected void onPostExecute(final Boolean result) {

			// The progress dialog was made non-cancelable, so it must be dismissed here on every
			// path.
			Dialog.dismiss();

			// A new adapter replaces the old list on each fetch, and the item listener is set
			// again each time.
			EventListAdapder adapter = new EventListAdapder(ViewEventActivity.this, eventsListListGetSet);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			listView.setOnItemClickListener(new  AdapterView.OnItemClickListener() {
				public void onItemClick(  AdapterView<?> parent, View view, int position, long id) {
                    // Reads the item from the adapter attached at tap time, so a tap after a later
                    // fetch sees the newest list.
                    EventListAdapder adapter = (EventListAdapder) parent.getAdapter();
                    Events eventsList  = adapter.getItem(position);
                    // Only CREATED and PENDING react to taps; accepted events open nothing.
                    if(eventType.equals("CREATED")){
                    	Intent act = new Intent(getApplicationContext(),EventDetailsActivity.class);
                		act.putExtra("eventsList", eventsList);
                		act.putExtra("eventType", eventType);
                		startActivity(act);	
                		finish();
                		
                    }else if(eventType.equals("PENDING")){
                    	// The event's id is passed on as the invitation id sent with the answer.
                    	showMessageDialog(getString(R.string.joinEventMessage),eventsList.id,eventsList);
                    }
					
                    
				}
			});

			// An error takes priority over the empty-list message: offline, errorMessage is set
			// and eventListCount is 0, yet only the network message appears.
			if (errorMessage != null) {
				new CommonMethods(ViewEventActivity.this)
				.showMessageDialog(errorMessage, null);
			} else if(eventListCount == 0){
				new CommonMethods(ViewEventActivity.this).showMessageDialog(getString(R.string.noRecordFound), null);
			}

		}
	}

	/**
	 * Sends an accept or reject answer for one invitation; arguments are the action first, then
	 * the invitation id.
	 */
	private class EventInvitationActionAsyncTaskClass extends
	AsyncTask<String, Void, String> {

		private ProgressDialog dialog = null;
		/**
		 * status becomes "1" only on a "200" reply; errorMessage then holds the server's success
		 * text rather than an error.
		 */
		private String errorMessage = null,status = "";

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(ViewEventActivity.this);
			dialog.setCancelable(false);

			dialog.setTitle("Please wait...");
			dialog.setMessage("Loading...");

			dialog.show();

		}

		@Override
		protected String doInBackground(String... arg) {

			try {
				if (new CommonMethods(ViewEventActivity.this).isOnline()) {

					String action = arg[0];
					String event_invite_id = arg[1];

					JsonResponse jsonResponse = webMethods.eventAction(
							new CommonMethods(ViewEventActivity.this).getUserID(), event_invite_id,
							action,new CommonMethods(ViewEventActivity.this).getDeviceID());

					if (jsonResponse != null) {

						String responseStatus = jsonResponse.result.code;
						if (responseStatus != null) {
							if (responseStatus.equalsIgnoreCase("200")) {
								errorMessage = jsonResponse.result.message;
								status = "1";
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

			// onPostExecute reads the fields directly, so this return value only mirrors
			// errorMessage.
			return errorMessage;

		}

		@Override
		protected void onPostExecute(final String result) {
			dialog.dismiss();

			// On success the server message is shown as a toast and the user returns to
			// EventActivity; any failure, such as a code other than "200", shows errorMessage in a
			// dialog instead.
			if(errorMessage != null && status.equals("1")){
				Toast.makeText(getApplicationContext(), errorMessage, Toast.LENGTH_SHORT).show();
				
				Intent act = new Intent(getApplicationContext(),EventActivity.class);
				startActivity(act);
				finish();
			}else{
				new CommonMethods(ViewEventActivity.this).showMessageDialog(errorMessage, null);
			}
		}
	}


	/**
	 * Builds a yes/no dialog from the alert_dialog_view layout with its title hidden; yes accepts,
	 * no rejects, and cancelling sends nothing.
	 */
	private void showMessageDialog(String textMsg,final String event_invite_id,final Events eventsList) {

		AlertDialog.Builder messageStringBuilder = new AlertDialog.Builder(
				ViewEventActivity.this);

		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.alert_dialog_view, null);

		TextView title = (TextView) layout.findViewById(R.id.title);
		TextView message = (TextView) layout.findViewById(R.id.message);

		title.setVisibility(View.GONE);
		message.setText(textMsg);
		messageStringBuilder.setView(layout);

		messageStringBuilder.setCancelable(true)
		.setPositiveButton("Yes",
				new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				new EventInvitationActionAsyncTaskClass().execute("ACCEPTED",event_invite_id);
				// The calendar entry is written at once on the UI thread and does not wait for the
				// server's answer.
				eventCalendarEntryForReminders(eventsList);
			}
		})
		.setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				new EventInvitationActionAsyncTaskClass().execute("REJECTED",event_invite_id);
			}
		});

		AlertDialog alertDialog = messageStringBuilder.create();
		alertDialog.show();

	}
	
	
	/**
	 * Inserts the event into the Android Calendar provider, then attaches a reminder to it.
	 */
	private void eventCalendarEntryForReminders(Events eventsList){
		String eventUriString = "content://com.android.calendar/events";
		String reminderUriString = "content://com.android.calendar/reminders";
		   
		Log.i("Event Details","eventDate and  start time " +eventsList.date +" "+eventsList.start_time);
		Log.i("Event Details","eventDate and  end time " +eventsList.date +" "+eventsList.end_time);
		// Date and time are joined with one space before
		// CommonMethods.getDateAndTimeInMilliSeconds parses them into a Date.
		String currentStartDate = eventsList.date+" "+eventsList.start_time;
		String currentEndDate = eventsList.date+" "+eventsList.end_time;
		Date startDate = new CommonMethods(ViewEventActivity.this).getDateAndTimeInMilliSeconds(currentStartDate);
		Date endDate  = new CommonMethods(ViewEventActivity.this).getDateAndTimeInMilliSeconds(currentEndDate);
		 

		Uri.parse(eventUriString);
		   
		ContentValues eventValues = new ContentValues();

		eventValues.put("calendar_id","1");
		eventValues.put("title", eventsList.subject);
		eventValues.put("eventLocation",eventsList.location);
		// allDay 0 makes it a timed event; dtstart and dtend take the parsed Dates as epoch
		// milliseconds.
		eventValues.put("allDay", 0);
        
        // event starts at 
        eventValues.put("dtstart", startDate.getTime());
        //event ends at
        eventValues.put("dtend", endDate.getTime());
        
        eventValues.put("description", eventsList.description);
        eventValues.put("eventTimezone", TimeZone.getDefault().getID()); // device's default time zone
        Uri eventsUri = getApplicationContext().getContentResolver()
         .insert(Uri.parse(eventUriString), eventValues);
        // The new event's id is the last path segment of the URI that insert returns. The reminder
        // needs this id to attach to the event.
        // Without that calendar, or without the right to write it, there is no event to remind of.
        if (eventsUri == null)
        	return;
        // For example, a returned URI ending in "/events/42" gives event_id 42.
        long event_id = Long.parseLong(eventsUri.getLastPathSegment());
        Log.i("Event Details","event_id " +event_id);
        // reminder 15 minutes before the event, as an alert
        ContentValues reminders = new ContentValues();
        reminders.put("event_id", event_id);
        // The reminder fires 15 minutes before dtstart.
        reminders.put("minutes", 15);
        reminders.put("method", 1);

       getApplicationContext().getContentResolver().insert(
                Uri.parse(reminderUriString), reminders);
	   
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		// A new Intent replaces eventType and fetches a 365-day range for any type; the title and
		// button visibility set in onCreate are left unchanged.
		Bundle extras = intent.getExtras();

		if (extras != null) {
			if (extras.containsKey("eventType")) {
				eventType = extras.getString("eventType");

				new GetDataForEventListFromServerAsyncTaskClass().execute("365");
			}

		}
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// super runs first for every key; the back key is then routed to title_left and reported
		// as handled, while other keys return false.
		super.onKeyDown(keyCode, event);

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {

			title_left.performClick();

			return true;
		}

		return false;

	}
	

}
