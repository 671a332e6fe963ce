/*
 * Shows the signed-in user's profile, read from the local "User" table, together with a grid of
 * friends taken from OnlineUserService.friendsListGetSet and a three-tab toolbar. The profile
 * image is downloaded from basePath on first view and loaded from a local file afterwards. The
 * title bar's left and right labels start the logout task and open the edit screen. Logout, edit
 * and opening a friend each cancel the repeating alarm that setUserDetail starts, then finish this
 * activity. The Back key is routed to the logout button.
 */
package com.quarenia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreto.generalclasses.CommonMethods;
import com.cyreto.generalclasses.FriendListGetSet;
import com.cyreto.generalclasses.OnlineUserService;
import com.cyreto.webservices.DatabaseQuareNia;
import com.cyreto.webservices.JsonResponse;
import com.cyreto.webservices.WebServiceMethods;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ProfileActivity extends Activity {

	private ImageView gender_img = null;
	private TextView tv_userName = null, tv_email = null, tv_gender = null, tv_description = null;
	/**
	 * Static, so it outlives this instance; setGridViewAdapter null-checks it before use.
	 */
	public static GridView image_video_grid;
	private ImageView userImage = null;
	/**
	 * Set by FriendsListAdapter on every decoded row, so it holds only the most recent friend
	 * bitmap; onDestroy recycles that one.
	 */
	private Bitmap bitmap = null;
	private TextView title = null;
	private TextView title_left = null;
	private TextView title_right = null;
	/**
	 * Read from the "quarenia.server" system property, falling back to the default;
	 * DownloadIamgeAsyncTaskClass prepends it to the stored relative image path.
	 */
	public static final String basePath = System.getProperty("quarenia.server", "http://services.example/");
	private WebServiceMethods webMethods = null;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);

		// The contains check keeps the shared CommonMethods.activities list free of duplicate
		// entries for this instance.
		if (!CommonMethods.activities.contains(this)) {
			CommonMethods.activities.add(this);
		}

		title = (TextView) findViewById(R.id.title);
		title_left = (TextView) findViewById(R.id.title_left);
		title_right = (TextView) findViewById(R.id.title_right);
		tv_userName = (TextView) findViewById(R.id.tv_userName);
		tv_email = (TextView) findViewById(R.id.tv_email);
		tv_gender = (TextView) findViewById(R.id.tv_gender);
		tv_description = (TextView) findViewById(R.id.tv_description);
		gender_img = (ImageView) findViewById(R.id.gender_img);
		userImage = (ImageView) findViewById(R.id.userImage);
		if (title_left != null) {
			title_left.setText("Logout");
		}
		if (title_right != null) {
			title_right.setText("Edit");
		}

		if (title != null) {
			Typeface forte = Typeface.createFromAsset(getAssets(), "forte.ttf");
			title.setTypeface(forte);
			title.setText("Profile");
		}

		// title_left is dereferenced here without the null check used above, so the layout must
		// provide it.
		title_left.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new LogoutAsyncTaskClass().execute();
			}
		});

		title_right.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancels the alarm that setUserDetail started before leaving for the edit screen.
				new CommonMethods(ProfileActivity.this)
						.cancelRepeatingAlarm();
				finish();
				Intent act = new Intent(getApplicationContext(),
						EditProfileActivity.class);
				startActivity(act);
			}
		});

		webMethods = new WebServiceMethods(ProfileActivity.this);
		// Must run after the text views are looked up, because it writes to them and may start the
		// image download.
		setUserDetail();
		image_video_grid = (GridView) findViewById(R.id.grid_view);
		image_video_grid.setFocusable(false);
		// The grid is filled only when the service already holds at least one friend; otherwise it
		// stays empty.
		if (OnlineUserService.friendsListGetSet != null
				&& OnlineUserService.friendsListGetSet.size() > 0) {
			setGridViewAdapter(ProfileActivity.this);
		}

		// Each row gives a target class name, a tab key, a label and a lowercase key, in that
		// order, for Toolbar.createTabs.
		String[][] totalOption = new String[3][];
		// The current tab carries no target class
		String[] friend = new String[] { null, "tab1", "Profile",
				"profile" };
		String[] message = new String[] { "SearchActivity", "tab2", "Search",
				"search" };
		String[] option = new String[] { "EventActivity", "tab3", "Event",
				"event" };
		totalOption[0] = friend;
		totalOption[1] = message;
		totalOption[2] = option;
		Toolbar tb = new Toolbar(this);
		tb.setEnable(false);
		tb.setClassId(1);
		tb.createTabs(totalOption);
	}

	private void setUserDetail() {
		Cursor cur_user = DatabaseQuareNia.getAllRows(
				"User", null);
		if (cur_user != null) {
			if (cur_user.getCount() > 0) {
				// The name is built as first name, a space, then last name, e.g. "Ann" + " " +
				// "Lee" gives "Ann Lee".
				String end = " ";
				String firstName = cur_user.getString(cur_user
						.getColumnIndex("FirstName"));
				String lastName = cur_user.getString(cur_user
						.getColumnIndex("LastName"));
				String gender = cur_user.getString(cur_user
						.getColumnIndex("Gender"));

				// The image is downloaded only when CommonMethods reports it has not been
				// downloaded yet; otherwise the saved local file is shown.
				if (!new CommonMethods(ProfileActivity.this)
						.getImageDownloadStatus()) {
					String imagePath = cur_user.getString(cur_user
							.getColumnIndex("ImagePath"));
					new DownloadIamgeAsyncTaskClass()
							.execute(new String[] { imagePath });
				} else {
					setUserImage();
				}

				end = firstName + end;
				end = end + lastName;
				tv_userName.setText(end);
				tv_email.setText(new CommonMethods(ProfileActivity.this)
						.getEmailID());
				tv_gender.setText(gender);
				tv_description
						.setText(cur_user.getString(cur_user
								.getColumnIndex("ProfileDescription")));
				// Any gender other than "Male", in any letter case, gets the female image.
				if (gender.equalsIgnoreCase("Male")) {
					gender_img.setImageResource(R.drawable.male_img);
				} else {
					gender_img.setImageResource(R.drawable.female_img);
				}
				// Started only when a user row exists; the edit, logout and friend-click paths
				// cancel it.
				new CommonMethods(ProfileActivity.this).setRepeatingAlarm();
			}
			// Closed whether or not any row was found.
			cur_user.close();
		}
	}

	private void setUserImage() {
		File imagePath = new File(new CommonMethods(ProfileActivity.this)
				.getImagePath("UserImage.jpg"));
		// A missing file leaves the image view unchanged.
		if (imagePath.exists()) {
			try {
				Bitmap mBitmap = MediaStore.Images.Media.getBitmap(
						getContentResolver(), Uri.fromFile(imagePath));
				if (mBitmap != null) {
					userImage.setImageBitmap(mBitmap);
				}
			} catch (IOException e) {
				e.printStackTrace();
			} catch (Error e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Rebuilds the adapter so the column count and grid height are worked out again for the
		// new screen width.
		if (OnlineUserService.friendsListGetSet != null
				&& OnlineUserService.friendsListGetSet.size() > 0) {
			setGridViewAdapter(ProfileActivity.this);
		}
	}

	public void setGridViewAdapter(Context ctx) {
		if (image_video_grid != null) {
			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
			float density = dm.density;
			// Columns come from the width minus a 20dp margin, divided by an 80dp cell. At density
			// 2 and 720px width: margin 40.5, usable 679, cell 160, so n = 4.
			float margin = 20 * density + 0.5f;
			int totalScreenWidth = (int) (dm.widthPixels - margin);
			int image_height_width = (int) (80 * density + 0.5f);
			int n = totalScreenWidth / image_height_width;
			// The adapter is cleared before the new one is set, so the grid rebuilds every row
			// from the current friend list.
			image_video_grid.setAdapter(null);
			FriendsListAdapter friendsListAdapter = new FriendsListAdapter(ctx,
					OnlineUserService.friendsListGetSet);
			image_video_grid.setAdapter(friendsListAdapter);
			friendsListAdapter.notifyDataSetChanged();
			image_video_grid.invalidate();
			// The height is set to fit every row, so the grid never scrolls by itself inside the
			// page.
			new UtilityforGridView(ctx).setGridViewHeightBasedOnChildren(
					image_video_grid, n);
		}
	}

	/**
	 * Sizes a GridView to the full height of its content, using a column count passed in by the
	 * caller.
	 */
	public class UtilityforGridView {
		Context ctx;

		public UtilityforGridView(Context ctx) {
			this.ctx = ctx;
		}

		public void setGridViewHeightBasedOnChildren(GridView gridview_images,
				int n) {
			Adapter listAdapter = gridview_images.getAdapter();
			if (listAdapter == null) {
				return;
			}

			int totalHeight = 0;
			DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
			float density = dm.density;
			// Each row is given 110dp, which is taller than the 80dp cell used to count columns.
			int image_height_width = (int) (110 * density + 0.5f);
			int len = listAdapter.getCount();
			int row = 0;
			// Rounds up to whole rows. With 5 items and n = 4, row = 2.
			if (len % n == 0) {
				row = (len / n);
			} else {
				row = (len / n) + 1;
			}
			// Adds one row more than needed. With row = 2 at density 2, that is 3 × 220 = 660px.
			for (int i = 0; i < row + 1; i++) {

				totalHeight += image_height_width;
			}
			ViewGroup.LayoutParams params = gridview_images.getLayoutParams();
			params.height = totalHeight;
			gridview_images.setLayoutParams(params);
			gridview_images.requestLayout();
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		
		// Only the last bitmap decoded by the adapter is held in this field, so only that one is
		// recycled here.
		if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
            Log.i("Bitmap", "Bitmap Recycled");
        }
        System.gc();
		
	}

	/**
	 * Each row shows a friend's first name and a thumbnail decoded at 80dp square. Tapping the
	 * thumbnail leaves this screen for that friend.
	 */
	private class FriendsListAdapter extends ArrayAdapter<FriendListGetSet> {
		private ArrayList<FriendListGetSet> items;
		private Context ctx;

		public FriendsListAdapter(Context context,
				ArrayList<FriendListGetSet> items) {
			super(context, 0, items);
			this.items = items;
			this.ctx = context;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled row views are reused; a new view is inflated only when the grid has none to
			// offer.
			if (convertView == null) {
				LayoutInflater vi = (LayoutInflater) ctx
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = vi.inflate(R.layout.asset_list_item, null);
			}

			final FriendListGetSet friendList = items.get(position);
			if (friendList != null) {
				TextView friendsName = (TextView) convertView
						.findViewById(R.id.friendsName);
				ImageView friendsImage = (ImageView) convertView
						.findViewById(R.id.friendsImage);
				if (friendsName != null) {
					String name = friendList.FirstName;
					friendsName.setText(name);
				}

				if (friendsImage != null) {
					DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
					float density = dm.density;
					int image_height_width = (int) (80 * density + 0.5f);

					final String imagePath = friendList.ImagePath;
					// A null path hides the thumbnail; a path that fails to decode hides it too.
					if (imagePath != null) {
						friendsImage.setVisibility(View.VISIBLE);
						try {
							// Writes the outer activity's bitmap field, replacing whatever the
							// previous row stored there.
							bitmap = new CommonMethods(ctx)
									.decodeSampledBitmapFromUri(imagePath,
											image_height_width,
											image_height_width);
							if (bitmap != null) {
								friendsImage.setVisibility(View.VISIBLE);
								friendsImage.setImageBitmap(bitmap);
								System.gc();
							} else {
								friendsImage.setVisibility(View.GONE);
							}
						} catch (Error error) {
							error.printStackTrace();
						}
					} else {
						friendsImage.setVisibility(View.GONE);
					}

				}

				friendsImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new CommonMethods(ctx).cancelRepeatingAlarm();
						finish();
						// Hands the chosen friend to OnlineUserService, after the alarm is
						// cancelled and this activity is finished.
						OnlineUserService.startActivity(friendList);
					}
				});
			}
			return convertView;
		}
	}

	private class LogoutAsyncTaskClass extends
			AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;
		private String errorMessage = null;
		/**
		 * Starts as "" rather than null so onPostExecute can compare it even when the request
		 * never ran.
		 */
		private String responseStatus = "";

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ProfileActivity.this);
			dialog.setCancelable(false);
			dialog.setTitle("Please wait...");
			dialog.setMessage("Loading...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// Offline, no request is sent and the network message is returned for display.
				if (new CommonMethods(ProfileActivity.this)
						.isOnline()) {
					JsonResponse jsonResponse = webMethods
							.userLogout(new CommonMethods(
									ProfileActivity.this)
									.getUserID());
					if (jsonResponse != null) {
						responseStatus = jsonResponse.result.code;
						if (responseStatus != null) {
							if (responseStatus
									.equalsIgnoreCase("200")) {
								errorMessage = jsonResponse.result.message;
								// Only on status "200" are these two tables passed to deleteRow,
								// both with a null second argument.
								DatabaseQuareNia.deleteRow(
										"SearchedOnlineUsers",
										null);
								DatabaseQuareNia.deleteRow(
										"ChatHistory",
										null);
							} else {
								errorMessage = jsonResponse.result.message;
							}
						} else {
							// A response without a status code is reported like a missing
							// response.
							errorMessage = getString(R.string.responseError);
						}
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
			return errorMessage;
		}

		protected void onPostExecute(String errorMessage) {
			dialog.dismiss();
			// Success needs both a message and status "200". If the request threw, responseStatus
			// stays "" and the message dialog shows the response error.
			if (errorMessage != null
					&& responseStatus.equalsIgnoreCase("200")) {
				// Cancels both alarms before returning to the login screen.
				new CommonMethods(ProfileActivity.this)
						.cancelRepeatingAlarm();
				new CommonMethods(ProfileActivity.this)
						.cancelRepeatingAlarmForReceivingMessage();
				finish();
				Intent act = new Intent(getApplicationContext(),
						LoginActivity.class);
				startActivity(act);
			} else {
				new CommonMethods(ProfileActivity.this)
						.showMessageDialog(errorMessage, null);
			}
		}
	}

	private class DownloadIamgeAsyncTaskClass extends
			AsyncTask<String, Void, String> {
		private ProgressDialog dialog = null;
		/**
		 * Never assigned, so this task always returns null and nothing checks the result.
		 */
		private String errorMessage = null;

		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(ProfileActivity.this);
			dialog.setCancelable(false);
			dialog.setTitle("Please wait...");
			dialog.setMessage("Loading...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				String imagePath = params[0];
				if (new CommonMethods(ProfileActivity.this)
						.isOnline()) {
					// Download failures are only logged; nothing is reported to the user.
					new CommonMethods(ProfileActivity.this)
							.downloadImages(basePath + imagePath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return errorMessage;
		}

		protected void onPostExecute(String errorMessage) {
			dialog.dismiss();
			// Runs whether or not the download happened; setUserImage shows nothing new if the
			// file is still missing.
			setUserImage();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// super is always called, but the result is true only for Back; every other key returns
		// false.
		super.onKeyDown(keyCode, event);
		boolean value = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// Back starts the logout task instead of simply closing the screen.
			title_left.performClick();
			value = true;
		}
		return value;
	}
}
