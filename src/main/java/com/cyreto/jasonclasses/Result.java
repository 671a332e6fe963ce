/*
 * Gathers the other holder types in this package into one object. Its String fields start as null,
 * but every list starts empty and each nested object starts as a fresh instance. Code that reads a
 * list or nested object before anything is assigned therefore gets an empty value rather than
 * null.
 */
package com.cyreto.jasonclasses;

import java.util.ArrayList;

public class Result {

	public String code=null;
	public String message=null;
	public String friend_image=null;
	public ArrayList<CategoryType> category_type=new ArrayList<CategoryType>();
	public String row_count=null;
	public UserData userdata=new UserData();
	public ArrayList<Question> question=new ArrayList<Question>();
	public ArrayList<Data> data=new ArrayList<Data>();
	public String status=null;
	public ArrayList<FriendsData> friendsdata=new ArrayList<FriendsData>();
	public ArrayList<UserSearchData> usersearchdata=new ArrayList<UserSearchData>();
	public ArrayList<Events> events=new ArrayList<Events>();
	public ArrayList<Chat> chat=new ArrayList<Chat>();
	public OnlineUserData onlineuserdata=new OnlineUserData();
	public NewEvent new_event=new NewEvent();
}
