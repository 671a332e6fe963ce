/*
 * Shows the signed-in user's album images in a grid and keeps a local copy of each image on
 * external storage. onCreate sets up the title bar and starts OnlineUserDetailAsyncTaskClass,
 * which, when the device is online, asks the web service for the user profile. It splits the
 * returned comma-separated image paths, downloads any file not already under
 * .QuareNia/.Images/<userId>, and adds each local path to friendsListGetSet. Back on the UI thread
 * the list is bound to FriendsListAdapter, which decodes 80dp thumbnails, and the grid's height is
 * fixed to fit every row. Returning to the screen with isDeletePressed set reloads the whole
 * album.
 */
package com.quarenia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import com.cyreto.webservices.JsonResponse;
import com.cyreto.webservices.WebServiceMethods;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

public class AlbumActivity extends Activity {
	private TextView title, title_left, title_right;
	/**
	 * Static, so it is shared by every instance of this activity and outlives the one that set it.
	 */
	private static GridView image_video_grid;

	private WebServiceMethods webMethods = null;
	/**
	 * When true on resume, the album is fetched again and the flag is cleared.
	 */
	public static boolean isDeletePressed = false;
	/**
	 * Replaced with a new list at the start of each load, filled on the background thread, then
	 * handed to the adapter.
	 */
	private ArrayList<FriendListGetSet> friendsListGetSet = null;

	/**
	 * Holds only the most recently decoded thumbnail, which onDestroy recycles.
	 */
	private Bitmap bitmap = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.album);

		title = (TextView) findViewById(R.id.title);
		title_left = (TextView) findViewById(R.id.title_left);
		title_right = (TextView) findViewById(R.id.title_right);

		if (title_left != null) {
			title_left.setText("Update");
		}

		if (title_right != null) {
			title_right.setBackgroundDrawable(null);
		}

		if (title != null) {
			Typeface forte = Typeface.createFromAsset(getAssets(), "forte.ttf");
			title.setTypeface(forte);
			title.setText("Album");
		}

		title_left.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});

		image_video_grid = (GridView) findViewById(R.id.grid_view);
		image_video_grid.setFocusable(false);

		webMethods = new WebServiceMethods(AlbumActivity.this);
		new OnlineUserDetailAsyncTaskClass()
				.execute(new String[] {});
	}

	public class OnlineUserDetailAsyncTaskClass extends
			AsyncTask<String, Void, String> {

		private ProgressDialog dialog = null;
		/**
		 * Stays null on success; any other value makes onPostExecute skip binding the grid.
		 */
		private String errorMessage = null;
		private String allImagePath = "";

		private JsonResponse jsonResponse = null;

		@Override
		protected void onPreExecute() {
			friendsListGetSet = new ArrayList<FriendListGetSet>();

			dialog = new ProgressDialog(AlbumActivity.this);
			// The dialog cannot be dismissed by the user; onPostExecute dismisses it whether or
			// not the load failed.
			dialog.setCancelable(false);
			dialog.setTitle("Please wait...");
			dialog.setMessage("Loading...");
			dialog.show();
		}

		@Override
		protected String doInBackground(String... arg) {
			try {
				// checking whether net connection is available
				if (new CommonMethods(AlbumActivity.this).isOnline()) {
					jsonResponse = webMethods
							.onlineUserProfile(new CommonMethods(
									AlbumActivity.this).getUserID(),
									new CommonMethods(AlbumActivity.this)
											.getDeviceID());

					if (jsonResponse != null) {
						String responseStatus = jsonResponse.result.code;
						if (responseStatus != null) {
							// Only the string "200", in any case, counts as success; any other
							// code shows the server's message.
							if (responseStatus.equalsIgnoreCase("200")) { // on
																			// success
								errorMessage = null;
								// initializing the required variables

								allImagePath = jsonResponse.result.onlineuserdata.images;

								// An empty string means the user has no images, and onPostExecute
								// then shows the no-record dialog.
								if (!allImagePath.equals("")) {
									// if total images are more than 1 then split
									// them by ","
									if (allImagePath.contains(",")) {
										// For "a,b,c" each of the three paths is downloaded or
										// reused in turn.
										String totalImages[] = allImagePath
												.split(",");

										// then search each image to save in
										// phone
										for (int i = 0; i < totalImages.length; i++) {
											downloadUserImages(totalImages[i]);
										}
									} else {
										// if it is a single image then directly
										// save
										// it in phone
										downloadUserImages(allImagePath);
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
				// An exception leaves errorMessage as it was, so if it was still null the grid is
				// bound with whatever images were gathered.
				e.printStackTrace();
			}
			return (errorMessage);
		}

		@Override
		protected void onPostExecute(String errorMessage) {
			if (errorMessage == null && friendsListGetSet != null) {
				setGridViewAdapter(AlbumActivity.this);

				// The grid is still bound here, just with no items, before the dialog appears.
				if (allImagePath == null || allImagePath.equals("")) {
					new CommonMethods(AlbumActivity.this)
							.showMessageDialog(
									getString(R.string.noRecordFound), null);
				}
			}

			dialog.dismiss();
		}

	}

	private void downloadUserImages(String imageUrl) {
		// The file being written, removed again if the copy fails so a cut image is fetched anew.
		File partFile = null;

		try {
			// splitting the imageUrl inorder to get the userId and the Image
			// name
			String imageDetails[] = imageUrl.split("/");

			// Expects at least three "/"-separated parts, for example "images/42/a.jpg" gives
			// userId "42" and imageName "a.jpg"; a shorter path throws, is caught below, and that
			// image is skipped.
			String userId = imageDetails[1];
			String imageName = imageDetails[2];

			// getting the image path
			File imageFilePath = new File(getOnlineUsersAllImagePath(userId,
					imageName));

			// checking whether it is already saved in phone before or not
			if (!imageFilePath.exists()) {

				// forming the main url to download the image
				URL url = new URL(System.getProperty("quarenia.server", "http://services.photoalbum.example/") + imageUrl);

				// creating a stream based on url
				InputStream input = url.openStream();
				String filepath = Environment.getExternalStorageDirectory()
						.getPath();

				File file = new File(filepath, ".QuareNia/.Images/" + userId);

				// Creates the user's folder on first download so FileOutputStream can open the
				// file.
				if (!file.exists()) {
					file.mkdirs();
				}

				// forming the image path
				String path = file.getAbsolutePath() + "/" + imageName;

				// creating a file based on the image path
				partFile = new File(path);
				OutputStream output = new FileOutputStream(path);

				// Reads up to 1000 bytes per pass until read returns -1, writing exactly the count
				// read.
				byte data[] = new byte[1000];
				int len;

				// writing the image bytes
				while ((len = input.read(data, 0, data.length)) >= 0) {
					output.write(data, 0, len);
				}

				// closing the streams
				output.close();
				input.close();
				// Cleared only after both streams close, so a fully written file is not deleted by
				// the catch below.
				partFile = null;

				Log.i("Image Downloaded", "Image Downloaded");
			}

			// saving the image path in an arraylist to show it on gridview
			FriendListGetSet fl = new FriendListGetSet();
			fl.ImagePath = getOnlineUsersAllImagePath(userId, imageName);

			// Added whether the file was just downloaded or already on disk; a failure above means
			// no entry for that image.
			friendsListGetSet.add(fl);

		} catch (Exception e) {
			if (partFile != null)
				partFile.delete();
			e.printStackTrace();
		}
	}

	/**
	 * Builds the same path the download writes to and creates the user's folder if missing; called
	 * once to test whether the file exists and again to record its path.
	 */
	private String getOnlineUsersAllImagePath(String userID, String imageName) {

		String filepath = Environment.getExternalStorageDirectory().getPath();

		File file = new File(filepath, ".QuareNia/.Images/" + userID);

		// Runs before any network access, so an image name that resolves outside .QuareNia/.Images
		// throws before anything is downloaded or written.
		ensureInsideImagesFolder(new File(filepath, ".QuareNia/.Images"),
				new File(file, imageName));

		if (!file.exists()) {
			file.mkdirs();
		}

		return (file.getAbsolutePath() + "/" + imageName);
	}

	private void ensureInsideImagesFolder(File baseDir, File target) {
		try {
			// The trailing separator keeps a sibling folder whose name merely starts with
			// ".Images" from passing; for imageName "../../x" the canonical path leaves the folder
			// and this throws.
			String basePath = baseDir.getCanonicalPath() + File.separator;
			if (!target.getCanonicalPath().startsWith(basePath)) {
				throw new IllegalArgumentException("Invalid image path");
			}
		} catch (IOException e) {
			// A path whose canonical form cannot be worked out is rejected as well; both
			// exceptions end up in downloadUserImages' catch.
			throw new IllegalArgumentException("Invalid image path", e);
		}
	}

	private class FriendsListAdapter extends ArrayAdapter<FriendListGetSet> {

		private ArrayList<FriendListGetSet> items;
		private Context ctx;

		public FriendsListAdapter(Context context,
				ArrayList<FriendListGetSet> objects) {
			super(context, 0, objects);
			this.items = objects;
			this.ctx = context;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {

			// Inflates a cell only when no recycled view is passed in; recycled cells are refilled
			// below.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) ctx
						.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
				convertView = inflater
						.inflate(R.layout.asset_list_item, null);
			}

			// getting data from array
			final FriendListGetSet friendList = items.get(pos);

			if (friendList != null) {

				// pointing views to UI elements
				ImageView friendsImage = (ImageView) convertView
						.findViewById(R.id.friendsImage);
				ImageView onlineStatusImage = (ImageView) convertView
						.findViewById(R.id.onlineStatusImage);
				// The album has no online status, so that icon is always hidden.
				onlineStatusImage.setVisibility(View.GONE);

				if (friendsImage != null) {

					float scale = ctx.getResources().getDisplayMetrics().density;
					// 80dp rounded to pixels, for example density 2.0 gives 160.5, truncated to
					// 160.
					int dpWidthInPx = (int) (80 * scale + 0.5f);

					String imagePath = friendList.ImagePath;

					if (imagePath != null) {
						// Catching Error lets a failed decode, such as running out of memory,
						// leave the cell empty instead of ending the app.
						try {
							// setting the min height and width required for
							// this image
							bitmap = new CommonMethods(ctx)
									.decodeSampledBitmapFromUri(imagePath,
											dpWidthInPx, dpWidthInPx);

							if (bitmap != null) {
								friendsImage.setImageBitmap(bitmap);
								System.gc();
							}
						} catch (Error error) {
							error.printStackTrace();
						}
					}
				}

				friendsImage.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent act = new Intent(ctx, ShowImageActivity.class);
						// Passes the tapped item and the caller's name to ShowImageActivity.
						act.putExtra("friendList", friendList);
						act.putExtra("activityName", "AlbumActivity");
						ctx.startActivity(act);
					}
				});
			}

			// returning the view
			return convertView;
		}
	}

	/**
	 * Example: a 1080-pixel-wide screen at density 3.0 gives space 60, width 1020 and column width
	 * 240, so 4 columns.
	 */
	public void setGridViewAdapter(Context ctx) {

		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		float scale = dm.density;

		int mWidth = dm.widthPixels;
		int space = (int) (20 * scale + 0.5f); // horizontal margin

		int colWidth = mWidth - space;

		int columnWidth = (int) (80 * scale + 0.5f);
		// Integer division drops the remainder; a screen narrower than 100dp would give 0 columns,
		// which the height calculation divides by.
		int columns = colWidth / columnWidth;

		image_video_grid.setAdapter(null);
		image_video_grid.setAdapter(new FriendsListAdapter(ctx,
				friendsListGetSet));

		// Must run after the adapter is set, because the height is worked out from the adapter's
		// item count.
		UtilityforGridView gridView = new UtilityforGridView(ctx);
		gridView.setGridViewHeightBasedOnChildren(image_video_grid, columns);

	}

	public class UtilityforGridView {

		Context ctx;

		public UtilityforGridView(Context ctx) {
			this.ctx = ctx;
		}

		public void setGridViewHeightBasedOnChildren(GridView gridview_images,
				int colNum) {

			Adapter listAdapter = gridview_images.getAdapter();
			// No adapter means no height to compute, so the layout is left as it was.
			if (listAdapter == null) {
				// pre-condition
				return;
			}

			int totalHeight = 0;

			float scale = ctx.getResources().getDisplayMetrics().density;
			// Each row is given 110dp; at density 3.0 that is 330 pixels.
			int height = (int) (110 * scale + 0.5f);

			int totalItems = listAdapter.getCount();
			int numRows;

			// Rounds the row count up, so 9 items in 4 columns make 3 rows.
			if (totalItems % colNum == 0)
				numRows = totalItems / colNum;
			else
				numRows = totalItems / colNum + 1;

			// Adds one row beyond the count, so 3 rows at 330 pixels give a height of 1320.
			for (int i = 0; i < numRows + 1; i++) {
				totalHeight += height;
			}

			ViewGroup.LayoutParams params = gridview_images.getLayoutParams();
			// Fixes the grid's height so every row is laid out at once rather than scrolled inside
			// the grid.
			params.height = totalHeight;

			gridview_images.setLayoutParams(params);
			gridview_images.requestLayout();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The load started in onCreate is not repeated here unless the flag was set.
		if (AlbumActivity.isDeletePressed) {
			new OnlineUserDetailAsyncTaskClass()
					.execute(new String[] {});
			AlbumActivity.isDeletePressed = false;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Recycles only the last decoded thumbnail; bitmaps shown earlier in other cells are not
		// tracked here.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
			Log.i("Bitmap", "Bitmap Recycled");
		}
		System.gc();
	}

	public boolean onKeyDown(int KeyCode, KeyEvent event) {
		super.onKeyDown(KeyCode, event);
		boolean handled = false;
		// Back is routed through the title's left button, which finishes the activity; other keys
		// return false whatever the superclass returned.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			title_left.performClick();
			handled = true;
		}
		return handled;
	}
}
