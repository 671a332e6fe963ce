/*
 * Plain holder of thirteen public String fields, null until assigned, plus account_types, a list
 * of AccountTypes that starts empty instead of null; Result holds one as userdata.
 */
package com.cyreto.jasonclasses;

import java.util.ArrayList;

public class UserData {

	public String id=null;
	public String user_id=null;
	public String first_name=null;
	public String last_name=null;
	public String gender=null;
	public String emailID=null;
	public String description=null;
	public String image_path=null;
	public ArrayList<AccountTypes> account_types=new ArrayList<AccountTypes>();
	public String security_question_id=null;
	public String security_question_answer=null;
	public String device_id=null;
	public String created_at=null;
	public String updated_at=null;
	
}
