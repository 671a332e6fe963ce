/*
 * Background service that, each time it is started, fetches the user's online friends from the
 * server and rebuilds a static list for the profile screen. onStart runs an AsyncTask: it reads
 * the GPS position on the UI thread, then in the background gathers device and network details and
 * sends them to the web service. Each friend returned becomes a FriendListGetSet, and its image is
 * downloaded to external storage unless it is already cached. Afterwards ProfileActivity rebuilds
 * its grid from the list. The static context set in onCreate also serves startActivity when it
 * opens a friend's profile.
 */
package com.cyreto.generalclasses;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import com.quarenia.OnlineUsersProfileActivity;
import com.quarenia.ProfileActivity;
import com.cyreto.webservices.JsonResponse;
import com.cyreto.webservices.WebServiceMethods;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

/**
 * This Class will use to run service for Online user.
 */
public class OnlineUserService extends Service {

	/**
	 * Static so the static startActivity can reach the service; it stays null until onCreate runs.
	 */
	private static Context context = null;
	private WebServiceMethods webMethods = null;
	/**
	 * onStart starts a fetch only while this is true; it is false while the friend loop runs and
	 * true again after the loop or after any exception.
	 */
	private boolean checkOnlineUsers = true;
	/**
	 * Replaced by a new empty list before each request, so it stays empty when the reply is
	 * missing, is not 200 or has no friends.
	 */
	public static ArrayList<FriendListGetSet> friendsListGetSet = null;

	@Override
	public void onCreate() {
		context = this;
		Log.i("OnlineUserService", "Online User Service Created");
		webMethods = new WebServiceMethods(this);
	}
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		if (checkOnlineUsers) {
			new GetOnlineUserListAsyncTaskClass().execute();
		}
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}
	public class GetOnlineUserListAsyncTaskClass extends AsyncTask<String, Void, String> {

	    private String errorMessage = null;
	    String[] GpsLocation;
		@Override
		protected void onPreExecute() {
			// Element 0 is latitude and element 1 longitude, as the lookups below expect.
			GpsLocation = new CommonMethods(context).getGpsLocation();
		}
		@Override
		protected String doInBackground(String... arg) {
			try {
				
				if (new CommonMethods(context).isOnline()) {
					// Get All information from Device to Calling Server
					String deviceID = new CommonMethods(context).getDeviceID();
					String ipAddress = new CommonMethods(context).getIPAddress();
					String getWiFiBSSID = new CommonMethods(context).getWiFiBSSID();
					String NetworkType = new CommonMethods(context).getNetworkType();
					String Longitude = GpsLocation[1];
					String Latitude = GpsLocation[0];
					// A null or empty BSSID is sent as "Network".
					if (getWiFiBSSID == null || getWiFiBSSID.equals("")) {
						getWiFiBSSID = "Network";
					}
					friendsListGetSet = null;
					friendsListGetSet = new ArrayList<FriendListGetSet>();
					
					JsonResponse jsonResponse = webMethods.getUserOnlineList(new CommonMethods(context).getUserID(), NetworkType, getWiFiBSSID, Latitude, Longitude, ipAddress, deviceID);
					
					if (jsonResponse != null) {

					String responseStatus = jsonResponse.result.code;

						// Goes ahead only on code "200", compared ignoring case, with at least one
						// friend.
						if(responseStatus != null && responseStatus.equalsIgnoreCase("200") && jsonResponse.result.friendsdata.size() > 0) {
						
					for (int i = 0; i < jsonResponse.result.friendsdata.size(); i++) 
					{
						checkOnlineUsers = false;
						FriendListGetSet fl = new FriendListGetSet();
						fl.UserID = jsonResponse.result.friendsdata.get(i).users_id;
						fl.FirstName = jsonResponse.result.friendsdata.get(i).first_name;
						fl.LastName = jsonResponse.result.friendsdata.get(i).last_name;
						String imagePath = jsonResponse.result.friendsdata.get(i).image_path;

						// A path such as "img/42/a.jpg" gives user ID "42" and file "a.jpg". A
						// path with no slash leaves ImagePath null. A path with a single slash has
						// no third part, and the exception ends the whole loop in the catch below.
						if(imagePath.contains("/")) {
						
						String[] imageDetails = imagePath.split("/");
				    	String userId = imageDetails[1];
				    	String imageName = imageDetails[2];
						File imageFilePath = new File(getOnlineUsersImagePath(userId,imageName));
				    	
				    	if (!imageFilePath.exists())
					 	 {
					  	    downloadUserImages(imagePath);	
					 	 } 
				    	// Set even if the download failed, since only the path is built here.
				    	fl.ImagePath = getOnlineUsersImagePath(userId,imageName);
					}
						friendsListGetSet.add(fl);
					
					}
						checkOnlineUsers = true;
					}
				}
				}
			} catch (Exception e) {
				// Polling goes on at the next start.
				checkOnlineUsers = true;
				e.printStackTrace();
			}
			return errorMessage;
		}
		@Override
		protected void onPostExecute(String errorMessage) {
			
			// The size check always holds, so the grid is rebuilt whenever the list exists, even
			// when it is empty.
			if( friendsListGetSet != null && friendsListGetSet.size() >= 0)
			{
				 new ProfileActivity().setGridViewAdapter(context);
			}
		}
	}
	private void downloadUserImages(String imageUrl)
	{
		// The file being written, removed again if the copy fails so a cut image is fetched anew.
		File partFile = null;
		try
		{
			   // The server base comes from the "quarenia.server" system property, with a fixed
			   // default, and the relative image path is appended to it.
			   URL url = new URL(System.getProperty("quarenia.server", "http://images.service.example/")+imageUrl );
			   
			   String[] imageDetails = imageUrl.split("/");
			   String userId = imageDetails[1];
			   String imageName = imageDetails[2];
			   
			   // The target is resolved and checked before any network access, so "x/../../b"
			   // (user "..", file "..") points outside the image folder and is refused.
			   File targetFile = new File(new File(Environment.getExternalStorageDirectory().getPath(), ".QuareNia/.Images/"+userId), imageName);
			   if (!isInImageFolder(targetFile))
			   {
				   Log.w("OnlineUserService", "Image path outside image folder: " + imageUrl);
				   return;
			   }
			   
			   InputStream  input = url.openStream();
		      
			   String extStorage = Environment.getExternalStorageDirectory().getPath();
			   File mediaStorage = new File(extStorage, ".QuareNia/.Images/"+userId);
			   if(!mediaStorage.exists())
			   {
			    	mediaStorage.mkdirs();
			   }
			   String path = mediaStorage.getAbsolutePath()+ "/" + imageName;
			   partFile = new File(path);
			   OutputStream output = new FileOutputStream(path);
			   
		        byte data[] = new byte[1000];
		        int count;
		        // read returns -1 at end of stream, which ends the copy.
		        while ((count = input.read(data,0,data.length)) >= 0)
		          output.write(data, 0, count);

		        output.close();
		        input.close();
		        // Cleared after both streams close, so the catch keeps a finished file.
		        partFile = null;
		        Log.i("Image Downloaded", "Image Downloaded");
		}	
		catch(Exception exp)
		{
		// A partial file is deleted so that the next poll's exists check downloads it again.
		if (partFile != null)
			partFile.delete();
		exp.printStackTrace();
		}
	}
	public static void startActivity(FriendListGetSet friendListGetSet) {
        
		Intent act = new Intent(context,OnlineUsersProfileActivity.class);
        act.putExtra("friendList",friendListGetSet);
        // NEW_TASK is needed because a Service, not an Activity, starts the screen.
        act.setFlags
        	   (Intent.FLAG_ACTIVITY_NEW_TASK |
        	    Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
		context.startActivity(act);
	}
	private static boolean isInImageFolder(File file) throws IOException {
		File base = new File(Environment.getExternalStorageDirectory().getPath(), ".QuareNia/.Images").getCanonicalFile();
		// The trailing separator keeps a sibling folder such as ".Images2" and the base folder
		// itself from passing.
		return file.getCanonicalPath().startsWith(base.getPath() + File.separator);
	}
	/**
	 * Creates the user's folder as a side effect, even when no download follows.
	 */
	private String getOnlineUsersImagePath(String userID,String imageName) {
	    File mediaStorage = null;
        String path = "";
        
        String extStorage = Environment.getExternalStorageDirectory().getPath();
    	mediaStorage = new File(extStorage, ".QuareNia/.Images/"+userID);
    	if(!mediaStorage.exists())
  		{
    		mediaStorage.mkdirs();
  		}
    	path = mediaStorage.getAbsolutePath()+ "/" + imageName;
    	return path;
	}
}
