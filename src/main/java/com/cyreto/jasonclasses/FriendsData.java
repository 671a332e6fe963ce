/*
 * Plain holder of four public String fields, all null until assigned.
 */
package com.cyreto.jasonclasses;

public class FriendsData {
	
	public String users_id=null;
	public String first_name=null;
	public String last_name=null;
	public String image_path=null;

}
