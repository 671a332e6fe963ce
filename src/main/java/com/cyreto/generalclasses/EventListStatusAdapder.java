/*
 * Shows each Events object as a row of the event_list_status layout, with an invited person's full
 * name and their status. It follows the same pattern as the event list adapter: it keeps the list
 * it hands to the base class, reads rows from it by position and reuses recycled views.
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
 * 
 */

public class EventListStatusAdapder extends ArrayAdapter<Events> {
    private Activity context;
    private ArrayList<Events> items;
    
    public EventListStatusAdapder(Activity context, ArrayList<Events>  EventsList) 
	{
	    super(context, 0, EventsList);
	   
	    this.context = context;
	    this.items=EventsList;
	}
	
 public View getView(int position, View convertView, ViewGroup parent) {
    if (convertView == null) {
    	convertView = LayoutInflater.from(context).inflate(R.layout.event_list_status, null);
    } 

    final Events row = items.get(position);

    if (row != null) { 
    
    TextView invitedFriendName = (TextView) convertView.findViewById(R.id.invitedFriendName);
    TextView eventStatus = (TextView) convertView.findViewById(R.id.eventStatus);
    
    // The names are not checked for null, so a missing last name shows as "Anna null".
    invitedFriendName.setText(row.first_name+" "+ row.last_name);
    eventStatus.setText(row.status);
    }
    return convertView;
 }
}
