/*
 * Plain holder of eleven public String fields, all null until assigned; Result keeps a list of
 * these in its data field.
 */
package com.cyreto.jasonclasses;

public class Data {
	
public String id=null;
public String subscription_type=null;
public String subscription_amount=null;
public String sender=null;
public String receiver=null;
public String message=null;
public String created_at=null;
public String image_path=null;
public String type=null;
public String first_name=null;
public String last_name=null;
}
