/*
 * Plain holder of two public String fields, both null until assigned.
 */
package com.cyreto.jasonclasses;

public class CategoryType {
	public String expirey_datetime=null;
	public String user_subscription_category_type=null;
}
