/*
 * Serializable holder for one online friend's ID, names, local image path, gender and a checked
 * flag; being Serializable lets it travel as an Intent extra, as OnlineUserService.startActivity
 * does.
 */
package com.cyreto.generalclasses;

import java.io.Serializable;

/**
 * This is getter and setter class where user online friends information are stored 
 */ 
public class FriendListGetSet implements Serializable{   
  public String UserID;
  public String FirstName;
  public String LastName;
  public String ImagePath;
  public String Gender;
  public boolean isChecked=false;
  
}
