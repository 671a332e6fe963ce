/*
 * Shows the app logo full screen, then opens LoginActivity. While the logo shows, a background
 * thread opens the local database, creates its tables and waits a fixed delay.
 */
package com.quarenia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cyreto.webservices.DatabaseQuareNia;

public class SplashScreenActivity extends Activity 
{
	
		private Thread splashThread;
	    /**
	     * The delay is in milliseconds (3000 is 3 s) and starts only after database setup, so the
	     * splash lasts setup time plus 3 s.
	     */
	    protected int _splashTime = 3000; 
	    
	    private ImageView image;
	    
	    @Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.splash_screen);
	        
	        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
			
			image = (ImageView) findViewById(R.id.image);
			
			image.setBackgroundResource(R.drawable.hi_app_logo);
			
			// Captured because inside the anonymous Thread, this refers to the thread, not the
			// activity.
			final SplashScreenActivity context = this;

	        // Open the database and create tables while the splash is shown, then go to login
	        splashThread = new Thread() 
	        { 
				@Override 				                        
	           public void run() 
				{   
				           try 
				           {                                              
				                // wait() may only be called while holding the object's monitor;
				                // here the thread waits on itself as a timed pause.
				                synchronized(this) 
				                { 				                	                                
				                	DatabaseQuareNia dbQuareNia = new DatabaseQuareNia(context);
					                try
					                {
					                	// A failure to open is logged, but createTables still
					                	// runs.
					                	dbQuareNia.open();
					                }
					                catch(Exception e)
					                {
					                	e.printStackTrace();
					                	Log.e(getClass().getName(), "Error: " + e.getMessage() );
					                }
					                Log.i("Database", "QuareNia Database Opened");
					                dbQuareNia.createTables();
				            		wait(_splashTime); 
				            	} 				                 
				            } 
				           catch(InterruptedException e) 
				           {
				        	   e.printStackTrace();
				           }              				                 
				           finally
				           {   
				        	            // The finally block runs after an interrupt or an
				        	            // exception from database setup, so the login screen opens
				        	            // in each case.
				        	            finish(); 		
										Intent i = new Intent(); 
					                	i.setClass(context, LoginActivity.class); 
					                	startActivity(i);
				           }	           			       
				 }    
				                  
	        };   
	        splashThread.start();         
	    }	       
}
