/*
 * Wraps one Result, created at construction so result starts non-null.
 */
package com.cyreto.webservices;

import com.cyreto.jasonclasses.Result;

public class JsonResponse {

	public Result result=new Result();
	
}
