/*
 * Shows one image and lets the user delete it from their album on the server. onCreate picks a
 * layout from the "activityName" extra. It then decodes either the ImagePath of the passed
 * FriendListGetSet or the "imagePath" file into a bitmap sized for 150 dp, and onDestroy recycles
 * that bitmap. Tapping the image or pressing back closes the screen. The Delete title button
 * starts a background task that sends the image's file name with the user and device IDs. On
 * success it deletes the local file, sets AlbumActivity.isDeletePressed to true and closes; on
 * failure it sets the flag to false and shows the error in a dialog.
 */
package com.quarenia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyreto.generalclasses.CommonMethods;
import com.cyreto.generalclasses.FriendListGetSet;
import com.cyreto.webservices.JsonResponse;
import com.cyreto.webservices.WebServiceMethods;

import java.io.File;

/**
 * The activity itself is the click listener, but it is only attached to the image view.
 */
public class ShowImageActivity extends Activity implements View.OnClickListener
{
	private TextView title,title_left,title_right;
	private ImageView image_display;
	private String imagePath = null;
	/**
	 * The empty default selects the image_show layout; any other value selects album_image_show.
	 */
	private String activityName = "";
	
	/**FriendListGetSet Class refernce*/
	private FriendListGetSet friendListGetSet = null;
	
	/**WebServiceMethods Class refernce*/
	private WebServiceMethods webMethods = null;
	
	/**
	 * The decoded bitmap is held in a field so onDestroy can recycle it.
	 */
	private Bitmap bitmap = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		if(getIntent().hasExtra("activityName"))
			activityName = getIntent().getStringExtra("activityName");
			
		if(activityName.equals(""))
			setContentView(R.layout.image_show);
		else
			setContentView(R.layout.album_image_show);
		
		title = (TextView) findViewById(R.id.title);
		title_left = (TextView) findViewById(R.id.title_left);
		title_right = (TextView) findViewById(R.id.title_right);
		image_display = (ImageView) findViewById(R.id.image_display);
		
		if(title_left!=null)
			title_left.setBackgroundDrawable(null);				
		
		// Delete is offered only by layouts that contain title_right. The task deletes using
		// friendListGetSet's ImagePath, so it acts on the image passed in the friendList extra.
		if(title_right!=null){
			title_right.setText("Delete");
			title_right.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
					new userAlbumImageDeleteAsyncTaskClass().execute();				
				}
			});
		}				
		
		if(title!=null)		
		{
			title.setBackgroundDrawable(null);
		}
		
		image_display.setOnClickListener(this);
		
		webMethods = new WebServiceMethods(ShowImageActivity.this);
		
		if(getIntent().hasExtra("friendList"))
			friendListGetSet = (FriendListGetSet)getIntent().getSerializableExtra("friendList");
		if(getIntent().hasExtra("imagePath"))
			imagePath = getIntent().getStringExtra("imagePath");
		
		// When both extras are present, the friendList image wins and imagePath is ignored.
		if(friendListGetSet != null)
		{
			final float scale = this.getResources().getDisplayMetrics().density;
 			// Converts 150 dp to pixels, rounded to nearest: density 2.0 gives 300.5, which
 			// becomes 300; density 1.5 gives 225.5, which becomes 225.
 			int paramValues = (int) (150 * scale + 0.5f);
			try
			{
				// Catching Error means an OutOfMemoryError while decoding leaves the view empty
				// instead of crashing the activity.
				bitmap = new CommonMethods(ShowImageActivity.this).decodeSampledBitmapFromUri(friendListGetSet.ImagePath, paramValues, paramValues);
				
				if(bitmap != null)
				{
					image_display.setImageBitmap(bitmap);
					
					// Requests a collection to free memory left over from decoding.
					System.gc();
				}				
			}
			catch(Error error)
			{
				error.printStackTrace();
			}
		}
		else if(imagePath != null)
		{
			File imageFilePath = new File(imagePath);
			
			// Only this branch checks that the file exists first; a missing file shows the
			// image-not-found dialog instead of decoding.
			if(imageFilePath.exists())
			{
				final float scale = this.getResources().getDisplayMetrics().density;
				int paramValues = (int) (150 * scale + 0.5f);
				try
				{				
					bitmap = new CommonMethods(ShowImageActivity.this).decodeSampledBitmapFromUri(imagePath, paramValues, paramValues);
					
					if(bitmap != null)
					{
						image_display.setImageBitmap(bitmap);
						
						System.gc();
					}
				}
				catch(Error error)
				{
					error.printStackTrace();
				}
			}
			else
			{
				new CommonMethods(ShowImageActivity.this).showMessageDialogForInteraction(getString(R.string.imageNotFound), ShowImageActivity.class);
			}
		}		
	}
	
	@Override
	public void onClick(View v) 
	{
		// Only a tap on the image closes the screen.
		if(v.equals(image_display))
		{
			finish();
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		
		// The isRecycled check avoids recycling twice, and nulling the field drops the reference.
		if(bitmap != null && !bitmap.isRecycled()) 
		{
			bitmap.recycle();
			bitmap = null;
			Log.i("Bitmap", "Bitmap Recycled");
		}
		
		System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
	    // super runs for every key; back is consumed and closes the screen, and every other key
	    // reports false.
	    super.onKeyDown(keyCode, event);
	    if(event.getKeyCode() == KeyEvent.KEYCODE_BACK)
	    {
	    	finish();
	    	return true;
	    }
	    
	    return false;
	}
	
	/**
	 * This is Asyntask class to delete the album image on the server in asyntask
	 */
	private class userAlbumImageDeleteAsyncTaskClass extends AsyncTask<String,Void,String> {
		/** for showing the progress while downloading the data from web service. **/
		private ProgressDialog dialog = null;
		
		/** For storing error message of web service if any. **/
		private String errorMessage = null, message = "";
		
		/** For storing response from server. **/
		private JsonResponse jsonResponse = null;
		
		/**
    	 * This method shows the dialog with wait message.
    	 */
    	@Override
        protected void onPreExecute() {			
			dialog = new ProgressDialog(ShowImageActivity.this);
			dialog.setCancelable(false);
			dialog.setTitle("Please wait...");
			dialog.setMessage("Loading...");
			dialog.show();			
        }
    	
    	/**
    	 * This method runs in background calling the WebServiceMethods function for downloading the data from web service through http
    	 */
        @Override
        protected String doInBackground(String... arg) {
        	try {
        		if(new CommonMethods(ShowImageActivity.this).isOnline()){
        			// The server identifies the image by the last "/" segment of its path, so
        			// ".../album/pic12.jpg" sends "pic12.jpg"; a path with no "/" is sent whole.
        			String[] imageDetails = friendListGetSet.ImagePath.split("/");
        			String imageName = imageDetails[imageDetails.length-1];
        			jsonResponse = webMethods.userAlbumImageDelete(new CommonMethods(ShowImageActivity.this).getUserID(),imageName,new CommonMethods(ShowImageActivity.this).getDeviceID());
        			
        			if (null != jsonResponse) {							
        				String responseCode = jsonResponse.result.code;        				
        				// Only "200" counts as success. The local file is removed only then, and
        				// the message goes into message while errorMessage stays null.
        				if (null != responseCode && responseCode.equals("200")) {
        					message = jsonResponse.result.message;        					
        					new CommonMethods(ShowImageActivity.this).deleteDirectoryImage(friendListGetSet.ImagePath);
        				} else
        					errorMessage = jsonResponse.result.message;
        			} else {
        				errorMessage = getString(R.string.responseError);
        			}
        		} else {
        			errorMessage = getString(R.string.checkNetMessage);
        		}			    	
        	} catch (Exception e) {
        		errorMessage = getString(R.string.responseError);
        		e.printStackTrace();
        	}  
        	// A null return tells onPostExecute that the delete succeeded.
        	return errorMessage;
        }
          
        
        /**
    	 * This method dismisses the progress dialog and shows the result.
    	 */
        @Override
        protected void onPostExecute(String errorMessage) {
        	dialog.dismiss();
        	
	        // The parameter hides the field of the same name but carries the same value.
	        if(null != errorMessage){
	        	// AlbumActivity.isDeletePressed is a static flag, shared with that class,
	        	// recording whether the last delete succeeded.
	        	AlbumActivity.isDeletePressed = false;
	        	new CommonMethods(ShowImageActivity.this).showMessageDialog(errorMessage, null);
	        }else{
	        	finish();
	        	AlbumActivity.isDeletePressed = true;
	        	Toast.makeText(getApplicationContext(), message, Toast.LENGTH_SHORT).show(); 	        	
	        }
        }
	}
}
