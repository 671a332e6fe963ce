/*
 * Plain holder of thirteen public String fields, all null until assigned. It implements
 * Serializable, and every field is a String, so an instance can go through Java serialization
 * whole.
 */
package com.cyreto.jasonclasses;

import java.io.Serializable;

public class Events implements Serializable {

	public String id=null;
	public String user_id=null;
	public String subject=null;
	public String description=null;
	public String location=null;
	public String date=null;
	public String start_time=null;
	public String end_time=null;
	public String event_id=null;
	public String invitee_id=null;
	public String status=null;
	public String first_name=null;
	public String last_name=null;
	
	
}
