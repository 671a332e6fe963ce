/*
 * Shows each Events object in a list as a row of the event_list layout, filling in title, sender,
 * location, description, date and start and end times. The list handed to ArrayAdapter is also
 * kept here, so getView reads rows by position from the same list the base class counts. A
 * recycled row view is reused when one is passed in.
 */
package com.cyreto.generalclasses;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.quarenia.R;
import com.cyreto.jasonclasses.Events;

import java.util.ArrayList;

/**
 * This is common ArrayAdapter Class 
 */

public class EventListAdapder extends ArrayAdapter<Events> {
	private Activity context;
	private ArrayList<Events> items;
	
	public EventListAdapder(Activity context, ArrayList<Events> EventsList) 
	{
	    super(context, 0, EventsList);
	   
	    this.context = context;
	    this.items=EventsList;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
	    if (convertView == null)
	    {
	    	// With a null parent, the layout's root keeps none of its layout_ attributes from a
	    	// parent.
	    	convertView = LayoutInflater.from(context).inflate(R.layout.event_list, null);
	    } 

	    final Events row = items.get(position);

	    // A null element leaves the view unchanged, so a recycled view keeps the previous row's
	    // text.
	    if (row != null) 
	    { 
		    TextView eventTitle = (TextView) convertView.findViewById(R.id.eventTitle);
		    TextView eventFrom = (TextView) convertView.findViewById(R.id.eventFrom);
		    TextView eventLocation = (TextView) convertView.findViewById(R.id.eventLocation);
		    TextView eventDescription = (TextView) convertView.findViewById(R.id.eventDescription);
		    TextView eventStartTime = (TextView) convertView.findViewById(R.id.eventStartTime);
		    TextView eventDate = (TextView) convertView.findViewById(R.id.eventDate);
		    TextView eventEndTime = (TextView) convertView.findViewById(R.id.eventEndTime);
	    
	    eventTitle.setText(row.subject);
	    // The sender line is blanked unless both names exist, so a recycled view never keeps an
	    // old sender.
	    if(row.first_name!=null && row.last_name!=null) 
	    {
	    	eventFrom.setText("From: "+row.first_name +" "+row.last_name );
	    }
	    else
	    	eventFrom.setText("");
	    eventDescription.setText(row.description);
	    // These fields are joined without a null check, so a missing value shows as, for example,
	    // "Location: null".
	    eventStartTime.setText("Start Time: "+row.start_time);
	    eventLocation.setText("Location: "+row.location);
	    eventEndTime.setText("End Time: "+row.end_time);
	    eventDate.setText("Date: " +row.date);
	    }
	    return convertView;
	}
}
