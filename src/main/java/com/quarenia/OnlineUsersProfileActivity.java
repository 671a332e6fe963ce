/*
 * Shows another user's profile. It reads the viewed user from the launching intent and starts
 * background tasks against the web service: one loads the profile details and album images, one
 * checks whether chat is allowed, and a third, started by a tap, blocks or unblocks the user. The
 * detail task downloads each album image into a per-user folder on external storage and collects
 * the local paths in friendsListGetSet, which the grid adapter then shows. setUserDetail fills the
 * header and sets userId, which the chat button forwards. The title-bar chat and block buttons
 * change text and visibility from the eligibility and block results. The back key replays the left
 * title button.
 */
package com.quarenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import com.cyreto.jasonclasses.OnlineUserData;
import com.cyreto.webservices.JsonResponse;
import com.cyreto.webservices.WebServiceMethods;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;

public class OnlineUsersProfileActivity extends Activity
{
    /**
     * Static, so every instance shares one reference; each onCreate overwrites it with its own
     * grid, and setGridViewAdapter fills whichever grid was stored last.
     */
    static GridView image_video_grid;

    private TextView tv_album, tv_userName, tv_gender, tv_description;
    private TextView title_left, title_right_chat, title_right_block, title;
    private ImageView gender_img = null, userImage = null;
    /**
     * userId and imageName are set only by setUserDetail from the profile's image_path. The chat
     * button sends userId as it is at the moment of the tap, so a tap before the detail task
     * finishes sends the initial value.
     */
    private String activityName = "", userId = "", imageName = "";
    /**
     * Holds only the most recent bitmap decoded by the grid adapter; onDestroy recycles that one
     * alone.
     */
    private Bitmap bitmap = null;

    private WebServiceMethods webMethods = null;
    /**
     * Album entries whose ImagePath points to a local file. The list is recreated empty in the
     * detail task's onPreExecute and filled by downloadUserImages.
     */
    private ArrayList<FriendListGetSet> friendsListGetSet = null;
    /**
     * The profile being viewed, taken from the "friendList" extra. All three tasks send its
     * UserID, so nothing loads without that extra.
     */
    private FriendListGetSet friendListGetSet = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.online_user);

        // Registers this instance in the shared list in CommonMethods, at most once.
        if (!CommonMethods.activities.contains(this))
        {
            CommonMethods.activities.add(this);
        }

        title = (TextView) findViewById(R.id.title);
        title_left = (TextView) findViewById(R.id.title_left);
        title_right_chat = (TextView) findViewById(R.id.title_right_chat);
        title_right_block = (TextView) findViewById(R.id.title_right_block);

        tv_album = (TextView) findViewById(R.id.tv_album);
        tv_userName = (TextView) findViewById(R.id.tv_userName);
        tv_gender = (TextView) findViewById(R.id.tv_gender);
        tv_description = (TextView) findViewById(R.id.tv_description);

        gender_img = (ImageView) findViewById(R.id.gender_img);
        userImage = (ImageView) findViewById(R.id.userImage);

        image_video_grid = (GridView) findViewById(R.id.grid_view);

        if (getIntent().hasExtra("friendList"))
        {
            // Without this extra friendListGetSet stays null, and each task's background call
            // throws inside its own try block.
            friendListGetSet = (FriendListGetSet) getIntent().getSerializableExtra("friendList");
        }

        if (getIntent().hasExtra("activityName"))
        {
            activityName = getIntent().getStringExtra("activityName");
        }

        if (title_left != null)
        {
            // The caller's name decides both this label and, in the left button's listener, which
            // activity is opened; any value other than SearchActivity means Profile.
            if (activityName.equals("SearchActivity"))
                title_left.setText("Search");
            else
                title_left.setText("Profile");
        }

        if (title_right_chat != null)
        {
            title_right_chat.setText("Chat");
        }

        if (title_right_block != null)
        {
            title_right_block.setText("Block");
        }

        if (title != null)
        {
            Typeface forte = Typeface.createFromAsset(getAssets(), "forte.ttf");
            title.setTypeface(forte);
            title.setText("Friend's Profile");
        }

        title_right_block.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {

                // The button's current text selects the server method, so the text doubles as the
                // block state; the block task and the eligibility task rewrite it to keep the two
                // in step. Any other text does nothing.
                if (title_right_block.getText().equals("Block"))
                    new userBlockUnBlock("userFriendBlock").execute();
                else if (title_right_block.getText().equals("Unblock"))
                    new userBlockUnBlock("userFriendUnblock").execute();
            }
        });

        title_left.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (activityName.equals("SearchActivity"))
                {
                    // finish runs before the target starts, so this screen leaves the back stack
                    // and a new target instance is launched.
                    OnlineUsersProfileActivity.this.finish();

                    Intent act = new Intent(OnlineUsersProfileActivity.this, SearchActivity.class);
                    startActivity(act);
                }
                else
                {
                    OnlineUsersProfileActivity.this.finish();

                    Intent act = new Intent(OnlineUsersProfileActivity.this, ProfileActivity.class);
                    startActivity(act);
                }
            }
        });

        title_right_chat.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Passes the profile object on with the caller's name; the receiver id is the
                // value setUserDetail stored, or the initial value if the details have not arrived
                // yet.
                Intent act = new Intent(OnlineUsersProfileActivity.this, ChatActivity.class);
                act.putExtra("recieverUserId", userId);
                act.putExtra("activityName", "OnlineUsersProfileActivity");
                act.putExtra("friendList", friendListGetSet);
                startActivity(act);
            }
        });

        webMethods = new WebServiceMethods(OnlineUsersProfileActivity.this);
        // The detail and eligibility tasks start together. Each shows and dismisses its own
        // non-cancelable progress dialog, and they write to separate fields.
        new OnlineUserDetailAsyncTaskClass().execute();

        new userChatEligibilityAsyncTaskClass().execute();

        image_video_grid.setFocusable(false);

        // The selected tab has no target activity
        if (activityName.equals("SearchActivity"))
        {
            // Each row holds a target activity name followed by three strings passed to Toolbar as
            // given. The current tab's row has null as its target, and setClassId gets that row's
            // position, 2 for tab2 here.
            String[][] totalOption = {
                    {"ProfileActivity", "tab1", "Profile", "profile"},
                    {null, "tab2", "Search", "search"},
                    {"EventActivity", "tab3", "Event", "event"}
            };

            Toolbar tb = new Toolbar(OnlineUsersProfileActivity.this);
            tb.setClassId(2);
            tb.createTabs(totalOption);
        }
        else
        {
            // Same table with the Profile row as the current tab, so setClassId is 1.
            String[][] totalOption = {
                    {null, "tab1", "Profile", "profile"},
                    {"SearchActivity", "tab2", "Search", "search"},
                    {"EventActivity", "tab3", "Event", "event"}
            };

            Toolbar tb = new Toolbar(OnlineUsersProfileActivity.this);
            tb.setClassId(1);
            tb.createTabs(totalOption);
        }
    }

    /**
     * Sends the block or unblock request named in the constructor and, on success, flips the title
     * buttons according to the returned message.
     */
    private class userBlockUnBlock extends AsyncTask<String, Void, String>
    {
        private ProgressDialog dialog = null;
        private String errorMessage = null;
        private JsonResponse jsonResponse = null;
        private String blockUnblockmethod = null, responseCode = null, Message = "";

        userBlockUnBlock(String method)
        {
            this.blockUnblockmethod = method;
        }

        @Override
        protected void onPreExecute()
        {
            dialog = new ProgressDialog(OnlineUsersProfileActivity.this);
            dialog.setCancelable(false);
            dialog.setTitle("Please wait...");
            dialog.setMessage("Loading...");
            dialog.show();
        }

        /**
         * Returns null on success, which onPostExecute treats as the go-ahead. A failed
         * connectivity check, a missing response or a non-200 code yields a message string. An
         * exception is only printed, so null is returned and Message keeps its empty start value,
         * which leaves the buttons unchanged.
         */
        protected String doInBackground(String... params)
        {
            try
            {
                if (new CommonMethods(OnlineUsersProfileActivity.this).isOnline())
                {

                    // Arguments: the signed-in user's id, the viewed user's id, the device id and
                    // the method name given to the constructor.
                    jsonResponse = webMethods.userFriendBlockUnblock(new CommonMethods(OnlineUsersProfileActivity.this).getUserID(),
                            friendListGetSet.UserID, new CommonMethods(OnlineUsersProfileActivity.this).getDeviceID(), blockUnblockmethod);

                    if (jsonResponse != null)
                    {
                        responseCode = jsonResponse.result.code;

                        if (responseCode != null && responseCode.equals("200"))
                        {
                            Message = jsonResponse.result.message;
                        }
                        else
                            errorMessage = getString(R.string.responseError);
                    }
                    else
                        errorMessage = getString(R.string.responseError);
                }
                else
                    errorMessage = getString(R.string.checkNetMessage);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage)
        {
            // When an error message comes back, only the dialog is dismissed; nothing is shown to
            // the user.
            dialog.dismiss();
            if (errorMessage == null)
            {
                // Only these two exact messages change the UI; any other success message leaves
                // the buttons as they are. After a block the chat button becomes INVISIBLE, so it
                // still takes its space in the layout.
                if (Message.equals("Unblock successfully."))
                {
                    title_right_block.setText("Block");
                    title_right_chat.setVisibility(View.VISIBLE);
                }
                else if (Message.equals("Block successfully."))
                {
                    title_right_block.setText("Unblock");
                    title_right_chat.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Asks the server whether this user may be chatted with, and sets the title buttons from the
     * returned status string.
     */
    private class userChatEligibilityAsyncTaskClass extends AsyncTask<String, Void, String>
    {
        private ProgressDialog dialog = null;
        private String errorMessage = null, responseStatus = null, responseCode = null;
        private JsonResponse jsonResponse = null;
        private String Message = "";

        @Override
        protected void onPreExecute()
        {
            dialog = new ProgressDialog(OnlineUsersProfileActivity.this);
            dialog.setCancelable(false);
            dialog.setTitle("Please wait...");
            dialog.setMessage("Loading...");
            dialog.show();
        }

        protected String doInBackground(String... params)
        {
            try
            {
                if (new CommonMethods(OnlineUsersProfileActivity.this).isOnline())
                {
                    jsonResponse = webMethods.userChatEligibilityCheck(new CommonMethods(OnlineUsersProfileActivity.this).getUserID(), friendListGetSet.UserID,
                            new CommonMethods(OnlineUsersProfileActivity.this).getDeviceID());

                    if (jsonResponse != null)
                    {
                        responseCode = jsonResponse.result.code;

                        if (responseCode != null && responseCode.equals("200"))
                        {
                            responseStatus = jsonResponse.result.status;
                            Message = jsonResponse.result.message;
                        }
                        else
                            errorMessage = getString(R.string.responseError);
                    }
                    else
                        errorMessage = getString(R.string.responseError);
                }
                else
                    errorMessage = getString(R.string.checkNetMessage);
            }
            catch (Exception ex)
            {
                ex.printStackTrace();
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage)
        {
            dialog.dismiss();
            if (errorMessage == null)
            {
                // Status strings are compared as given. 4 or 5 hide both buttons and open the
                // subscription dialog with the server's message. 3 hides both. 2 hides chat but
                // keeps its space and shows Unblock. 1 shows both with Block. A null or any other
                // status leaves the buttons in their layout state.
                if (responseStatus != null && (responseStatus.equalsIgnoreCase("4") || responseStatus.equalsIgnoreCase("5")))
                {
                    title_right_chat.setVisibility(View.GONE);
                    title_right_block.setVisibility(View.GONE);
                    notSubscribedAlertDialog(Message);
                }
                else if (responseStatus != null && responseStatus.equalsIgnoreCase("3"))
                {
                    title_right_chat.setVisibility(View.GONE);
                    title_right_block.setVisibility(View.GONE);
                }
                else if (responseStatus != null && responseStatus.equalsIgnoreCase("2"))
                {
                    title_right_chat.setVisibility(View.INVISIBLE);
                    title_right_block.setText("Unblock");
                }
                else if (responseStatus != null && responseStatus.equalsIgnoreCase("1"))
                {
                    title_right_chat.setVisibility(View.VISIBLE);
                    title_right_block.setVisibility(View.VISIBLE);
                    title_right_block.setText("Block");
                }
            }
        }
    }

    /**
     * Modal dialog with the server's message. YES opens SubscriptionTypeActivity without finishing
     * this screen; No only closes the dialog.
     */
    public void notSubscribedAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setCancelable(false)
                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id)
                    {
                        Intent act=new Intent(getApplicationContext(),SubscriptionTypeActivity.class);
                        startActivity(act);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Loads the viewed profile and downloads its album images in the background, then fills the
     * header and grid on the main thread.
     */
    private class OnlineUserDetailAsyncTaskClass extends AsyncTask<String, Void, String>
    {
        private ProgressDialog dialog = null;
        private String errorMessage = null;
        private JsonResponse jsonResponse = null;

        @Override
        protected void onPreExecute()
        {
            // Recreated here on the main thread before doInBackground fills it, so each run starts
            // from an empty album.
            friendsListGetSet = new ArrayList<FriendListGetSet>();

            dialog = new ProgressDialog(OnlineUsersProfileActivity.this);
            dialog.setCancelable(false);
            dialog.setTitle("Please wait...");
            dialog.setMessage("Loading...");
            dialog.show();
        }

        protected String doInBackground(String... params)
        {
            try
            {
                if (new CommonMethods(OnlineUsersProfileActivity.this).isOnline())
                {
                    jsonResponse = webMethods.onlineUserProfile(friendListGetSet.UserID,
                            new CommonMethods(OnlineUsersProfileActivity.this).getDeviceID());

                    if (jsonResponse != null)
                    {
                        String responseStatus = jsonResponse.result.code;

                        if (responseStatus != null)
                        {
                            if (responseStatus.equalsIgnoreCase("200"))
                            {
                                errorMessage = null;
                                // images is a comma-separated list of relative paths. A single
                                // path without a comma is downloaded directly, and an empty string
                                // downloads nothing. A null value throws on equals and ends in the
                                // generic error below. Example: "a/1/x.jpg,a/1/y.jpg" makes two
                                // calls.
                                String allImagePath = jsonResponse.result.onlineuserdata.images;

                                if (!allImagePath.equals(""))
                                {
                                    if (allImagePath.contains(","))
                                    {
                                        String[] totalImages = allImagePath.split(",");

                                        for (int i = 0; i < totalImages.length; i++)
                                            downloadUserImages(totalImages[i]);
                                    }
                                    else
                                        downloadUserImages(allImagePath);
                                }
                            }
                            else
                                errorMessage = jsonResponse.result.message;
                        }
                        else
                            errorMessage = getString(R.string.responseError);
                    }
                    else
                        errorMessage = getString(R.string.responseError);
                }
                else
                    errorMessage = getString(R.string.checkNetMessage);
            }
            catch (Exception ex)
            {
                // Any exception, such as a missing field in the response, replaces the result with
                // the generic error. onPostExecute then shows a dialog instead of reading
                // jsonResponse.
                errorMessage = getString(R.string.responseError);
                ex.printStackTrace();
            }

            return errorMessage;
        }

        @Override
        protected void onPostExecute(String errorMessage)
        {
            if (errorMessage == null)
            {
                // Reached only when no error was set, so jsonResponse and its onlineuserdata were
                // read successfully in the background.
                setUserDetail(jsonResponse.result.onlineuserdata);

                // The album label and grid appear only if at least one image was downloaded or was
                // already on disk.
                if (friendsListGetSet != null && friendsListGetSet.size() > 0)
                {
                    tv_album.setVisibility(View.VISIBLE);
                    setGridViewAdapter(OnlineUsersProfileActivity.this);
                }
                else
                    tv_album.setVisibility(View.GONE);
            }
            else
                new CommonMethods(OnlineUsersProfileActivity.this).showMessageDialog(errorMessage, null);

            // Dismissed last, after the error dialog is opened or the views are filled.
            dialog.dismiss();
        }
    }

    /**
     * Downloads one album image unless it is already stored, then appends its local path to
     * friendsListGetSet. The path needs at least three slash-separated parts: "a/7/p.jpg" splits
     * into ["a","7","p.jpg"], so the file is stored as p.jpg in folder 7. Fewer parts throw, and
     * the catch skips that image. The local userId shadows the field, which is not changed here.
     */
    private void downloadUserImages(String imageUrl)
    {
        // The file being written, removed again if the copy fails so a cut image is fetched anew.
        File partFile = null;
        try
        {
            String[] imageDetails = imageUrl.split("/");
            String userId = imageDetails[1];
            String imageName = imageDetails[2];

            // Rejects names that would resolve outside the images folder, for example a userId of
            // "..", before any network or file access.
            if (!isInsideImagesFolder(userId, imageName))
                return;

            File imageFilePath = new File(getOnlineUsersAllImagePath(userId, imageName));

            // An existing file is reused without downloading and is still added to the list below.
            if (!imageFilePath.exists())
            {
                // The server base comes from the quarenia.server system property, with a built-in
                // default. The relative path is appended as is, so the base must end with a slash.
                URL url = new URL(System.getProperty("quarenia.server", "http://services.example/") + imageUrl);
                InputStream input = url.openStream();

                String filepath = Environment.getExternalStorageDirectory().getPath();
                File file = new File(filepath, ".QuareNia/.Images/" + userId);

                if (!file.exists())
                    file.mkdirs();

                String path = file.getAbsolutePath() + "/" + imageName;

                partFile = new File(path);
                OutputStream output = new FileOutputStream(path);

                // Copies in 1000-byte chunks until read returns a negative count at end of stream.
                // Only then are both streams closed and partFile cleared, so any failure mid-copy
                // still finds partFile set in the catch.
                byte[] buffer = new byte[1000];

                while (true)
                {
                    int bytesRead = input.read(buffer, 0, buffer.length);

                    if (bytesRead < 0)
                    {
                        output.close();
                        input.close();
                        partFile = null;

                        Log.i("Image Downloaded", "Image Downloaded");
                        break;
                    }
                    else
                        output.write(buffer, 0, bytesRead);
                }
            }

            {
                // Reached both after a fresh download and when the file already existed; the path
                // is rebuilt the same way imageFilePath was.
                FriendListGetSet friendItem=new FriendListGetSet();
                friendItem.ImagePath = getOnlineUsersAllImagePath(userId, imageName);
                friendsListGetSet.add(friendItem);
            }
        }
        catch (Exception ex)
        {
            if (partFile != null)
                partFile.delete();
            ex.printStackTrace();
        }
    }

    /**
     * Fills the header and sets the userId and imageName fields by splitting image_path like album
     * paths, so image_path needs at least three parts. The picture is shown only if it already
     * exists on disk, because this method never downloads it.
     */
    private void setUserDetail(OnlineUserData onlineUserData)
    {
        String[] imageDetails = onlineUserData.image_path.split("/");
        userId = imageDetails[1];
        imageName = imageDetails[2];

        if (isInsideImagesFolder(userId, imageName))
        {
            File imageFilePath = new File(getOnlineUsersCurrentImagePath(userId, imageName));

            if (imageFilePath.exists())
            {
                setUserImage(imageFilePath);
            }
        }

        // String concatenation turns a null name part into the text "null".
        tv_userName.setText(onlineUserData.first_name + " " + onlineUserData.last_name);
        tv_gender.setText(onlineUserData.gender);
        tv_description.setText(onlineUserData.description);

        // Matches "Male" in any letter case; every other value, including an empty one, gets the
        // female icon.
        if (onlineUserData.gender.equalsIgnoreCase("Male"))
        {
            gender_img.setImageResource(R.drawable.male_img);
        }
        else
        {
            gender_img.setImageResource(R.drawable.female_img);
        }
    }

    /**
     * Decodes the whole file at full size through the content resolver. IO failures and Errors,
     * such as running out of memory, are printed and leave the view's current image.
     */
    private void setUserImage(File imageFilePath)
    {
        if (imageFilePath.exists())
        {
            try
            {
                Bitmap mBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.fromFile(imageFilePath));

                if (mBitmap != null)
                {
                    userImage.setImageBitmap(mBitmap);
                }
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
            catch (Error e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Resolves both paths canonically, which removes ".." segments and follows links, then
     * requires the target to lie strictly below the base. For imageName "..", the target equals
     * the base and fails the prefix test. For userId ".." with name "x", the target lands beside
     * the base folder and fails as well. The appended separator also rejects a sibling folder
     * whose name merely starts with the base name. An IOException counts as outside.
     */
    private boolean isInsideImagesFolder(String userID, String imageName)
    {
        try
        {
            File base = new File(Environment.getExternalStorageDirectory().getPath(), ".QuareNia/.Images").getCanonicalFile();
            File target = new File(new File(base, userID), imageName).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Builds the local path for an album image and creates the user's folder if it is missing, so
     * calling it changes the file system. It yields the same path as
     * getOnlineUsersCurrentImagePath.
     */
    private String getOnlineUsersAllImagePath(String userID, String imageName)
    {
        File file;
        String filepath = Environment.getExternalStorageDirectory().getPath();
        file = new File(filepath, ".QuareNia/.Images/" + userID);

        if (!file.exists())
            file.mkdirs();

        return file.getAbsolutePath() + "/" + imageName;
    }

    /**
     * Same path and folder creation as getOnlineUsersAllImagePath; here it locates the profile
     * picture.
     */
    private String getOnlineUsersCurrentImagePath(String userID, String imageName)
    {
        File file;
        String filepath = Environment.getExternalStorageDirectory().getPath();
        file = new File(filepath, ".QuareNia/.Images/" + userID);

        if (!file.exists())
            file.mkdirs();

        return file.getAbsolutePath() + "/" + imageName;
    }

    /**
     * When a configuration change is delivered here, the grid is rebuilt so its column count and
     * height follow the new width. The guard reads OnlineUserService's list, while the adapter is
     * built from this activity's own list.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        if (OnlineUserService.friendsListGetSet != null && OnlineUserService.friendsListGetSet.size() > 0)
            setGridViewAdapter(OnlineUsersProfileActivity.this);
    }

    public class UtilityforGridView
    {
        Context ctx = null;

        public UtilityforGridView(Context context)
        {
            this.ctx = context;
        }

        /**
         * Sets the grid height to a fixed 110dp per row plus one extra row, without measuring the
         * children. count is the column count and must be positive, because it is used as a
         * divisor. Example: 5 items in 4 columns round up to rowCount 2, the loop adds three rows,
         * and at density 2 each row is 220 px, so the height is 660 px.
         */
        public void setGridViewHeightBasedOnChildren(GridView gridview_images, int count)
        {
            Adapter listAdapter = gridview_images.getAdapter();

            if (listAdapter == null)
            {
                return;
            }
            else
            {
                int totalHeight = 0;
                float scale = ctx.getResources().getDisplayMetrics().density;
                // Converts dp to pixels, rounding to the nearest pixel by adding 0.5 before
                // truncating.
                int _110dp = (int) (110 * scale + 0.5f);
                int listCount = listAdapter.getCount(), rowCount;

                if (listCount % count == 0)
                    rowCount = listCount / count;
                else
                    rowCount = (listCount / count) + 1;

                // One extra row of height beyond the filled rows
                for (int i = 0; i < rowCount + 1; i++)
                {
                    totalHeight = totalHeight + _110dp;
                }

                ViewGroup.LayoutParams params = gridview_images.getLayoutParams();
                params.height = totalHeight;
                gridview_images.setLayoutParams(params);
                gridview_images.requestLayout();
            }
        }
    }

    /**
     * The column count is how many 80dp cells fit in the screen width minus a 20dp margin.
     * Example: a width of 720 px at density 2 gives 720 - 40.5 = 679.5; 80dp is 160 px, so there
     * are 4 columns. A screen narrower than one cell gives 0 columns, which the height helper
     * cannot divide by.
     */
    public void setGridViewAdapter(Context ctx)
    {

        DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        float scale = dm.density, dpWidth = (dm.widthPixels - ((20 * scale) + 0.5f));
        int _80dp = (int) (80 * scale + 0.5f);
        int noOfItem = (int) (dpWidth / _80dp);
        image_video_grid.setAdapter(null);
        image_video_grid.setAdapter(new FriendsListAdapter(ctx, friendsListGetSet));
        new UtilityforGridView(ctx).setGridViewHeightBasedOnChildren(image_video_grid, noOfItem);
    }

    /**
     * Shows each album entry as a thumbnail sampled for an 80dp square; tapping a thumbnail opens
     * ShowImageActivity with that entry.
     */
    private class FriendsListAdapter extends ArrayAdapter<FriendListGetSet>
    {
        private ArrayList<FriendListGetSet> items = null;
        private Context ctx = null;

        public FriendsListAdapter(Context context, ArrayList<FriendListGetSet> objects)
        {
            super(context, 0, objects);
            items = objects;
            ctx = context;
        }

        public View getView(final int pos, View convertView, ViewGroup parent)
        {
            // Row views are recycled, so every view set here must be set for each position. The
            // online-status icon is always hidden in this grid.
            if (convertView == null)
            {
                LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = vi.inflate(R.layout.asset_list_item, null);
            }

            final FriendListGetSet friendList = items.get(pos);
            if (friendList != null)
            {
                ImageView friendsImage = (ImageView) convertView.findViewById(R.id.friendsImage);
                ImageView onlineStatusImage = (ImageView) convertView.findViewById(R.id.onlineStatusImage);
                onlineStatusImage.setVisibility(View.GONE);

                if (friendsImage != null)
                {
                    float scale = ctx.getResources().getDisplayMetrics().density;
                    int _80dp = (int) (80 * scale + 0.5f);

                    String imagePath = friendList.ImagePath;

                    if (imagePath != null)
                    {
                        try
                        {
                            // Decodes a downsampled bitmap on the main thread each time a cell is
                            // shown. The result goes into the activity's bitmap field and replaces
                            // the previous one. If decoding throws an Error, the cell keeps
                            // whatever image its recycled view already had.
                            bitmap = new CommonMethods(ctx).decodeSampledBitmapFromUri(imagePath, _80dp, _80dp);

                            if (bitmap != null)
                            {
                                friendsImage.setImageBitmap(bitmap);
                                System.gc();
                            }
                        }
                        catch (Error e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // The listener is attached even when the image path was null, so every cell opens
                // ShowImageActivity with its own entry.
                friendsImage.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        Intent act = new Intent(ctx, ShowImageActivity.class);
                        act.putExtra("friendList", friendList);
                        ctx.startActivity(act);
                    }
                });
            }

            return convertView;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Only the bitmap last decoded by the adapter is recycled; earlier thumbnails are left to
        // the garbage collector.
        if (bitmap != null)
        {
            if (!bitmap.isRecycled())
            {
                bitmap.recycle();
                bitmap = null;
                Log.i("Bitmap", "Bitmap Recycled");
            }
        }

        System.gc();
    }

    /**
     * Back is routed through the left title button, so it finishes this screen and opens Search or
     * Profile as chosen by activityName. The superclass runs first for every key, but its result
     * is ignored: this method returns true only for back.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        super.onKeyDown(keyCode, event);
        boolean handled = false;

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
            title_left.performClick();
            handled = true;
        }

        return handled;
    }
}
