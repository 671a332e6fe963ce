/*
 * Plain holder with one public String field, null until assigned.
 */
package com.cyreto.jasonclasses;

public class AccountTypes {

	public String user_subscription_category_type=null;

}
