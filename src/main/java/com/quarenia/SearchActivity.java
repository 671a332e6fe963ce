/*
 * Lists nearby users found by a radius search and lets the user open one user's profile or, when
 * opened from an event screen, tick several users and invite them to the event. onCreate reads
 * intent extras that choose the mode. In ChatActivity mode it loads cached results from the
 * SearchedOnlineUsers table; in every other mode it first runs a subscription check that sets the
 * category flags and status, then loads the same cache. Tapping the search field opens a category
 * popup and then a radius popup. Picking a radius runs a paged server search that refills the
 * cache table and downloads missing images. The listeners and async tasks share countValue,
 * accountType, radiusType, status, errorMessage and the result list.
 */
package com.quarenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cyreto.generalclasses.CommonMethods;
import com.cyreto.generalclasses.FriendListGetSet;
import com.cyreto.generalclasses.SearchListAdapderForFriends;
import com.cyreto.jasonclasses.Events;
import com.cyreto.jasonclasses.UserSearchData;
import com.cyreto.webservices.DatabaseQuareNia;
import com.cyreto.webservices.JsonResponse;
import com.cyreto.webservices.WebServiceMethods;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

public class SearchActivity extends Activity {

	/**
	 * Title bar texts, the footer's Cancel and Done labels, and the two "search more" labels. The
	 * "search more" labels are shown or hidden after each server page loads.
	 */
	private TextView title,title_left,title_right,tv_cancel,tv_done,tv_searchMoreTool,tv_searchMoreFoot;
	private ListView listView;
	// Animation Purpose
	private LinearLayout searchLayout,popUpLayout,toolbar_layout,footerLayout,popUpLayoutForRadius;
	/**
	 * The category buttons set accountType. Each radius button stores its distance in meters as a
	 * string in radiusType and starts a fresh search.
	 */
	private Button btn_radiusCancel,btn_friends, btn_business, btn_adult, btn_cancel, btn_1000mtr, btn_1500mtr, btn_2000mtr, btn_2500mtr,
	btn_3000mtr,btn_3500mtr;
	
	private EditText et_search;

	// Intent Purpose
	private String eventType = "";
	/**
	 * Received from EventDetailsActivity and passed back to it on Cancel or Back, together with
	 * eventType, so that screen can be opened again.
	 */
	private Events eventsList = null;

	// For Count Purpose
	private int maxValue = 5;
	/**
	 * Offset of the page last requested from the server. A new radius choice sets it to 0, and
	 * each "search more" adds maxValue, so the sequence is 0, 5, 10 and so on.
	 */
	private int countValue = 0;

	// Boolean Purpose
	private boolean isFriend = false;
	/**
	 * Set to true per category found in the subscription response. Each flag decides whether its
	 * category button may continue to the radius popup, and the flags together build the stored
	 * AccountType string.
	 */
	private boolean isBusiness = false;
	private boolean isAdult = false;

	// String Purpose
	private String accountType = "";
	/**
	 * Distance in meters sent to the search service and shown in the search field, e.g. "1500" is
	 * shown as "1500 meters".
	 */
	private String radiusType = "";
	/**
	 * Name of the calling screen. "CreateEventActivity" and "EventDetailsActivity" select
	 * multi-choice invite mode, "ChatActivity" skips the subscription check, and any other value
	 * gets single-choice browse mode.
	 */
	private String activityName = "";
	/**
	 * Result of the subscription check: "0" for response code 203, "1" for code 200 with an active
	 * status, "2" for code 200 with result status "0". It stays "" until the check finishes or
	 * when it fails.
	 */
	private String status = "";
	private String eventID = "";
	/**
	 * Server message saved by the subscription check. The search field and the post-check dialog
	 * show it when status is "0" or "2".
	 */
	private String errorMessage = null;

	// Extra Purpose
	private WebServiceMethods webMethods = null;
	/**
	 * List behind the adapter built by the server search. A search at offset 0 replaces it, and a
	 * later page extends a copy of it.
	 */
	private ArrayList<FriendListGetSet> searchedFriendsListGetSet = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		title = (TextView) findViewById(R.id.title);
		title_left = (TextView) findViewById(R.id.title_left);
		title_right = (TextView) findViewById(R.id.title_right);
		tv_cancel = (TextView) findViewById(R.id.tv_cancel);
		tv_done = (TextView) findViewById(R.id.tv_done);
		tv_searchMoreTool = (TextView) findViewById(R.id.tv_searchMoreTool);
		tv_searchMoreFoot = (TextView) findViewById(R.id.tv_searchMoreFoot);

		listView = (ListView) findViewById(R.id.listview);

		searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
		popUpLayout = (LinearLayout) findViewById(R.id.popUpLayout);
		toolbar_layout = (LinearLayout) findViewById(R.id.toolbar_layout);
		footerLayout = (LinearLayout) findViewById(R.id.footerLayout);
		popUpLayoutForRadius = (LinearLayout) findViewById(R.id.popUpLayoutForRadius);
		btn_radiusCancel= (Button) findViewById(R.id.btn_radiusCancel);

		et_search = (EditText) findViewById(R.id.et_search);

		btn_friends = (Button) findViewById(R.id.btn_friends);
		btn_business = (Button) findViewById(R.id.btn_business);
		btn_adult = (Button) findViewById(R.id.btn_adult);
		btn_cancel = (Button) findViewById(R.id.btn_cancel);

		btn_1000mtr = (Button) findViewById(R.id.btn_1000mtr);
		btn_1500mtr = (Button) findViewById(R.id.btn_1500mtr);
		btn_2000mtr = (Button) findViewById(R.id.btn_2000mtr);
		btn_2500mtr = (Button) findViewById(R.id.btn_2500mtr);
		btn_3000mtr = (Button) findViewById(R.id.btn_3000mtr);
		btn_3500mtr = (Button) findViewById(R.id.btn_3500mtr);

		if (title_left != null)
			title_left.setBackgroundDrawable(null);
		if (title_right != null)
			title_right.setBackgroundDrawable(null);
		if(title!=null){
		Typeface forte = Typeface.createFromAsset(getAssets(),"forte.ttf");
		title.setTypeface(forte);
		title.setText("Search");
		}

		//==============Intent Value purpose======//

		if (getIntent().hasExtra("activityName")) {
			activityName = getIntent().getStringExtra("activityName");
		}
		if (getIntent().hasExtra("eventID")) {
			eventID = getIntent().getStringExtra("eventID");
		}
		if (getIntent().hasExtra("eventsList")) {
			eventsList = (Events) getIntent().getSerializableExtra("eventsList");
		}
		if (getIntent().hasExtra("eventType")) {
			eventType = getIntent().getStringExtra("eventType");
		}
		
		// Event screens get a Done/Cancel footer and multi-choice rows for picking invitees. Every
		// other caller gets the toolbar with single-choice rows.
		if (activityName.equals("CreateEventActivity") || activityName.equals("EventDetailsActivity")) {
			toolbar_layout.setVisibility(View.GONE);
			footerLayout.setVisibility(View.VISIBLE);
			listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
			tv_cancel.setText("Cancel");
			tv_done.setText("Done");
			title.setText("Select Friends");
		} else {
			toolbar_layout.setVisibility(View.VISIBLE);
			footerLayout.setVisibility(View.GONE);
			listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		}
		
		//==============Object purpose=============//
		webMethods = new WebServiceMethods(SearchActivity.this);
		searchedFriendsListGetSet = new ArrayList<FriendListGetSet>();

		//==========Setting Purpose=============//
		et_search.setInputType(InputType.TYPE_NULL);

		// ChatActivity goes straight to the cached rows. Other callers must pass the subscription
		// check, which loads the same cache only when status becomes "1".
		if(activityName.equals("ChatActivity")){
			new GetDataForSearchedUsersFromDatabaseAsyncTaskClass().execute();
		}else{
			new GetDataForUserSubscriptionAsyncTaskClass().execute();
		}

		// When user choose the friendsID from the list and click upon the Done button
		tv_done.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				// Joins the UserIDs of checked rows into a comma list. For checked ids 12 and 40
				// it builds "12,40," and trims it to "12,40" before sending the invitation.
				SearchListAdapderForFriends adapter = (SearchListAdapderForFriends) listView.getAdapter();
				String invitedUserID = "";
				// A null adapter ends the loop at once, so the empty result falls through to the
				// "select a friend" message.
				for (int i=0;adapter != null && i<adapter.getCount();i++){
					if (adapter.getItem(i).isChecked)
						invitedUserID += adapter.getItem(i).UserID + ",";
				}

				if (!invitedUserID.equals("")){
					invitedUserID = invitedUserID.substring(0, invitedUserID.length() - 1);
					new EventInvitationAsyncTaskClass().execute(invitedUserID);
				}
				else
					new CommonMethods(SearchActivity.this).showMessageDialog(getString(R.string.selectFriendMessage), null);
			}
		});

		// When user clicks on the Cancel button
		tv_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel returns to the caller. EventDetailsActivity needs its event extras again,
				// while any other caller is sent to CreateEventActivity.
				if (activityName.equals("EventDetailsActivity")){
					finish();
					Intent act = new Intent(getApplicationContext(), EventDetailsActivity.class);
					act.putExtra("eventsList", eventsList);
					act.putExtra("eventType", eventType);
					startActivity(act);
				}else{
					finish();
					Intent act = new Intent(getApplicationContext(), CreateEventActivity.class);
					startActivity(act);
				}
			}
		});
		
		// When user clicks on the search more button from the title bar
		tv_searchMoreTool.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The offset grows before the request. The first "more" tap after a radius search
				// asks for offset 5 with page size maxValue.
				countValue = countValue + maxValue;
				new GetDataForSearchedUsersFromServerAsyncTaskClass().execute(String.valueOf(countValue));
				
			}
		});
		
		// When user clicks on the search more button from the Footer
		tv_searchMoreFoot.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				countValue = countValue + maxValue;
				new GetDataForSearchedUsersFromServerAsyncTaskClass().execute(String.valueOf(countValue));
			}
		});

		// When user clicks on the Friends button from the Layout which pops up
		btn_friends.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without a Friends subscription the dialog offers the subscription screen. With
				// one, the category popup is hidden and the radius popup is shown, but no search
				// starts yet because the last argument is false.
				if (isFriend){
					accountType = "FRIENDS";
					setAnimation(R.anim.fade_out, true, View.GONE);
					setAnimationRadius(R.anim.fade_in, false, View.VISIBLE, false);
				}
				else
					showMessageDialog(getString(R.string.suscriptionTypeStatusMessage, "Friends", "Friends"));
			}
		});

		// When user clicks on the Business button from the Layout which pops up
		btn_business.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isBusiness){
					accountType = "BUSINESS";
					setAnimation(R.anim.fade_out, true, View.GONE);
					setAnimationRadius(R.anim.fade_in, false, View.VISIBLE, false);
				}
				else
					showMessageDialog(getString(R.string.suscriptionTypeStatusMessage, "Business", "Business"));
			}
		});

		// When user clicks on the Adult button from the Layout which pops up
		btn_adult.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (isAdult){
					accountType = "ADULT";
					setAnimation(R.anim.fade_out, true, View.GONE);
					setAnimationRadius(R.anim.fade_in, false, View.VISIBLE, false);
				}
				else
					showMessageDialog(getString(R.string.suscriptionTypeStatusMessage, "Adult", "Adult"));
			}
		});

		// When user clicks on the Cancel button from the Layout which pops up
		btn_cancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setAnimation(R.anim.fade_out, true, View.GONE);
			}
		});

		// When user clicks on the 1000 meter button from the Layout which pops up
		btn_1000mtr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing true hides the radius popup, resets countValue and starts a search at
				// offset 0 with the stored radius and category.
				radiusType = "1000";
				setAnimationRadius(R.anim.fade_out, true, View.GONE,true);
			}
		});

		// When user clicks on the 1500 meter button from the Layout which pops up
		btn_1500mtr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				radiusType = "1500";
				setAnimationRadius(R.anim.fade_out, true, View.GONE,true);
			}
		});

		// When user clicks on the 2000 meter button from the Layout which pops up
		btn_2000mtr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				radiusType = "2000";
				setAnimationRadius(R.anim.fade_out, true, View.GONE,true);
			}
		});

		// When user clicks on the 2500 meter button from the Layout which pops up
		btn_2500mtr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				radiusType = "2500";
				setAnimationRadius(R.anim.fade_out, true, View.GONE,true);
			}
		});

		// When user clicks on the 3000 meter button from the Layout which pops up
		btn_3000mtr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				radiusType = "3000";
				setAnimationRadius(R.anim.fade_out, true, View.GONE,true);
			}
		});

		// When user clicks on the 3500 meter button from the Layout which pops up
		btn_3500mtr.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				radiusType = "3500";
				setAnimationRadius(R.anim.fade_out, true, View.GONE,true);
			}
		});
		
		// When user clicks on the cancel button from the Layout which pops up
		btn_radiusCancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// false closes the radius popup without searching, so countValue and the current
				// list are kept.
				setAnimationRadius(R.anim.fade_out, true,View.GONE,false);
				
			}
		});

		// When user clicks on the Search Edit Text
		et_search.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only status "0" (code 203) blocks the category popup. Any other status,
				// including "" while the check is still running, opens it.
				if (status.equals("0"))
					showMessageDialog(errorMessage);
				else
					setAnimation(R.anim.fade_in, false, View.VISIBLE);
			}
		});

		// One row per footer tab. The Search row holds null where the other rows name an activity
		// class.
		String totalOption[][] = { 
				{ "ProfileActivity", "tab1", "Profile", "profile" },
				{ null, "tab2", "Search", "search" },
				{ "EventActivity", "tab3", "Event", "event" }, 
		};

		// Creating Footer Option
		Toolbar tb = new Toolbar(SearchActivity.this);
		tb.setEnable(false);
		tb.setClassId(2);
		tb.createTabs(totalOption);

	}
	
	/**
	 * Shows or hides the category popup and runs the given animation on the search layout.
	 * Fill-after keeps the layout in the animation's end state, and isEnabled sets whether the
	 * layout can take focus.
	 */
	public void setAnimation(int resID, boolean isEnabled, int visibility) {
		searchLayout.setFocusable(isEnabled);
		popUpLayout.setVisibility(visibility);
		Animation fadeInAnimation = AnimationUtils.loadAnimation(SearchActivity.this, resID);
		fadeInAnimation.setFillEnabled(true);
		fadeInAnimation.setFillAfter(true);
		searchLayout.startAnimation(fadeInAnimation);
	}

	/**
	 * Does the same for the radius popup. When isServiceEnabled is true it also resets paging,
	 * writes the radius into the field, and searches at offset "0", which makes the task clear the
	 * list and the cache table.
	 */
	public void setAnimationRadius(int resID, boolean isEnabled, int visibility, boolean isServiceEnabled) {
		searchLayout.setFocusable(isEnabled);
		popUpLayoutForRadius.setVisibility(visibility);
		Animation fadeInAnimation = AnimationUtils.loadAnimation(SearchActivity.this, resID);
		fadeInAnimation.setFillEnabled(true);
		fadeInAnimation.setFillAfter(true);
		searchLayout.startAnimation(fadeInAnimation); 
		if(isServiceEnabled){
			countValue = 0;
			et_search.setText(radiusType  +" meters");
			new GetDataForSearchedUsersFromServerAsyncTaskClass().execute("0");
		}
	}
	
	/**
	 * Dialog that cannot be dismissed and leads to subscriptions. "Yes" closes this screen and
	 * opens SubscriptionTypeActivity marked as coming from SearchActivity, and "No" only closes
	 * the dialog. It is used both for a failed subscription check and for a refused category.
	 */
	private void showMessageDialog(String textMsg) {

		AlertDialog.Builder messageStringBuilder = new AlertDialog.Builder(SearchActivity.this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.alert_dialog_view, null);

		TextView title = (TextView) layout.findViewById(R.id.title);
		TextView message = (TextView) layout.findViewById(R.id.message);

		title.setVisibility(View.GONE);
		message.setText(textMsg);

		messageStringBuilder.setView(layout);

		messageStringBuilder.setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
				Intent act = new Intent(getApplicationContext(), SubscriptionTypeActivity.class);
				act.putExtra("activityName", "SearchActivity");
				startActivity(act);
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});

		AlertDialog alertDialog = messageStringBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Shown after a successful invitation. Both buttons close this screen: "Yes" opens
	 * CreateEventActivity and "No" opens ProfileActivity.
	 */
	private void showInvitationMessageDialog(String textMsg) {

		AlertDialog.Builder messageStringBuilder = new AlertDialog.Builder(SearchActivity.this);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.alert_dialog_view, null);

		TextView title = (TextView) layout.findViewById(R.id.title);
		TextView message = (TextView) layout.findViewById(R.id.message);

		title.setVisibility(View.GONE);
		message.setText(textMsg);

		messageStringBuilder.setView(layout);

		messageStringBuilder.setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
				Intent act = new Intent(getApplicationContext(), CreateEventActivity.class);
				startActivity(act);
			}
		}).setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				finish();
				Intent act = new Intent(getApplicationContext(), ProfileActivity.class);
				startActivity(act);
			}
		});

		AlertDialog alertDialog = messageStringBuilder.create();
		alertDialog.show();
	}

	//======================Download Users Images FUnction==================
	
		private void downloadUserImages(String imageUrl) {
			// The file being written, removed again if the copy fails so a cut image is fetched
			// anew.
			File partFile = null;
			try {
				// The base URL comes from the system property "quarenia.server" or the built-in
				// default, and the relative imageUrl is appended to it. imageUrl must split on "/"
				// with the user id at index 1 and the file name at index 2. Otherwise the index
				// throws and the catch below skips the download.
				URL url = new URL(System.getProperty("quarenia.server", "http://images.sample-host.example/")+imageUrl);
				String[] imageDetails = imageUrl.split("/");
				String userId = imageDetails[1];
				String imageName = imageDetails[2];
				// Throws IllegalArgumentException when the parts resolve outside the image
				// directory. The catch below swallows it, so nothing is fetched for that path.
				File imageFile = getUserImageFile(userId, imageName);
				
				InputStream input = url.openStream();
	            File file = imageFile.getParentFile();
				if(!file.exists())
					file.mkdirs();
	            // Same location as imageFile, built from its parent directory and the file name.
	            String path = file.getAbsolutePath()+"/"+imageName;
	            partFile = new File(path);
	            OutputStream output = new FileOutputStream(path);
	            byte[] buffer = new byte[1000];
	            int bytesRead = 0;        

	            // Copies in 1000-byte chunks until read returns -1 at end of stream.
	            while (true) {
	                bytesRead = input.read(buffer, 0, buffer.length);  
	                if (bytesRead < 0) {
	                    break;
	                }
	                output.write(buffer, 0, bytesRead);
	            }

	            output.close();
	            input.close();
	            // From here the file counts as complete, so the catch will not delete it.
	            partFile = null;
	            Log.i("Image Downloaded", "Image Downloaded");
	        }
			catch (Exception e) {
				if (partFile != null)
					partFile.delete();
	            e.printStackTrace();
	        }
		}
		
		/**
		 * Creates the user's image directory as a side effect and returns the absolute path where
		 * the image is, or would be, stored. Callers use it both for the existence check and as
		 * the row's ImagePath.
		 */
		private String getOnlineUsersImagePath(String userID, String imageName) {
	        File file = getUserImageFile(userID, imageName).getParentFile();
			if(!file.exists())
				file.mkdirs();
			return  file.getAbsolutePath()+"/"+imageName ;
		}

		/**
		 * Resolves a user's image file as <external storage>/.QuareNia/.Images/<userId>/<imageName>.
		 * Both parts come from server or database paths, so the canonical result must stay inside
		 * the base directory. A part such as ".." that leads outside throws
		 * IllegalArgumentException, and an IOException while resolving is rethrown the same way.
		 */
		private File getUserImageFile(String userId, String imageName) {
			File baseDir = new File(Environment.getExternalStorageDirectory().getPath(), ".QuareNia/.Images");
			File imageFile = new File(new File(baseDir, userId), imageName);
			try {
				// Appending the separator stops a sibling directory whose name merely starts with
				// ".Images" from passing the prefix test.
				String basePath = baseDir.getCanonicalPath() + File.separator;
				// Canonical paths resolve "." and ".." and symbolic links before the comparison.
				if (!imageFile.getCanonicalPath().startsWith(basePath))
					throw new IllegalArgumentException("Invalid image path: " + userId + "/" + imageName);
			} catch (IOException e) {
				throw new IllegalArgumentException(e);
			}
			return imageFile;
		}

		//=================Save Searched Online User List Function==============

		private void saveSearchedOnlineUsersList(UserSearchData userSearchData) {
			// The ID is one more than the current maximum, read again for each row. On an empty
			// table the rows get 1, 2, 3 and so on.
			ContentValues cv = new ContentValues();
			cv.put("ID", getMaxID()+1);
			cv.put("FriendsID", userSearchData.friends_id);
			cv.put("FirstName", userSearchData.first_name);
			cv.put("LastName", userSearchData.last_name);
			cv.put("Gender", userSearchData.gender);
			cv.put("ImagePath", userSearchData.image_path);
			DatabaseQuareNia.insertRow("SearchedOnlineUsers", cv);
		}
		
		//=================Getting Login User AcountType Function==============

				private String getAccountType() {
					// Joins the subscribed categories with commas and drops a trailing comma.
					// Friends plus Adult gives "FRIENDS,ADULT", Business alone gives "BUSINESS,"
					// trimmed to "BUSINESS", and no flags give "".
					String accountType = "";
					if (isFriend)
						accountType = "FRIENDS,";
					if (isBusiness)
						accountType += "BUSINESS,";
					if (isAdult)
						accountType += "ADULT";
					
					if (accountType.endsWith(","))
						accountType = accountType.substring(0, accountType.length()-1);
					return accountType;
				}
		
		//=====Getting the Maximum Id Of Data Stored in Searched Online User Table ============

		public int getMaxID() {

			// Stays 0 when the query returns null or no rows, and the cursor is closed whenever it
			// exists.
			int maxID = 0;
			String query = "SELECT MAX(ID) AS MaxID FROM SearchedOnlineUsers";
			Cursor _cur = DatabaseQuareNia.query(query);

			if (_cur != null && _cur.getCount() > 0) {
				maxID = _cur.getInt(_cur.getColumnIndex("MaxID"));
			}
			if (_cur != null) {
				_cur.close();
			}
			return maxID;
		}

	// Asynctask to invite selected users from list
	private class EventInvitationAsyncTaskClass extends AsyncTask<String, Void, String> {

		/**
		 * Progress dialog that cannot be cancelled, shown for the length of the request.
		 */
		private ProgressDialog dialog = null;
		/**
		 * These fields shadow the activity's errorMessage and status, so an invitation result
		 * never changes the subscription gate used by the search field.
		 */
		private String errorMessage = null;
		private String status = "";

		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(SearchActivity.this);
			dialog.setCancelable(false);
			dialog.setTitle("Please wait...");
			dialog.setMessage("Loading...");
			dialog.show();

		}

		@Override
		protected String doInBackground(String... arg) {

			try {
				if (new CommonMethods(SearchActivity.this).isOnline()) {

					String invitedUserID = arg[0];

					JsonResponse jsonResponse = webMethods.eventInvitation(new CommonMethods(SearchActivity.this).getUserID(), eventID, invitedUserID, new CommonMethods(SearchActivity.this).getDeviceID());

					if (jsonResponse != null) {
						String responseStatus = jsonResponse.result.code;
						if (responseStatus != null) {
							// In this task status "0" means the invitation succeeded, which is the
							// opposite of what "0" means for the activity's own status.
							if (responseStatus.equalsIgnoreCase("200")) {
								
								errorMessage = getString(R.string.invitationMessage);
								status = "0";
								
							} else {
								errorMessage = jsonResponse.result.message;
							}
						} else {
							errorMessage = getString(R.string.responseError);
						}
					} else {
						errorMessage = getString(R.string.responseError);
					}

				} else {
					errorMessage = getString(R.string.checkNetMessage);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			return errorMessage;
		}

		@Override
		protected void onPostExecute(String result) {

			// Status "0" leads to the Create Event or Profile choice. Any other outcome shows the
			// message in the shared dialog.
			dialog.dismiss();
			if (status.equals("0"))
				showInvitationMessageDialog(errorMessage);
			else
				new CommonMethods(SearchActivity.this).showMessageDialog(errorMessage, null);

		}
	}
	
	/**
	 * Rebuilds the list from rows cached by the last server search and downloads images that are
	 * missing on disk. The Boolean result is always true.
	 */
	private class GetDataForSearchedUsersFromDatabaseAsyncTaskClass extends AsyncTask<String, Void, Boolean> {
		
		private String errorMessage = null;
		private int cursorCount = 0;
		/**
		 * Shadows the activity's list, so the activity field that "search more" later copies and
		 * extends is not filled by this task.
		 */
		private ArrayList<FriendListGetSet> searchedFriendsListGetSet = null;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected Boolean doInBackground(String... arg) {

			try {
				// When offline this task reads no cache rows and only sets the network message.
				if (new CommonMethods(SearchActivity.this).isOnline()) {

					searchedFriendsListGetSet = new ArrayList<FriendListGetSet>();

					Cursor cur_onlineUser = DatabaseQuareNia.getAllRows("SearchedOnlineUsers", null);
					cursorCount = cur_onlineUser.getCount();

					if (cur_onlineUser != null && cursorCount > 0) {

						// Reads the rows in cursor order and advances with moveToNext after each
						// one.
						for (int i = 0; i < cursorCount; i++) {

							FriendListGetSet fl = new FriendListGetSet();
							fl.UserID = cur_onlineUser.getString(cur_onlineUser.getColumnIndex("FriendsID"));
							fl.FirstName = cur_onlineUser.getString(cur_onlineUser.getColumnIndex("FirstName"));
							fl.LastName = cur_onlineUser.getString(cur_onlineUser.getColumnIndex("LastName"));
							fl.Gender = cur_onlineUser.getString(cur_onlineUser.getColumnIndex("Gender"));
							String imagePath = cur_onlineUser.getString(cur_onlineUser.getColumnIndex("ImagePath"));
							
							String[] imageDetails = imagePath.split("/");
							String userId = imageDetails[1];
							String imageName = imageDetails[2];
							
							File imageFilePath = new File(getOnlineUsersImagePath(userId, imageName));
							// Only missing images are fetched. ImagePath is set either way, even
							// when the download failed.
							if (!imageFilePath.exists())
								downloadUserImages(imagePath);
							
							fl.ImagePath = getOnlineUsersImagePath(userId, imageName);
							
							searchedFriendsListGetSet.add(fl);
							cur_onlineUser.moveToNext();
						}
					}
					cur_onlineUser.close();
				} else {
					errorMessage = getString(R.string.checkNetMessage);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			SearchListAdapderForFriends adapter = new SearchListAdapderForFriends(SearchActivity.this, searchedFriendsListGetSet, activityName);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			// In browse mode a tap closes this screen and opens the tapped user's profile. In
			// invite mode taps only toggle the row's check state, which Done reads.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					if (!activityName.equals("CreateEventActivity") && !activityName.equals("EventDetailsActivity")) {
						
						SearchListAdapderForFriends adapter = (SearchListAdapderForFriends) parent.getAdapter();
						
						FriendListGetSet searchedFriendList = adapter.getItem(position) ;
						
							finish();
							Intent act = new Intent(getApplicationContext(), OnlineUsersProfileActivity.class);
							act.putExtra("friendList", searchedFriendList);
							act.putExtra("activityName", "SearchActivity");
							startActivity(act);
					}
				}
			});

			// The error is shown after the list is attached.
			if (errorMessage != null)
				new CommonMethods(SearchActivity.this).showMessageDialog(errorMessage, null);
		}
	}

	// Asynctask to search nearby users for the chosen radius, or to load more results
	private class GetDataForSearchedUsersFromServerAsyncTaskClass extends AsyncTask<String, Void, Boolean> {

		private String errorMessage = null;
		/**
		 * Index 0 is read as latitude and index 1 as longitude. It is read on the main thread
		 * before the background work starts.
		 */
		private String[] GpsLocation;
		private int friendListCount = 0,totalDataCount=0,currentRecordCount=0;
		private ProgressDialog Dialog = new ProgressDialog(SearchActivity.this);

		@Override
		protected void onPreExecute() {

			Dialog.setCancelable(false);
			Dialog.setTitle(" Please wait ");
			Dialog.setMessage("Loading data... ");
			Dialog.show();
			GpsLocation = new CommonMethods(SearchActivity.this).getGpsLocation();
		}

		@Override
		protected Boolean doInBackground(String... arg) {

			try {
				if (new CommonMethods(SearchActivity.this).isOnline()) {

					String offSetValue = arg[0];
					// Setting the Latitude and Longitude
					String Longitude, Latitude;
					Longitude = GpsLocation[1];
					Latitude = GpsLocation[0];

					// Offset "0" starts a new search. It needs a fresh list and an empty cache
					// table, so the table holds only this search's rows.
					if (offSetValue.equalsIgnoreCase("0")) {
						searchedFriendsListGetSet = new ArrayList<FriendListGetSet>();
						DatabaseQuareNia.deleteRow("SearchedOnlineUsers", null);
					} else {
						// A copy, so the list the shown adapter holds is not changed off the main
						// thread.
						searchedFriendsListGetSet = new ArrayList<FriendListGetSet>(searchedFriendsListGetSet);
					}
						
					// Records covered once this page arrives. Offset 5 with page size 5 gives 10,
					// which onPostExecute compares with totalDataCount.
					currentRecordCount = Integer.valueOf(offSetValue)+maxValue;
					
					JsonResponse jsonResponse = webMethods.searchOnlineUsersList(new CommonMethods(SearchActivity.this).getUserID(), accountType, Latitude, Longitude, radiusType, offSetValue, String.valueOf(maxValue), new CommonMethods(SearchActivity.this).getDeviceID());

					if (jsonResponse != null) {
						String responseStatus = jsonResponse.result.code;
						if (responseStatus != null) {
							if (responseStatus.equalsIgnoreCase("200")) {
								
								// row_count is the total across all pages. A non-numeric value
								// throws before friendListCount is set, so the screen then shows
								// the error.
								totalDataCount = Integer.valueOf(jsonResponse.result.row_count);
								friendListCount = jsonResponse.result.usersearchdata.size();

								if (friendListCount > 0) {
									for (int i = 0; i < friendListCount; i++) {
										
										// Each result is cached before its list item is built, so
										// ChatActivity mode and later cache loads see the same
										// users.
										saveSearchedOnlineUsersList(jsonResponse.result.usersearchdata.get(i));
										
										FriendListGetSet fl = new FriendListGetSet();
										fl.UserID = jsonResponse.result.usersearchdata.get(i).friends_id;
										fl.FirstName = jsonResponse.result.usersearchdata.get(i).first_name;
										fl.LastName = jsonResponse.result.usersearchdata.get(i).last_name;
										fl.Gender = jsonResponse.result.usersearchdata.get(i).gender;
										String imagePath = jsonResponse.result.usersearchdata.get(i).image_path;
										String[] imageDetails = imagePath.split("/");
										String userId = imageDetails[1];
										String imageName = imageDetails[2];
										
										File imageFilePath = new File(getOnlineUsersImagePath(userId, imageName));
										if (!imageFilePath.exists())
											downloadUserImages(imagePath);
										
										fl.ImagePath = getOnlineUsersImagePath(userId, imageName);
										
										searchedFriendsListGetSet.add(fl);
									}
								}
							} else {
								errorMessage = jsonResponse.result.message;
							}
						} else {
							errorMessage = getString(R.string.responseError);
						}
					} else {
						errorMessage = getString(R.string.responseError);
					}
				} else {
					errorMessage = getString(R.string.checkNetMessage);
				}
			} catch (Exception e) {
				// Any failure, including a malformed image path or row count, ends with the
				// generic response error. Items added before the failure stay in the list and are
				// still shown.
				errorMessage = getString(R.string.responseError);
				e.printStackTrace();
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

			// The adapter is rebuilt over the whole list each time, so after a "more" page every
			// earlier item is still shown.
			Dialog.dismiss();

			SearchListAdapderForFriends adapter = new SearchListAdapderForFriends(SearchActivity.this, searchedFriendsListGetSet, activityName);
			listView.setAdapter(adapter);
			adapter.notifyDataSetChanged();

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					if (!activityName.equals("CreateEventActivity") && !activityName.equals("EventDetailsActivity")) {
						
						SearchListAdapderForFriends adapter = (SearchListAdapderForFriends) parent.getAdapter();
						
						FriendListGetSet searchedFriendList = adapter.getItem(position) ;
						
						finish();
						Intent act = new Intent(getApplicationContext(), OnlineUsersProfileActivity.class);
						act.putExtra("friendList", searchedFriendList);
						act.putExtra("activityName", "SearchActivity");
						startActivity(act);
					}
				}
			});

			// An error or an empty page hides both "more" labels. An empty later page also shows
			// "no record" while the earlier items stay listed.
			if (errorMessage != null){
				new CommonMethods(SearchActivity.this).showMessageDialog(errorMessage, null);
				tv_searchMoreTool.setVisibility(View.GONE);
				tv_searchMoreFoot.setVisibility(View.GONE);
			}
			else if (friendListCount == 0){
				new CommonMethods(SearchActivity.this).showMessageDialog(getString(R.string.noRecordFound), null);
				tv_searchMoreTool.setVisibility(View.GONE);
				tv_searchMoreFoot.setVisibility(View.GONE);
			}
			else{
					
					// The labels stay visible only while records remain. With 12 in total, offset
					// 5 gives 10, which is below 12, so they show; offset 10 gives 15, so they
					// hide.
					if(currentRecordCount >= totalDataCount){
						tv_searchMoreTool.setVisibility(View.GONE);
						tv_searchMoreFoot.setVisibility(View.GONE);
					}
					else{
						tv_searchMoreTool.setVisibility(View.VISIBLE);
						tv_searchMoreFoot.setVisibility(View.VISIBLE);
					}
			}
		}
	}
	
	// Asynctask to get User Subscription status
	private class GetDataForUserSubscriptionAsyncTaskClass extends AsyncTask<String, Void, String> {
		
		private ProgressDialog dialog = null;
		/**
		 * Comma-joined category list written to the User row.
		 */
		String accountTypeValue = "";
		
		@Override
		protected void onPreExecute() {

			dialog = new ProgressDialog(SearchActivity.this);
			dialog.setCancelable(false);
			dialog.setTitle("Please wait...");
			dialog.setMessage("Loading...");
			dialog.show();
		}
		
		@Override
		protected String doInBackground(String... arg) {

			try {
				if(new CommonMethods(SearchActivity.this).isOnline()){
					
					JsonResponse jsonResponse = webMethods.userSubscriptionStatus(new CommonMethods(SearchActivity.this).getUserID(), new CommonMethods(SearchActivity.this).getDeviceID());

					if (jsonResponse != null) {

						String responseStatus = jsonResponse.result.code;

						if (responseStatus != null) {
							if (responseStatus.equalsIgnoreCase("200")) {

								// Each category in the response sets its flag. Values other than
								// FRIENDS, BUSINESS and ADULT are ignored.
								for (int i = 0; i < jsonResponse.result.category_type.size(); i++)
								{
									if (jsonResponse.result.category_type.get(i).user_subscription_category_type.equals("FRIENDS"))
										isFriend = true;
									else if (jsonResponse.result.category_type.get(i).user_subscription_category_type.equals("BUSINESS"))
										isBusiness = true;
									else if (jsonResponse.result.category_type.get(i).user_subscription_category_type.equals("ADULT"))
										isAdult = true;
								}

								accountTypeValue = getAccountType();
								// Stores the joined categories, e.g. "FRIENDS,ADULT", as
								// AccountType in the User row with ID 1.
								Cursor cur_update = DatabaseQuareNia.query("UPDATE User SET AccountType = '"+accountTypeValue+"' WHERE ID = 1");
								if (cur_update != null)
									cur_update.close();
								// Code 200 with result status "0" sets status "2". The message is
								// then shown in the subscription dialog and the cache is not
								// loaded.
								if (jsonResponse.result.status.equals("0")){
									status = "2";
									errorMessage = jsonResponse.result.message;
								}
								else
									status = "1";
							}
							else if (responseStatus.equalsIgnoreCase("203")){
								// Code 203 sets status "0", which also blocks the search field,
								// and clears the stored AccountType.
								status = "0";
								errorMessage = jsonResponse.result.message;
								DatabaseQuareNia.query("UPDATE User SET AccountType = '' WHERE ID = 1");
							}
						} else {
							errorMessage = getString(R.string.responseError);
						}
					} else {
						errorMessage = getString(R.string.responseError);
					}
				}
				else{
					errorMessage = getString(R.string.checkNetMessage);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// onPostExecute ignores this value and reads the status and errorMessage fields
			// instead.
			return errorMessage;
		}

		@Override
		protected void onPostExecute(String result) {

			dialog.dismiss();
			
			// "0" or "2" opens the subscription dialog, and "1" loads the cached results. Any
			// other status, such as "" after a network or response error, shows the message in the
			// shared dialog.
			if (status.equals("0") || status.equals("2"))
				showMessageDialog(errorMessage);
			else if (status.equals("1"))
				new GetDataForSearchedUsersFromDatabaseAsyncTaskClass().execute();
			else
				new CommonMethods(SearchActivity.this).showMessageDialog(errorMessage, null);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// System.gc only asks the runtime for a collection; it guarantees none.
		System.gc();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The superclass runs first, but its return value is discarded.
		super.onKeyDown(keyCode, event);
		boolean isClicked = false;
		// Back closes this screen and opens the caller chosen by activityName;
		// EventDetailsActivity also gets its event extras again. Only the back key returns true,
		// and every other key returns false.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			
			if (activityName.equals("CreateEventActivity")) {
				finish();
				Intent act = new Intent(getApplicationContext(), CreateEventActivity.class);
				startActivity(act);
			}
			else if (activityName.equals("EventDetailsActivity")){
				finish();
				Intent act = new Intent(getApplicationContext(), EventDetailsActivity.class);
				act.putExtra("eventsList", eventsList);
				act.putExtra("eventType", eventType);
				startActivity(act);
			}
			else{
				finish();
				Intent act = new Intent(getApplicationContext(), ProfileActivity.class);
				startActivity(act);
			}	
			isClicked = true;
		}
		
		return isClicked;
	}
	
	
}
