/*
 * Shows a swipeable month calendar where the user picks a day, and offers buttons to create an
 * event or to view events by status. Each tapped date is kept in dateSelected and also written
 * through CommonMethods as the selected-date preference. The view button fades the main layout and
 * shows a popup of status buttons. Each status button stores its status in eventType and calls
 * setAnimation, which passes that status to ViewEventActivity and closes this screen. The back key
 * opens ProfileActivity.
 */
package com.quarenia;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.roomorama.caldroid.CaldroidFragment;
import com.roomorama.caldroid.CaldroidListener;
import com.cyreto.generalclasses.CommonMethods;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class EventActivity extends FragmentActivity{

	/**
	 * Embedded in R.id.calendar; its state is saved under "CALDROID_SAVED_STATE" in
	 * onSaveInstanceState and read back from the same key in onCreate.
	 */
	private CaldroidFragment caldroidFragment;
	private CaldroidFragment dialogCaldroidFragment;
	/**
	 * Holds the picked day in the formatter's yyyy-MM-dd form; the create button checks it only
	 * against the empty string.
	 */
	private String dateSelected = "";
	private TextView title,title_left,title_right;	
	private LinearLayout eventLayout,popUpLayout;
	private Button btn_viewEvent, btn_createEvent;
	/**
	 * Set by the CREATED, ACCEPTED and PENDING buttons just before setAnimation reads it into the
	 * "eventType" extra; the cancel button leaves it unchanged.
	 */
	private String eventType = "";
	private Button btn_created_event, btn_pending_event, btn_cancel_event, btn_accepted_event;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event);
		// The contains check keeps this instance from being added twice to the shared activities
		// list.
		if(!CommonMethods.activities.contains(this)) CommonMethods.activities.add(this);
		title = (TextView)findViewById(R.id.title);
		title_left = (TextView)findViewById(R.id.title_left);
		title_right = (TextView)findViewById(R.id.title_right);
		btn_createEvent = (Button)findViewById(R.id.btn_createEvent);
		btn_viewEvent = (Button)findViewById(R.id.btn_viewEvent);
		btn_created_event = (Button)findViewById(R.id.btn_created_event);
		btn_pending_event = (Button)findViewById(R.id.btn_pending_event);
		btn_accepted_event = (Button)findViewById(R.id.btn_accepted_event);
		btn_cancel_event = (Button)findViewById(R.id.btn_cancel_event);
		
		eventLayout = (LinearLayout)findViewById(R.id.eventLayout);
		popUpLayout = (LinearLayout)findViewById(R.id.popUpLayout);
		if(title_left != null){
			title_left.setBackgroundDrawable(null);
		}
		if(title_right != null){
			title_right.setBackgroundDrawable(null);
		}
		if(title != null){
			
			Typeface forte = Typeface.createFromAsset(getAssets(), "forte.ttf");
			title.setTypeface(forte);
			title.setText("Event");
		}
		final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
		// Seeds the field and the preference with the same value, so both agree before any date is
		// tapped.
		dateSelected = new CommonMethods(this).getDate();
		new CommonMethods(this).setSelectedDatePreference(dateSelected);
		caldroidFragment = new CaldroidFragment();
		// Setup arguments
		if (savedInstanceState != null) {
			// On re-creation the saved calendar state is used instead of the fresh arguments built
			// below.
			caldroidFragment.restoreStatesFromKey(savedInstanceState, "CALDROID_SAVED_STATE");
		}else {
            Bundle args = new Bundle();
            Calendar cal = Calendar.getInstance();
            // Calendar.MONTH counts from zero, so adding one stores months as 1 to 12; for example
            // March is 2 and is stored as 3.
            args.putInt("month", cal.get(Calendar.MONTH) +1);
            args.putInt("year", cal.get(Calendar.YEAR));
            args.putBoolean("enableSwipe", true);
            args.putBoolean("fitAllMonths", false);
            caldroidFragment.setArguments(args);
        }
		// Attach to the activity
        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.replace(R.id.calendar, caldroidFragment);
        t.commit();
		// Setup listener
        final CaldroidListener listener = new CaldroidListener() {

            @Override
            public void onSelectDate(Date date, View view) {
                // The formatter is created once in onCreate and shared by every callback, turning
                // the tapped Date into a four-digit year, two-digit month and two-digit day joined
                // by hyphens.
                dateSelected = formatter.format(date);
				new CommonMethods(EventActivity.this).setSelectedDatePreference(dateSelected);
				// Leaves the tapped cell drawn in its pressed state.
				view.setPressed(true);
            }

            @Override
            public void onChangeMonth(int month, int year) {
            }

        };
        caldroidFragment.setCaldroidListener(listener);
        btn_createEvent.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				if(!dateSelected.equals("")){
					Intent act = new Intent(getApplicationContext(), CreateEventActivity.class);
					startActivity(act);
				}else{
					new CommonMethods(EventActivity.this).showMessageDialog("Please select the date first",null);
				}
			}
		});
        btn_viewEvent.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Fades the layout in, makes it non-focusable and shows the popup without leaving
				// the screen.
				setAnimation(R.anim.fade_in, false, View.VISIBLE, false);
			}        	
        });
        btn_created_event.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				eventType = "CREATED";
				// Hides the popup, restores focus and, because the last argument is true, opens
				// ViewEventActivity with "CREATED".
				setAnimation(R.anim.fade_out, true, View.GONE, true);
			}        	
        });
        btn_accepted_event.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				eventType = "ACCEPTED";
				setAnimation(R.anim.fade_out, true, View.GONE, true);
			}        	
        });
        btn_pending_event.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				eventType = "PENDING";
				setAnimation(R.anim.fade_out, true, View.GONE, true);
			}        	
        });
        
        btn_cancel_event.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Closes the popup like the status buttons do but passes false, so no activity is
				// started.
				setAnimation(R.anim.fade_out, true, View.GONE, false);
			}        	
        });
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
				// Tab rows give activity name, tab id, label and icon name; class id 3 matches the
				// third row, "tab3", whose activity name is null.
				Toolbar tb = new Toolbar(EventActivity.this);
				tb.setClassId(3);// activity class id from where it is called
				tb.createTabs(totalOption);
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Each fragment is saved only if it was created, under its own key.
		if (caldroidFragment != null) {
			caldroidFragment.saveStatesToKey(outState, "CALDROID_SAVED_STATE");
		}
		if (dialogCaldroidFragment != null) {
			dialogCaldroidFragment.saveStatesToKey(outState, "DIALOG_CALDROID_SAVED_STATE");
		}
	}
	
	/**
	 * Loads the given animation and runs it on eventLayout; isEnabled sets its focusability and
	 * visibility applies to popUpLayout; when isServiceEnabled is true it then starts
	 * ViewEventActivity with the current eventType and finishes this activity.
	 */
	public void setAnimation(int resID, boolean isEnabled, int visibility, boolean isServiceEnabled){
		eventLayout.setFocusable(isEnabled);
		popUpLayout.setVisibility(visibility);
		Animation fadeInAnimation = AnimationUtils.loadAnimation(EventActivity.this, resID);
		// Fill-after keeps the last animation frame, so the layout stays faded or shown after the
		// animation ends.
		fadeInAnimation.setFillEnabled(true);
		fadeInAnimation.setFillAfter(true);
		eventLayout.startAnimation(fadeInAnimation);
		if(isServiceEnabled){
			Intent act = new Intent(getApplicationContext(), ViewEventActivity.class);
			act.putExtra("eventType", eventType);
			startActivity(act);
			finish();
		}
	}
	
	/*
    * back key returns to the profile screen
    */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The superclass runs for every key, but its return value is dropped; this method returns
		// true only for the back key.
		super.onKeyDown(keyCode, event);
		boolean isKeyDown = false;
		int keyevent = event.getKeyCode();
		if(keyevent == KeyEvent.KEYCODE_BACK){
			Intent act = new Intent(getApplicationContext(), ProfileActivity.class);
			startActivity(act);
			finish();
			isKeyDown = true;
		}
		
		return isKeyDown;
	}
}
