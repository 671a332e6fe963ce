/*
 * Plain holder of five public String fields, all null until assigned.
 */
package com.cyreto.jasonclasses;

public class UserSearchData {

	public String friends_id=null;
	public String first_name=null;
	public String last_name=null;
	public String gender=null;
	public String image_path=null;
	
}
