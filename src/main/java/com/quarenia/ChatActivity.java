/*
 * Shows a one-to-one chat with the user whose id is held in the static recieverUserId, rebuilding
 * the conversation from the local ChatHistory table and sending new text or image messages through
 * WebServiceMethods. setChatDetails clears chat_layout and replays the stored rows, routing each
 * row to sendMessage for the local user's bubbles or to recieveMessage for the other side's. Both
 * of those inflate a bubble, add it to chat_layout and size it once layout is done. Pressing send
 * with text starts the text task; picking a gallery image in onActivityResult stores it as a
 * Base64 string in imageByte, which the image task uploads. Each task draws its bubble before the
 * network call and reports failure in a dialog afterwards.
 */
package com.quarenia;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.cyreto.generalclasses.Base64Coder;
import com.cyreto.generalclasses.CommonMethods;
import com.cyreto.webservices.DatabaseQuareNia;
import com.cyreto.webservices.JsonResponse;
import com.cyreto.webservices.WebServiceMethods;

import java.io.ByteArrayOutputStream;
import java.io.File;

public class ChatActivity extends Activity 
{
	private TextView title, title_left, title_right, image_name;
	/**
	 * mBitmap holds only the most recently decoded avatar and yourSelectedImage the last picked
	 * attachment thumbnail; onDestroy recycles whichever is still live.
	 */
	private Bitmap mBitmap = null, yourSelectedImage = null;
	private ImageView image_file, sent_image_file;
	private Button btn_send_chat, btn_cancel, btn_send_attachment;
	/**
	 * These are static, so the layout, the scroll view and the receiver id are shared by every
	 * instance and reassigned by each onCreate; recieverUserId is also reset by the Back action
	 * and replaced in onNewIntent.
	 */
	public static LinearLayout chat_layout;
	private EditText et_chat;
	public static ScrollView scrollbar;
	public static String recieverUserId = "";
	/**
	 * imageByte holds the Base64 form of the picked image and is empty when no attachment is
	 * pending, which is what the send button tests; sentImagePath and imageName are the picked
	 * file's full path and its last path segment.
	 */
	private String activityName = "", imageByte = "", imageName = "", sentImagePath = "";
	private WebServiceMethods webMethods = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.chat);
		// The contains check keeps this instance from being listed twice in the shared activities
		// list.
		if(!(CommonMethods.activities.contains(this)))
		CommonMethods.activities.add(this);
		
		title = (TextView) findViewById(R.id.title);
		title_left = (TextView) findViewById(R.id.title_left);
		title_right = (TextView) findViewById(R.id.title_right);
		
		image_name = (TextView) findViewById(R.id.image_name);
		
		btn_send_chat = (Button)findViewById(R.id.btn_send_chat);
		btn_cancel = (Button)findViewById(R.id.btn_cancel);
		btn_send_attachment = (Button)findViewById(R.id.btn_send_attachment);
		
		et_chat = (EditText)findViewById(R.id.et_chat);
		chat_layout = (LinearLayout)findViewById(R.id.chat_layout);
		scrollbar = (ScrollView)findViewById(R.id.scrollbar);
		image_file = (ImageView)findViewById(R.id.image_file);
		
		webMethods = new WebServiceMethods(this);
		
		// Both extras are optional: a missing recieverUserId keeps the static value left by an
		// earlier instance, and a missing activityName stays empty, so Back goes to
		// SearchActivity.
		if(getIntent().hasExtra("recieverUserId"))
			recieverUserId = getIntent().getStringExtra("recieverUserId");
		if(getIntent().hasExtra("activityName"))
			activityName = getIntent().getStringExtra("activityName");

		if(title_left != null)
          	 title_left.setText("Back");	            	  
		if(title_right != null)
			title_right.setText("Chat History");
		if(title != null)
        {
           	Typeface forte = Typeface.createFromAsset(getAssets(), "forte.ttf");
           	title.setTypeface(forte);
           	title.setText("Chat");
        }
		// History is built here and again in onResume; setChatDetails empties chat_layout first,
		// so the second pass does not duplicate bubbles.
		setChatDetails();
		
		title_left.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				// The id is static, so it is cleared before leaving, or it would carry over to a
				// later instance that gets no extra.
				recieverUserId = "";
				// Coming from OnlineUsersProfileActivity simply pops back to it; any other caller
				// gets SearchActivity, with CLEAR_TOP dropping whatever sits above an existing
				// SearchActivity in the stack.
				if(activityName.equals("OnlineUsersProfileActivity"))
				{
					finish();
				}
				else
				{
					Intent act = new Intent(getApplicationContext(), SearchActivity.class);
    				act.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    				act.putExtra("activityName", "ChatActivity");
    				startActivity(act);
    				finish();
				}
			}
		});
		
		title_right.setOnClickListener(new View.OnClickListener() 
		{
			
			@Override
			public void onClick(View v) 
			{
				Intent act = new Intent(getApplicationContext(), ChatHistoryActivity.class);
				act.putExtra("recieverUserId", recieverUserId);
				startActivity(act);
			}
		});
		
		btn_send_chat.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Non-blank text wins over a pending image: with both present only the text is
				// sent and the image stays pending; with neither, the click does nothing.
				if(et_chat.getText().toString().trim().length() > 0)
				{
					new GetDataForUserChatSendAsyncTaskClass().execute();
				}
				else if(!imageByte.equals(""))
				{
					new GetDataForUserImageSendAsyncTaskClass().execute();
				}
			}
		});
		
		btn_send_attachment.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// Request code 1 is the only case onActivityResult handles; emptying the text
				// first means the next send press takes the image branch.
				et_chat.setText("");
				Intent i = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				i.setType("image/*");  
				startActivityForResult(i, 1);
			}
		});
		
		btn_cancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				et_chat.setVisibility(View.VISIBLE);
				btn_send_attachment.setVisibility(View.VISIBLE);
				image_file.setVisibility(View.GONE);
				image_name.setVisibility(View.GONE);
				btn_cancel.setVisibility(View.GONE);
				// Emptying imageByte drops the pending attachment, so the send button ignores it.
				imageByte = "";
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
  				imm.hideSoftInputFromWindow(et_chat.getWindowToken(), 0);
			}
		});
	}
	
	/**
	 * Draws one of the local user's bubbles. Text is shown as is, while an IMAGE message is a file
	 * path of which only the last segment is shown, e.g. "/sdcard/DCIM/a.jpg" shows "a.jpg". It
	 * also empties et_chat and hides the keyboard, so a history rebuild clears any draft.
	 */
	private void sendMessage(final String message, final String messgeType, String time, boolean shouldScroll)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View convertView = inflater.inflate(R.layout.my_chat, null);
		final TextView tv_chat_text = (TextView)convertView.findViewById(R.id.tv_chat_text);
    	TextView tv_time = (TextView)convertView.findViewById(R.id.tv_time);
    	TextView sent_image_name = (TextView) convertView.findViewById(R.id.sent_image_name);
    	final FrameLayout image_frame = (FrameLayout)convertView.findViewById(R.id.image_frame);
    	ImageView my_image = (ImageView)convertView.findViewById(R.id.my_image);
    	// This assigns the shared field, so after each call it refers to the newest bubble's
    	// image; the image send task relies on that to disable and later enable exactly that
    	// bubble.
    	sent_image_file = (ImageView) convertView.findViewById(R.id.sent_image_file);
    	
    	// The avatar is loaded only when the local UserImage.jpg exists; otherwise the layout's
    	// default image stays.
    	File imagePath = new File(new CommonMethods(ChatActivity.this).getImagePath("UserImage.jpg"));
    	if(imagePath.exists()) 
    	{
    		setOnlieUserImage(imagePath, my_image, ChatActivity.this);
    	}
    	if(messgeType.equalsIgnoreCase("IMAGE"))
    	{
    		sent_image_name.setVisibility(View.VISIBLE);
        	sent_image_file.setVisibility(View.VISIBLE);
        	tv_chat_text.setVisibility(View.GONE);
        	String[] downloadImageDetails=message.split("/");
			String downloadImageName=downloadImageDetails[downloadImageDetails.length-1];
			sent_image_name.setText(downloadImageName);
    	}
    	else
    	{
    		sent_image_name.setVisibility(View.GONE);
        	sent_image_file.setVisibility(View.GONE);
        	tv_chat_text.setVisibility(View.VISIBLE);
        	tv_chat_text.setText(message);
    	}
    	tv_time.setText(time);
    	Log.i("Message Sent", ""+message);
    	et_chat.setText("");
    	InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et_chat.getWindowToken(), 0);
		if(chat_layout != null)
		chat_layout.addView(convertView);
		
		// Position the avatar frame and pick the bubble background once the text has been measured
		tv_chat_text.getViewTreeObserver().addOnGlobalLayoutListener(
        	    new ViewTreeObserver.OnGlobalLayoutListener(){
        	        @Override
        	        public void onGlobalLayout() {
        	        	// The height is known only after layout, hence this listener. Text bubbles
        	        	// place the avatar frame 55 px above the text's height, e.g. a 200 px text
        	        	// gives a top margin of 145; image bubbles use a fixed 60.
        	        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	            if(messgeType.equalsIgnoreCase("IMAGE"))
        	            	params.setMargins(5, 60, 5, 5);
        	            else
        	            	params.setMargins(5, tv_chat_text.getHeight()-55, 5, 5);
        	            // A text under 150 px tall, e.g. 100 px, gets the small background; 150 px
        	            // and above gets the big one.
        	            if(tv_chat_text.getHeight() < 150)
        	            {
        	            	tv_chat_text.setBackgroundResource(R.drawable.pink_small_txt);
        	            }
        	            else
        	            {
        	            	tv_chat_text.setBackgroundResource(R.drawable.pink_big_txt);
        	            }
        	            image_frame.setLayoutParams(params);
        	            // Removing the listener makes this sizing run once per bubble instead of
        	            // on every later layout pass.
        	            tv_chat_text.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        	        }
        	    });
		
		// For IMAGE bubbles the message is the local file path, which ShowImageActivity receives.
		sent_image_file.setOnClickListener(new View.OnClickListener() 
		{
					
			@Override
			public void onClick(View v) 
			{
						Intent act = new Intent(ChatActivity.this, ShowImageActivity.class);
						act.putExtra("imagePath", message);
						startActivity(act);
			}
		});
		// Only the last bubble of a batch asks for a scroll; see setChatDetails.
		if(shouldScroll)
		setScrollFocus();
	}
	
	/**
	 * Draws a bubble from the other user, using the given context rather than this activity for
	 * inflation and for starting ShowImageActivity.
	 */
	public void recieveMessage(final String message, final String messgeType, String image_path, String time, final Context context, boolean shouldScroll)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		View convertView = inflater.inflate(R.layout.online_user_chat, null);
    	final TextView tv_chat_text = (TextView)convertView.findViewById(R.id.tv_chat_text);
    	TextView tv_time = (TextView)convertView.findViewById(R.id.tv_time);
    	final FrameLayout image_frame = (FrameLayout)convertView.findViewById(R.id.image_frame);
    	ImageView online_friend_image = (ImageView) convertView.findViewById(R.id.online_friend_image);
    	TextView sent_image_name = (TextView) convertView.findViewById(R.id.sent_image_name);
    	ImageView sent_image_file = (ImageView) convertView.findViewById(R.id.sent_image_file);
    	
    	// image_path must split on "/" into at least three parts, the second being the sender's id
    	// and the third the avatar file name: "/42/p.jpg" gives id "42" and name "p.jpg", while
    	// fewer parts throw ArrayIndexOutOfBoundsException.
    	String[] imageDetails=image_path.split("/");
		String userId=imageDetails[1];
		String onlineUserImageName=imageDetails[2];
		
		File imageFilePath = new File(getOnlineUsersCurrentImagePath(userId, onlineUserImageName));
    	if(imageFilePath.exists()) 
    	{
    		setOnlieUserImage(imageFilePath, online_friend_image, context);
    	}
    	if(messgeType.equalsIgnoreCase("IMAGE"))
    	{
    		String[] downloadImageDetails=message.split("/");
			String downloadImageName=downloadImageDetails[downloadImageDetails.length-1];
			sent_image_name.setText(downloadImageName);
			
			sent_image_name.setVisibility(View.VISIBLE);
        	sent_image_file.setVisibility(View.VISIBLE);
        	tv_chat_text.setVisibility(View.GONE);
        	sent_image_name.setText(downloadImageName);
    	}
    	else
    	{
    		sent_image_name.setVisibility(View.GONE);
        	sent_image_file.setVisibility(View.GONE);
        	tv_chat_text.setVisibility(View.VISIBLE);
        	tv_chat_text.setText(message);
    	}
    	tv_time.setText(time);
    	Log.i("Message Recieved", ""+message);
    	
    	if(chat_layout != null)
        chat_layout.addView(convertView);
    	
    	// This is the same one-shot sizing as in sendMessage, but with the yellow backgrounds.
    	tv_chat_text.getViewTreeObserver().addOnGlobalLayoutListener(
        	    new ViewTreeObserver.OnGlobalLayoutListener(){
        	        @Override
        	        public void onGlobalLayout() 
        	        {
        	        	LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        	            if(messgeType.equalsIgnoreCase("IMAGE"))
        	            	params.setMargins(5, 60, 5, 5);
        	            else
        	            	params.setMargins(5, tv_chat_text.getHeight()-55, 5, 5);
        	            
        	            if(tv_chat_text.getHeight() < 150)
        	            {
        	            	tv_chat_text.setBackgroundResource(R.drawable.yellow_small_txt);
        	            }
        	            else
        	            {
        	            	tv_chat_text.setBackgroundResource(R.drawable.yellow_big_txt);
        	            }
        	            
        	            
        	            image_frame.setLayoutParams(params);
        	            tv_chat_text.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        	        }
        	    });


	    	sent_image_file.setOnClickListener(new View.OnClickListener() 
	    	{
					@Override
					public void onClick(View v) 
					{
						Intent act = new Intent(context, ShowImageActivity.class);
						// NEW_TASK lets the start succeed when the context passed in is not an
						// Activity.
						act.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						act.putExtra("imagePath", message);
						context.startActivity(act);
					}
	    	});

    	if(shouldScroll)
		setScrollFocus();
	}
	
	/**
	 * Posting defers the scroll until the bubbles just added have been laid out, so fullScroll
	 * reaches the real bottom.
	 */
	private void setScrollFocus()
  	{
  		if(scrollbar != null)
        scrollbar.post(new Runnable() 
        {
        	@Override
        	public void run() 
            {
                scrollbar.fullScroll(View.FOCUS_DOWN);
            }
        });
  	}
  	
	/**
	 * Returns <external storage>/.QuareNia/.Images/<userID>/<imageName>, creating the per-user
	 * folder if it is absent; the file itself is not created, so the caller still checks exists().
	 */
	private String getOnlineUsersCurrentImagePath(String userID, String imageName)
	{
	    String filepath = Environment.getExternalStorageDirectory().getPath();
	    File file = new File( filepath, ".QuareNia/.Images/"+userID);
	    if(!file.exists()) {
	        file.mkdirs();
	    }
	    return file.getAbsolutePath()+"/"+imageName;
	}
	
	/**
	 * Decodes the file downsampled to an 80 dp square, e.g. density 2.0 gives (int)(160 + 0.5) =
	 * 160 px. Only Errors such as OutOfMemoryError are caught, and in that case the view keeps its
	 * previous image.
	 */
	private void setOnlieUserImage(File imageFilePath, ImageView image_view, Context context)
	{
		if(imageFilePath.exists())
		{
			try
			{
				float scale = context.getResources().getDisplayMetrics().density;
				int paramValues = (int) (80 * scale + 0.5f);
				
				String imagePath = imageFilePath.getPath();
				mBitmap = new CommonMethods(ChatActivity.this).decodeSampledBitmapFromUri(imagePath, paramValues, paramValues);
				if(mBitmap != null)
				{
					image_view.setImageBitmap(mBitmap);
					System.gc();
				}
			}
			catch(Error e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Rebuilds the whole visible conversation from the ChatHistory rows whose SenderUserID equals
	 * the current recieverUserId, which is quoted with sqlEscapeString before going into the
	 * selection.
	 */
	private void setChatDetails()
	{
		chat_layout.removeAllViewsInLayout();
    	String message = "", imagePath = "", messgeType = "", time = "";
    	int isRecieved = 0, chatCount = 0;
    	Cursor cur_chat = DatabaseQuareNia.getAllRows("ChatHistory", "SenderUserID = "+DatabaseUtils.sqlEscapeString(String.valueOf(recieverUserId)));
    	if(cur_chat != null)
    	{
    		chatCount = cur_chat.getCount();
    		if(chatCount > 0)
        	{
    			// Rows are read before the first moveToNext, so the cursor from getAllRows must
    			// already sit on its first row.
    			for(int i=0;i<chatCount;i++)
    			{
    				message = cur_chat.getString(cur_chat.getColumnIndex("TextMessage"));
    				imagePath = cur_chat.getString(cur_chat.getColumnIndex("ImagePath"));
    				isRecieved = cur_chat.getInt(cur_chat.getColumnIndex("IsRecieved"));
    				messgeType = cur_chat.getString(cur_chat.getColumnIndex("MessgeType"));
    				time = cur_chat.getString(cur_chat.getColumnIndex("CreatedAt"));
        			// IsRecieved 0 marks the local user's messages and any other value the other
        			// side's; only the receiving branch uses imagePath.
        			if(isRecieved == 0)
    				{
    					// only the last message scrolls the view
    					if(i != (chatCount-1))
    					sendMessage(message, messgeType, time, false);
    					else
    					sendMessage(message, messgeType, time, true);
    				}
    				else
    				{
    					if(i != (chatCount-1))
    					recieveMessage(message, messgeType, imagePath, time, this, false);
    					else
    					recieveMessage(message, messgeType, imagePath, time, this, true);
    				}
    				cur_chat.moveToNext();
    			}
        	}
    		cur_chat.close();
    	}
	}
	/**
	 * Sends the typed text: the bubble is drawn on the UI thread first, the web call runs in the
	 * background, and a null result signals success.
	 */
	private class GetDataForUserChatSendAsyncTaskClass extends AsyncTask<String, Void, String>
	{
		private String message = "", time = "";
		
		@Override
		protected void onPreExecute()
		{
			// The text is read here, on the UI thread, because views must not be touched from
			// doInBackground; sendMessage then empties the box.
			message = et_chat.getText().toString().trim();
			time = new CommonMethods(ChatActivity.this).getTime();
			sendMessage(message, "TEXT", time, true);
		}

		@Override
		protected String doInBackground(String... arg)
		{
			String result = null, responseStatus = null;
			
			try
			{
				// Every failure returns a message: offline gives checkNetMessage, and a null
				// response, a null code, any other code or an exception gives responseError.
				if (new CommonMethods(ChatActivity.this).isOnline())
				{
					// Make a request to the web service
					JsonResponse jsonResponse = webMethods.userChatSend(new CommonMethods(ChatActivity.this).getUserID(), recieverUserId, message, new CommonMethods(ChatActivity.this).getDeviceID());
					if (jsonResponse != null)
					{
						responseStatus = jsonResponse.result.code;
						if (responseStatus != null)
						{
							// Codes 200 and 149 both count as delivered; only then is
							// saveChatHistory called, with IsRecieved 0 and type TEXT, matching
							// the columns setChatDetails reads back.
							if (responseStatus.equalsIgnoreCase("200") || responseStatus.equalsIgnoreCase("149"))
							{
								new CommonMethods(ChatActivity.this).saveChatHistory(recieverUserId, message, "", 0, "TEXT", time);
								new CommonMethods(ChatActivity.this).removeLayoutFromChat(recieverUserId);
							}
							else
								result = getString(R.string.responseError);
						}
						else
							result = getString(R.string.responseError);
					}
					else
						result = getString(R.string.responseError);
				}
				else
					result = getString(R.string.checkNetMessage);
			}
			catch (Exception e)
			{
				result = getString(R.string.responseError);
				e.printStackTrace();	
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result)
		{
			// A null result means success.
			if (result!=null)
				new CommonMethods(ChatActivity.this).showMessageDialog(result, null);
		}
	}
	
	/**
	 * Resolves the picked content URI to a file path through MediaStore's DATA column, makes a 70
	 * dp thumbnail (density 1.5 gives 105 px), encodes it as PNG and then Base64 into imageByte,
	 * and swaps the text box for the attachment preview.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
	     Intent imageReturnedIntent) {
	    super.onActivityResult(requestCode, resultCode, imageReturnedIntent); 

	    switch(requestCode) 
	    { 
	        case 1:
		        if(resultCode == RESULT_OK)
		        {
		        	// Any failure here, such as a null cursor or an undecodable file, is only
		        	// logged, and the preview UI is not switched on.
		        	try
		        	{
		        		// The previous pick's bitmap is recycled before a new one is decoded, so
		        		// two thumbnails are not held at once.
		        		if(yourSelectedImage!=null && !yourSelectedImage.isRecycled())
		    			{
		    				yourSelectedImage.recycle();
		    				yourSelectedImage = null;
		    				Log.i("Bitmap", "Bitmap Recycled");
		    			}
		        		Uri selectedImage = imageReturnedIntent.getData();

		        		String[] filePathColumn = {MediaStore.Images.Media.DATA};
		        		
		        		Cursor cursor = getContentResolver().query(
		        		selectedImage, filePathColumn, null, null, null);
		        		cursor.moveToFirst();
	
		        		int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
		        		sentImagePath = cursor.getString(columnIndex);
		        		cursor.close();
		        		String[] split = sentImagePath.split("/");
		                int size = split.length;
		                imageName = split[size-1];
		        		
		        		float scale = getResources().getDisplayMetrics().density;
						int paramValues = (int) (70 * scale + 0.5f);
		        		yourSelectedImage = new CommonMethods(ChatActivity.this).decodeSampledBitmapFromUri(sentImagePath, paramValues, paramValues);
	
		        		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		        		// PNG is lossless, so the quality argument 80 has no effect.
		        		yourSelectedImage.compress(Bitmap.CompressFormat.PNG, 80, stream);

		        		byte[] byteImageData = stream.toByteArray();
		        		try
		        		{
		        			this.imageByte = Base64Coder.encodeByteToString(byteImageData, 0, byteImageData.length);
		        		}
		        		catch(Exception e)
		        		{
		        			e.printStackTrace();
		        		}
		        		et_chat.setVisibility(View.GONE);
		        		btn_send_attachment.setVisibility(View.GONE);
						image_file.setVisibility(View.VISIBLE);
						image_name.setVisibility(View.VISIBLE);
						btn_cancel.setVisibility(View.VISIBLE);
						image_name.setText(imageName);
		        	}
		        	catch(Exception e)
		        	{
		        		e.printStackTrace();
		        	}
		        }
	    }
	}
	
	/**
	 * Reuses this instance for the receiver named in the new intent; without that extra it just
	 * redraws the current conversation.
	 */
	@Override
	public void onNewIntent(Intent intent)
	{
		Bundle extras = intent.getExtras();
		if(extras != null && extras.containsKey("recieverUserId"))	
			recieverUserId = extras.getString("recieverUserId");
		setChatDetails();
	}
	
	@Override
	protected void onResume() 
	{
		// Each return to the foreground rebuilds from the database, picking up any rows added
		// since the last build.
		super.onResume();
		setChatDetails();
	}
	
	@Override
	protected void onDestroy() 
	{
		super.onDestroy();
		// imageByte is cleared only inside this mBitmap branch, not when just the attachment
		// bitmap is released.
		if(mBitmap!=null && !mBitmap.isRecycled())
		{
			mBitmap.recycle();
			mBitmap = null;
			imageByte = "";
			Log.i("Bitmap", "Bitmap Recycled");
		}
		if(yourSelectedImage!=null && !yourSelectedImage.isRecycled())
		{
			yourSelectedImage.recycle();
			yourSelectedImage = null;
			Log.i("Bitmap", "Bitmap Recycled");
		}
		System.gc();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
        // Back is routed through the Back title's click handler so both exits behave the same;
        // every other key returns false even though super.onKeyDown has already seen it.
        super.onKeyDown(keyCode, event);
        boolean result = false;
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK)
        {
        	title_left.performClick();
        	result = true;
        }
        return result;
    }
	
	/**
	 * Uploads the pending attachment: it restores the text input, draws the image bubble with the
	 * local path, and disables that bubble and the attach button until the call ends.
	 */
	private class GetDataForUserImageSendAsyncTaskClass extends AsyncTask<String, Void, String>
	{
		/**
		 * responseStatus is a field so that onPostExecute can tell success apart; it starts empty
		 * and is overwritten only when a response arrives.
		 */
		private String time = "", responseStatus = "";
		
		@Override
		protected void onPreExecute()
		{
			time = new CommonMethods(ChatActivity.this).getTime();
			et_chat.setVisibility(View.VISIBLE);
    		btn_send_attachment.setVisibility(View.VISIBLE);
			image_file.setVisibility(View.GONE);
			image_name.setVisibility(View.GONE);
			btn_cancel.setVisibility(View.GONE);
			sendMessage(sentImagePath, "IMAGE", time, true);	
			// sent_image_file now refers to the bubble just added by sendMessage, so its tap stays
			// off until the upload succeeds.
			sent_image_file.setEnabled(false);
			btn_send_attachment.setEnabled(false);
		}
		
		@Override
		protected String doInBackground(String... arg)
		{
			String result = null;
			try
			{
				if (new CommonMethods(ChatActivity.this).isOnline())
				{
					JsonResponse jsonResponse = webMethods.userChatImageShare(new CommonMethods(ChatActivity.this).getUserID(), recieverUserId, imageByte, imageName, "IMAGE", new CommonMethods(ChatActivity.this).getDeviceID());
					if (jsonResponse != null)
					{
						responseStatus = jsonResponse.result.code;
						if (responseStatus != null)
						{
							// Unlike text sends, only code 200 counts as success here.
							if (responseStatus.equalsIgnoreCase("200"))
							{
								// The local file path is passed as the message, so the rebuilt
								// bubble opens the local file.
								new CommonMethods(ChatActivity.this).saveChatHistory(recieverUserId, sentImagePath, "", 0, "IMAGE", time);
								new CommonMethods(ChatActivity.this).removeLayoutFromChat(recieverUserId);
							}
							else
							result = getString(R.string.responseError);
						}
						else
						result = getString(R.string.responseError);
					}
					else
					result = getString(R.string.responseError);
				}
				else
				result = getString(R.string.checkNetMessage);
			}
			catch (Exception e)
			{
				result = getString(R.string.responseError);
				e.printStackTrace();
			}
			return result;
		}
	
		@Override
		protected void onPostExecute(String result)
		{
			// Another image can be picked whatever the outcome; the bubble opens only once sent.
			btn_send_attachment.setEnabled(true);
			// imageByte is cleared only on success; after a failure it stays set, so pressing send
			// with an empty box uploads the same image again.
			if (result!=null)
			new CommonMethods(ChatActivity.this).showMessageDialog(result, null);
			else if(responseStatus!=null && responseStatus.equalsIgnoreCase("200"))
			{
				sent_image_file.setEnabled(true);
				imageByte = "";
			}
		}
	}
}
