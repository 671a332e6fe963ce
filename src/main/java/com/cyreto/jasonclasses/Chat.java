/*
 * Plain holder of six public String fields, all null until assigned.
 */
package com.cyreto.jasonclasses;

public class Chat {
	public String sender=null;
	public String receiver=null;
	public String message=null;
	public String type=null;
	public String created_at=null;
	public String seen=null;
}
