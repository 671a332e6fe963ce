/*
 * Plain holder of seven public String fields, all null until assigned; Result holds one.
 */
package com.cyreto.jasonclasses;

public class OnlineUserData {

public String user_id=null;
public String first_name=null;
public String last_name=null;
public String image_path=null;
public String gender=null;
public String description=null;
public String images=null;

}
