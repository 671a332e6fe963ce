/*
 * Shows the invitees and their statuses for one event, which arrives as the serialized
 * "eventsList" extra, and puts the event subject in the title. When the screen is created, an
 * AsyncTask calls viewEventStatus with the user ID, the event id and the device ID. It copies each
 * returned entry into a new Events object, then either shows an error, shows a no-records message
 * or fills the ListView. Back, by title button or back key, reopens ViewEventActivity with the
 * same eventType. Invite opens SearchActivity with the event data.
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
import android.widget.ListView;
import android.widget.TextView;

import com.cyreto.generalclasses.CommonMethods;
import com.cyreto.generalclasses.EventListStatusAdapder;
import com.cyreto.jasonclasses.Events;
import com.cyreto.webservices.JsonResponse;
import com.cyreto.webservices.WebServiceMethods;

import java.util.ArrayList;

public class EventDetailsActivity extends Activity{

	/**
	 * Carried through from the intent so that Back and Invite can pass the same status filter on.
	 */
	private String eventType = "";
	private TextView title,title_left,title_right,inviteFriends;	
	private ListView listView;
	
	// object
	private WebServiceMethods webMethods = null;
	/**
	 * The title code and the background task both read this event's subject and id.
	 */
	private Events eventsList = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_details);
		
		title = (TextView)findViewById(R.id.title);
		title_left = (TextView)findViewById(R.id.title_left);
		title_right = (TextView)findViewById(R.id.title_right);
		inviteFriends = (TextView)findViewById(R.id.inviteFriends);
		listView = (ListView)findViewById(R.id.eventStatusListView);
		if(getIntent().hasExtra("eventsList")){			
			eventsList = (Events)getIntent().getSerializableExtra("eventsList");
		}
		if(getIntent().hasExtra("eventType")){			
			eventType = getIntent().getStringExtra("eventType");
		}
		
		if(title_left != null){
			title_left.setText("Back");
		}
		if(title_right != null){
			title_right.setBackgroundDrawable(null);
		}
		if(title != null){
			Typeface forte = Typeface.createFromAsset(getAssets(), "forte.ttf");
			title.setTypeface(forte);
			// Subjects longer than 15 characters are cut; a 20-character subject shows its first
			// 15 characters plus "...", 18 in all.
			if(eventsList.subject.length() > 15) title.setText(eventsList.subject.substring(0, 15) + "...");
			else title.setText(eventsList.subject);
		}
		/*
		 * to go back
		 * */
		title_left.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				Intent act = new Intent(getApplicationContext(), ViewEventActivity.class);
				act.putExtra("eventType", eventType);
				startActivity(act);
			}
		});
		/*
		 * to invite others events
		 * */
		inviteFriends.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				Intent act = new Intent(getApplicationContext(), SearchActivity.class);
				// Hands the caller's name, the event object, its id and eventType to
				// SearchActivity as extras; this screen then finishes.
				act.putExtra("activityName","EventDetailsActivity");
				act.putExtra("eventsList", eventsList);
				act.putExtra("eventID", eventsList.id);
				act.putExtra("eventType", eventType);
				startActivity(act);
				finish();
			}
		});
		// Must be assigned before the task starts, since doInBackground calls it.
		webMethods = new WebServiceMethods(EventDetailsActivity.this);
		new GetDataForEventListStatusFromServerAsyncTaskClass().execute();
		/*
         * bottom tab bar
         * */
        String[][] totalOption ={
				{"ProfileActivity",										// activity name to be added in class id
				"tab" + 1, 												// tab id for each tab
				"Profile",												// tab name
				"profile" },											// tab icon name
				
				{"SearchActivity",
				"tab" + 2, 
				"Search",
				"search" }, 
				
				{null,
				"tab" + 3, 
				"Event",
				"event" },
				};
				Toolbar tb = new Toolbar(EventDetailsActivity.this);
				tb.setClassId(3);// activity class id from where it is called
				tb.createTabs(totalOption);
	}
	
	
	/*
    * back key acts like the "Back" title button
    */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		super.onKeyDown(keyCode, event);
		boolean isKeyDown = false;
		int keyevent = event.getKeyCode();
		if(keyevent == KeyEvent.KEYCODE_BACK){
			// Reuses the Back button's handler so the key and the button take the same path.
			title_left.performClick();
			isKeyDown = true;
		}		
		return isKeyDown;
	}
	
	/** getting data from server */
	private class GetDataForEventListStatusFromServerAsyncTaskClass extends AsyncTask<String, Void, Boolean>{

		/**
		 * Non-null means failure and is shown by onPostExecute; eventListCount zero with no error
		 * means success with no rows.
		 */
		private String errorMessage = null;
		private int eventListCount = 0;
		private ProgressDialog Dialog = new ProgressDialog(EventDetailsActivity.this);
		private ArrayList<Events> eventsListListGetSet = null;
		@Override
		protected void onPreExecute() {
			// Not cancelable, so the dialog stays up until onPostExecute dismisses it.
			Dialog.setCancelable(false);
			Dialog.setTitle(" Please wait ");
			Dialog.setMessage("Loading data... ");
			Dialog.show();
		}
		@Override
		protected Boolean doInBackground(String... arg) {
			try {
				if(new CommonMethods(EventDetailsActivity.this).isOnline()){
					eventsListListGetSet = new ArrayList<Events>();
					// Calling function from WebServiceMethods class
					// and getting object of JsonResponse
					JsonResponse jsonResponse = webMethods.viewEventStatus(new CommonMethods(EventDetailsActivity.this).getUserID(),
							eventsList.id,
							new CommonMethods(EventDetailsActivity.this).getDeviceID());
					if(jsonResponse!=null){
						String responseStatus = jsonResponse.result.code;
						if(responseStatus!=null){
							// The code is compared to "200" ignoring case; any other code shows
							// the server's own message.
							if(responseStatus.equalsIgnoreCase("200")){
								// If reading the list throws, the catch below sets the generic
								// response error.
								eventListCount = jsonResponse.result.events.size();
								if(eventListCount > 0){
									for(int i=0; i<eventListCount; i++){
										// Only event id, invitee id, status and first and last
										// name are copied for each entry.
										Events events = new Events();
										events.event_id = jsonResponse.result.events.get(i).event_id;
										events.invitee_id = jsonResponse.result.events.get(i).invitee_id;
										events.status = jsonResponse.result.events.get(i).status;
										events.first_name = jsonResponse.result.events.get(i).first_name;
										events.last_name  = jsonResponse.result.events.get(i).last_name;
										eventsListListGetSet.add(events);
									}
								}
							}else{
								errorMessage = jsonResponse.result.message;
							}
						}else{
							errorMessage = getString(R.string.responseError);
						}
					}else{
						errorMessage = getString(R.string.responseError);
					}
				}else{
					errorMessage = getString(R.string.checkNetMessage);
				}
			} catch (Exception e) {
				errorMessage = getString(R.string.responseError);
				e.printStackTrace();
			}
			// Returns true on every path; the outcome travels in errorMessage and eventListCount
			// instead.
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			Dialog.dismiss();
			// An error is checked first, then an empty list, and only otherwise is the adapter
			// built.
			if(errorMessage != null){
				new CommonMethods(EventDetailsActivity.this).showMessageDialog(errorMessage,null);
			}else{
				if(eventListCount == 0){
					new CommonMethods(EventDetailsActivity.this).showMessageDialog(getString(R.string.noRecordFound),null);
				}else{
					EventListStatusAdapder adapter = new EventListStatusAdapder(EventDetailsActivity.this, eventsListListGetSet);
					listView.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
			}
		}	
	}
}
