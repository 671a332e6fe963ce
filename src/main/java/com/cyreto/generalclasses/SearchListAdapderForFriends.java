/*
 * Fills a list of searched friends with name, gender icon and a scaled profile picture from local
 * storage, in one of two modes. In event screens, a tap on a row toggles a check mark and the
 * friend's isChecked flag. Elsewhere, the row's chat icon runs userChatEligibilityAsyncTaskClass,
 * which asks the server whether a chat is allowed and then opens ChatActivity or shows the
 * server's message.
 */
package com.cyreto.generalclasses;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quarenia.ChatActivity;
import com.quarenia.R;
import com.cyreto.webservices.JsonResponse;
import com.cyreto.webservices.WebServiceMethods;

import java.io.File;
import java.util.ArrayList;

/**
 * Shares the caller's list, so isChecked flags written by row clicks land on the same
 * FriendListGetSet objects the caller holds.
 */
public class SearchListAdapderForFriends extends ArrayAdapter<FriendListGetSet> {
	private Activity context;
	private ArrayList<FriendListGetSet> searchedFriendList;
	/**
	 * Only the exact names CreateEventActivity and EventDetailsActivity turn on selection mode;
	 * any other value gives chat mode. The name is fixed per adapter, so every row is in the same
	 * mode.
	 */
	private String activityName = "";
	private WebServiceMethods webMethods = null;

	public SearchListAdapderForFriends(Activity context,
			ArrayList<FriendListGetSet> SearchedFriendArrayList,
			String activityName) {
		super(context, 0, SearchedFriendArrayList);
		this.context = context;
		this.searchedFriendList = SearchedFriendArrayList;
		this.activityName = activityName;
		webMethods = new WebServiceMethods(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// A recycled row view is reused, so every field below is set again for the new position.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.searched_friends_list, null);
		}

		final FriendListGetSet row = searchedFriendList.get(position);

		if (row != null) {
			ImageView userImage = (ImageView) convertView
					.findViewById(R.id.userImage);
			TextView tv_friendsName = (TextView) convertView
					.findViewById(R.id.tv_friendsName);
			ImageView gender_img = (ImageView) convertView
					.findViewById(R.id.gender_img);
			TextView tv_gender = (TextView) convertView
					.findViewById(R.id.tv_gender);

			final TextView tv_checkImage = (TextView) convertView
					.findViewById(R.id.tv_checkImage);
			final LinearLayout listViewLinearLayout = (LinearLayout) convertView
					.findViewById(R.id.listViewLinearLayout);

			/* Set Values. */
			tv_friendsName.setText(row.FirstName + " " + row.LastName);
			tv_gender.setText(row.Gender);

			// Visibility follows the stored isChecked flag, so a recycled row shows the selection
			// of its own friend.
			if (activityName.equals("CreateEventActivity")
					|| activityName.equals("EventDetailsActivity")) {
				tv_checkImage.setBackgroundResource(R.drawable.red_check_mark);
				/* When selecting friends for an event, show the check mark. */
				if (searchedFriendList.get(position).isChecked)
					tv_checkImage.setVisibility(View.VISIBLE);
				else
					tv_checkImage.setVisibility(View.GONE);
			} else {
				tv_checkImage.setVisibility(View.VISIBLE);
				tv_checkImage.setBackgroundResource(R.drawable.chat);
				/* Otherwise the icon opens a chat with the friend. */
				tv_checkImage.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						// The listener is set anew on each getView, so a recycled view starts the
						// check for its current friend.
						new userChatEligibilityAsyncTaskClass(row).execute();
					}
				});
			}

			if (activityName.equals("CreateEventActivity")
					|| activityName.equals("EventDetailsActivity")) {
				listViewLinearLayout.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						if (activityName.equals("CreateEventActivity")
								|| activityName.equals("EventDetailsActivity")) {
							/* Toggle the friend's selection. */
							if (tv_checkImage.getVisibility() == View.VISIBLE) {
								tv_checkImage.setVisibility(View.INVISIBLE);
								searchedFriendList.get(position).isChecked = false;
							} else {
								tv_checkImage.setVisibility(View.VISIBLE);
								searchedFriendList.get(position).isChecked = true;
							}
						}
					}
				});
			}

			/* If user image exists set it in a user image. */
			// Cleared first, so a reused row shows no other friend's picture.
			userImage.setImageDrawable(null);
			// If the file is absent, the row keeps the cleared image.
			File imagePath = new File(row.ImagePath);
			if (imagePath.exists()) {
				try {

					final float scale = context.getResources()
							.getDisplayMetrics().density;
					int paramValues = 0;
					// This is 80 dp in pixels, rounded: density 2.0 gives 160.5, cast to 160, and
					// density 1.5 gives 120.
					paramValues = (int) (80 * scale + 0.5f);
					Bitmap mBitmap = new CommonMethods(context)
							.decodeSampledBitmapFromUri(row.ImagePath,
									paramValues, paramValues);

					if (mBitmap != null) {
						userImage.setImageBitmap(mBitmap);
						System.gc();
					}

				} catch (Error e) {
					e.printStackTrace();
				}

			}

			// Any gender other than Male, ignoring case, gets the female icon.
			if (row.Gender.equalsIgnoreCase("Male"))
				gender_img.setImageResource(R.drawable.male_img);
			else
				gender_img.setImageResource(R.drawable.female_img);
		}
		return convertView;
	}

	/*
	 * Async task class to check if the user is eligible to chat with a selected
	 * friend.
	 */
	private class userChatEligibilityAsyncTaskClass extends
			AsyncTask<String, Void, String> {

		/**
		 * Shown from onPreExecute to onPostExecute and not cancelable, so the list stays blocked
		 * until the check returns.
		 */
		private ProgressDialog dialog = null;
		private String errorMessage = null;
		private String responseStatus = null;
		/**
		 * Message keeps the server's text, which is shown when the status is 2.
		 */
		private String responseCode = null, Message = "";
		private JsonResponse jsonResponse = null;
		private FriendListGetSet row = null;

		userChatEligibilityAsyncTaskClass(FriendListGetSet rowValue) {
			row = rowValue;
		}

		@Override
		protected void onPreExecute() {
			// Initiate a dialog box with the message "Loading...".
			dialog = new ProgressDialog(context);
			dialog.setCancelable(false);
			dialog.setTitle("Please wait...");
			dialog.setMessage("Loading...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... arg) {

			try {
				// Check if network is available.
				if (new CommonMethods(context).isOnline()) {
					jsonResponse = webMethods.userChatEligibilityCheck(
							new CommonMethods(context).getUserID(),
							row.UserID,
							new CommonMethods(context).getDeviceID());
					if (jsonResponse != null) {
						responseCode = jsonResponse.result.code;
						// Only code 200 reads status and message; any other code, a null response
						// or an exception becomes the generic response error.
						if (responseCode != null
								&& responseCode.equals("200")) {
							responseStatus = jsonResponse.result.status;
							Message = jsonResponse.result.message;
						} else {
							errorMessage = context
									.getString(R.string.responseError);
						}
					} else {
						errorMessage = context
								.getString(R.string.responseError);
					}
				} else {
					errorMessage = context.getString(R.string.checkNetMessage);
				}
			} catch (Exception e) {
				errorMessage = context.getString(R.string.responseError);
				e.printStackTrace();
			}
			return errorMessage;
		}

		protected void onPostExecute(String errorMessage) {
			// Dismiss the loading dialog.
			dialog.dismiss();
			if (errorMessage != null)
				new CommonMethods(context).showMessageDialog(errorMessage, null);
			else {
				// Status 1 opens the chat, 2 shows the server's message, and any other status only
				// closes the dialog.
				if (responseStatus != null
						&& responseStatus.equalsIgnoreCase("2")) {
					new CommonMethods(context).showMessageDialog(Message, null);
				} else if (responseStatus != null
						&& responseStatus.equalsIgnoreCase("1")) {
					Intent act = new Intent(context, ChatActivity.class);
					act.putExtra("recieverUserId", row.UserID);
					act.putExtra("recieverImagePath", row.ImagePath);
					context.startActivity(act);
					// The hosting activity is finished after the chat starts, so it leaves the
					// back stack.
					context.finish();
				}
			}
		}
	}
}
