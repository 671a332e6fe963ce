/*
 * Plain holder of eight public String fields, all null until assigned; Result holds one as
 * new_event.
 */
package com.cyreto.jasonclasses;

public class NewEvent {
	public String id=null;
	public String user_id=null;
	public String subject=null;
	public String description=null;
	public String location=null;
	public String date=null;
	public String start_time=null;
	public String end_time=null;
}
