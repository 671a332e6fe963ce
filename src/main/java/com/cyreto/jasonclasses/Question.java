/*
 * Plain holder of two public String fields, both null until assigned.
 */
package com.cyreto.jasonclasses;

public class Question {

	public String id=null;
	public String security_question=null;
}
