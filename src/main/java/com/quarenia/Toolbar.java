/*
 * Builds a tab bar inside the host activity's own layout. createTabs looks up each tab's view by
 * its id name, then labels it, gives it an equal share of the screen width and sets its icon. A
 * tab with a class name finishes the activity and launches that class in a fresh task. The tab
 * with a null class name is drawn as selected and opens the screen chosen by setClassId. setEnable
 * affects only tabs built after it is called, while classID is read when a tab is clicked.
 */
package com.quarenia;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyreto.generalclasses.CommonMethods;

public class Toolbar extends LinearLayout{

	private Activity ctx;
	/**
	 * Recomputed for each tab as display width divided by tab count; for example, 1080 pixels over
	 * 3 tabs gives 360.
	 */
	private int curTabWidth = 110;
	private int totalTabCount = 3;
	/**
	 * Applied only to the selected tab, the one with a null class name; other tabs are always
	 * enabled.
	 */
	private boolean isEnabled = true;
	/**
	 * Chooses the screen the selected tab opens: 1 opens ProfileActivity, 2 SearchActivity and 3
	 * EventActivity. Any other value, including the default 0, makes that tab do nothing.
	 */
	private int classID = 0;
		
	public Toolbar(Activity context){
		super(context);
		this.ctx = context;
	}
	
	public void createTabs(String[][] totalOption){
		
		totalTabCount = totalOption.length;
		
		for (int i=0;i<totalTabCount;i++){
			// Each row is wrapped separately, so an unknown view id or a short row skips only that
			// tab. A row needs four entries: class name, view id name, label and drawable prefix.
			try{
			
				final String className = totalOption[i][0];
				int optionId = ctx.getResources().getIdentifier(totalOption[i][1], "id", ctx.getPackageName());
				TextView curTab = (TextView) ctx.findViewById(optionId);
				curTab.setVisibility(View.VISIBLE);
				
				// Icons are found by suffix; for example, the prefix "search" resolves the
				// drawables search_on and search_off.
				final int drawableId_on = ctx.getResources().getIdentifier(totalOption[i][3] + "_on", "drawable", ctx.getPackageName());
				int drawableId_off = ctx.getResources().getIdentifier(totalOption[i][3] + "_off", "drawable", ctx.getPackageName());
				
				curTab.setText(totalOption[i][2]);
				
				curTabWidth = (ctx.getWindowManager().getDefaultDisplay().getWidth()/totalTabCount);
				
				curTab.setWidth(curTabWidth);
				curTab.requestFocusFromTouch(); 
				
				if (className == null){
					curTab.setCompoundDrawablesWithIntrinsicBounds(0, drawableId_on,0,0);
					curTab.setBackgroundResource(R.drawable.toolbar_blackbg_sel);
					
					curTab.requestFocus();
					curTab.setFocusable(false);
					curTab.setClickable(false);
					curTab.setEnabled(isEnabled);
				}else{
					
					curTab.clearFocus();
					curTab.setCompoundDrawablesWithIntrinsicBounds(0, drawableId_off,0,0);
					curTab.setFocusable(true);
					curTab.setClickable(true);
					curTab.setEnabled(true);
					
				}
				curTab.setOnClickListener(new View.OnClickListener() { 
					public void onClick(View v) {
				    	if(className != null){							
							ctx.finish();
							Intent i;
							
				    		// Every destination except ProfileActivity cancels the repeating alarm
				    		// first. The class name is then resolved inside the app package, so
				    		// "EventActivity" becomes the package name plus ".EventActivity", and
				    		// the flags clear the existing task.
				    		if(!className.equals("ProfileActivity")){
				    			new CommonMethods(ctx).cancelRepeatingAlarm();	
							}
							
				    		i = new Intent().setClassName(ctx.getPackageName(),ctx.getPackageName() + "." + className);
							i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							ctx.startActivity(i);						
							
				    	}else{
				    		Intent i;
				    		switch(classID){
				    			case 1: ctx.finish();											
				    					i = new Intent().setClassName(ctx.getPackageName(),ctx.getPackageName() + "." + "ProfileActivity");
				    					i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				    					ctx.startActivity(i);
				    					break;	
				    					
				    			case 2: ctx.finish();											
										i = new Intent().setClassName(ctx.getPackageName(),ctx.getPackageName() + "." + "SearchActivity");
									   	i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									   	ctx.startActivity(i);
									   	break;
									   	
				    			case 3: ctx.finish();	
										i = new Intent().setClassName(ctx.getPackageName(),ctx.getPackageName() + "." + "EventActivity");
										i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
										ctx.startActivity(i);
										break;
										
				    		}							
				    	}
				    }
				});
						    		
			}catch(Exception e){
				e.printStackTrace();
			}
		}
	}
	
	public void setEnable(boolean isEnabled){
		this.isEnabled = isEnabled;
	}
	
	public void setClassId(int classID){
		this.classID = classID;
	}
}
