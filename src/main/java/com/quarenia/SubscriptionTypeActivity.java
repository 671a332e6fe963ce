/*
 * Lets the user pick one of three subscription categories, each monthly or yearly, buy it through
 * the in-app billing helper and then report the purchase to the server. Each subscribe button
 * fills the shared fields ITEM_SKU, subscriptionType, subscriptionAmount and
 * subscriptionCategoryType, then calls consumeItem, which queries the inventory. An item already
 * owned gets a message; otherwise the purchase flow starts. A successful purchase of ITEM_SKU
 * stores the order id and shows a dialog whose OK button runs
 * GetDataForUserSubscribedAsyncTaskClass, which sends the shared fields to the web service and
 * navigates on success.
 */
package com.quarenia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;
import com.cyreto.generalclasses.CommonMethods;
import com.cyreto.webservices.JsonResponse;
import com.cyreto.webservices.WebServiceMethods;

/**
 * @desc This Class is used to ask for Subscription Information.
 * 
 */
public class SubscriptionTypeActivity extends Activity{

	/**
	 * Declaring the variables.
	 */
	private TextView title, title_left, title_right;
	/**
	 * Holds the "activityName" extra of the calling intent. Only the value "SearchActivity"
	 * changes where Back and a completed subscription lead; any other value, including the empty
	 * default, finishes the screen or opens ProfileActivity.
	 */
	private String activityName = "";
	
	/**
	 * In-App billing variables
	 */
	private IabHelper mHelper;
	private String TAG = "com.quarenia.inappbilling";
	/**
	 * Set together by a subscribe button before the purchase and read later on the background
	 * thread when reporting to the server; subscriptionType is "1" for a monthly plan and "2" for
	 * a yearly one.
	 */
	private String subscriptionCategoryType = "", subscriptionType, subscriptionAmount = "";
	private WebServiceMethods webMethods = null;
	private Button btn_subscribe_friend, btn_subscribe_business, btn_subscribe_adult;
	private RadioButton friendMonth, businessMonth, adultMonth;
	/**
	 * SKU of the current selection. The inventory check, the purchase flow and the SKU match in
	 * the purchase listener all read this one field, so the last button tapped decides what is
	 * checked and matched.
	 */
	private String ITEM_SKU = "";
	/**
	 * Order id of the last successful purchase, sent to the server as the transaction id; it stays
	 * empty until onIabPurchaseFinished sets it.
	 */
	private String transactionID = "";
	private String ITEM_SKU_FRIEND_MONTH = "com.friend.month";
	private String ITEM_SKU_BUSINESS_MONTH = "com.business.month";
	private String ITEM_SKU_ADULT_MONTH = "com.adult.month";
	private String ITEM_SKU_FRIEND_YEAR = "com.friend.year";
	private String ITEM_SKU_BUSINESS_YEAR = "com.business.year";
	private String ITEM_SKU_ADULT_YEAR = "com.adult.year";

	/*
	 * Overriding the method onCreate
	 * (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.subscriptiontype);
		
		/**
		 * Getting the reference of views used on the activity.
		 */
		title = (TextView)findViewById(R.id.title);
		title_left = (TextView) findViewById(R.id.title_left);
		title_right = (TextView) findViewById(R.id.title_right);
		btn_subscribe_friend = (Button)findViewById(R.id.btn_subscribe_friend);
		btn_subscribe_business = (Button)findViewById(R.id.btn_subscribe_business);
		btn_subscribe_adult = (Button)findViewById(R.id.btn_subscribe_adult);
		friendMonth = (RadioButton)findViewById(R.id.friendMonth);
		businessMonth = (RadioButton)findViewById(R.id.businessMonth);
		adultMonth = (RadioButton)findViewById(R.id.adultMonth);
		
		/** 
		 * Initialize Google variables with It's key.
		 */
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";	
        // Setup runs asynchronously and its result is only logged, so nothing on the screen is
        // disabled when setup fails.
        mHelper = new IabHelper(this, base64EncodedPublicKey);
        
		/**
		 * Intialize WebService methods class
		 */
		webMethods = new WebServiceMethods(SubscriptionTypeActivity.this);
        
		/**
		 * Adding listener on Googler's IabHelper
		 */
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
           public void onIabSetupFinished(IabResult result) {
           if (!result.isSuccess()) {
        	   
        		  /**
        		   *  Oh noes, there was a problem.
        		   */
                  Log.i(TAG, "In-app Billing setup failed: " + result);
           } else {

					/**
					 * Hooray, IAB is fully set up!  
					 */
                    Log.i(TAG, "In-app Billing is set up OK");
           }
           }
        });
		
			if(title_left != null){
				title_left.setText("Back");
			}
			if(title_right != null){
				title_right.setBackgroundDrawable(null);
			}
			if(title != null){
				Typeface forte = Typeface.createFromAsset(getAssets(),"forte.ttf");
				title.setTypeface(forte);
				title.setText("Subscription");
			}
			if(getIntent().hasExtra("activityName")){
				activityName = getIntent().getStringExtra("activityName");
			}
			
			/**
			 * Button 'btn_subscribe_friend' click listener.
			 */
			btn_subscribe_friend.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The yearly SKU is chosen whenever the month radio button is unchecked.
					// Friends cost 4.99 monthly or 59.99 yearly, and business plans use the same
					// prices.
					if(friendMonth.isChecked()) {
						ITEM_SKU = ITEM_SKU_FRIEND_MONTH;
						subscriptionType = "1";
						subscriptionAmount = "4.99";
						
					} else {
						ITEM_SKU = ITEM_SKU_FRIEND_YEAR;  
						subscriptionType = "2";
						subscriptionAmount = "59.99";
					}
					subscriptionCategoryType = "FRIENDS";
					consumeItem();
				}
			});
			
			/**
			 * Button 'btn_subscribe_business' click listener.
			 */
			btn_subscribe_business.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(businessMonth.isChecked()) {
						ITEM_SKU =  ITEM_SKU_BUSINESS_MONTH; 
						subscriptionType = "1";
						subscriptionAmount = "4.99";
					} else {
						ITEM_SKU =  ITEM_SKU_BUSINESS_YEAR; 
						subscriptionType = "2";
						subscriptionAmount = "59.99";
					}
					subscriptionCategoryType = "BUSINESS";
					consumeItem();
				}
			});
			
			
			/** 
			 * Button 'btn_subscribe_adult' click listener.
			 */
			btn_subscribe_adult.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Adult plans cost 9.99 monthly or 119.99 yearly, twice the friend and
					// business prices. The amount is a string that is passed unchanged to the
					// server.
					if(adultMonth.isChecked()) {
						ITEM_SKU = ITEM_SKU_ADULT_MONTH; 
						subscriptionType = "1";
						subscriptionAmount = "9.99";
						
					} else {
						ITEM_SKU = ITEM_SKU_ADULT_YEAR; 
						subscriptionType = "2";
						subscriptionAmount = "119.99";
					}
					subscriptionCategoryType = "ADULT";
					consumeItem();
				}
			});
			
			/**
			 * Left title click listener from 'title_left' 
			 */
			title_left.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					
					// Coming from the search screen, Back opens SearchActivity again before
					// finishing; from anywhere else it only finishes.
					if(activityName.equals("SearchActivity")){
						Intent act = new Intent(getApplicationContext(), SearchActivity.class);
						startActivity(act);
						finish();
					} else {
						finish();
					}
				}
			});
			
			/**
			 * Tab definitions: activity class name (null for the current tab), view id, label, drawable prefix.
			 */
			String[][] totalOption = new String[][]{
					{"ProfileActivity","tab1","Profile","profile"},
					{null,"tab2","Search","search"},	
					{"EventActivity","tab3","Event","event"},
			};

			/**
			 * Create toolbar object and intialize with it's functionality.
			 */
			Toolbar tb = new Toolbar(SubscriptionTypeActivity.this);
			// Class id 2 makes a tap on the Search row, the one with a null class name, open
			// SearchActivity again; that row is also drawn as the selected tab.
			tb.setClassId(2);
			tb.createTabs(totalOption);
			
	} 

	/*
	 * Overriding In-App's Function onActivityResult() (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // The purchase flow is started with request code 10001, and its result is passed to
            // the billing helper here. Only results the helper does not handle fall through to the
            // default handling.
            if (!mHelper.handleActivityResult(requestCode, resultCode, data)) { 
                    super.onActivityResult(requestCode, resultCode, data);
            }
    }
    
	/**
	 * @desc Here first of all we check for the product which is selected is already purchased by user or not.
	 * 		 if user have already purchased this item then we will show a Alert-dialog for this otherwise we will 
	 * 		 procced for accepting payment.
	 */
    public void consumeItem() {
       // Nothing is consumed here. The method starts an asynchronous inventory query, and its
       // listener chooses between the already-owned message and the purchase flow.
       mHelper.queryInventoryAsync(mReceivedInventoryListener);
    }
 
    
	/**
	 * Declaring a  listener on Google's QueryInventoryFinishedListener interface.
	 */
	IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
		   Inventory inventory) {
	
		   // A failed query does nothing, so the button tap has no visible effect.
		   if (!result.isFailure()) {

			   /** 
				*  Checking the item which is selected is already purchased by user or not
				*/
			   boolean mIsPremium = inventory.hasPurchase(ITEM_SKU); 
			   
			   // True when the inventory already holds a purchase for ITEM_SKU, for example the
			   // friend monthly SKU bought earlier; in that case no new purchase flow is launched.
			   if(mIsPremium) {
				   new CommonMethods(SubscriptionTypeActivity.this).showMessageDialog("You have already purchased this item.", null);
			   }
			   else {

					 /** 
					     * launch the purchase UI flow.
						 * We will be notified of completion via
						 * mPurchaseFinishedListener
						 */
					   mHelper.launchPurchaseFlow(SubscriptionTypeActivity.this, ITEM_SKU,10001, mPurchaseFinishedListener, "");
			   }
		   }
	   }
    };
    
	/**
	 * Declaring a  listener on Google's OnIabPurchaseFinishedListener interface.
	 */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
	 = new IabHelper.OnIabPurchaseFinishedListener() {
		// Runs when the flow started with request code 10001 ends. A failure returns at once, and
		// a purchase whose SKU differs from ITEM_SKU is ignored in the same way.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) 
	  {
		   /* A failed purchase is ignored.
		    * if the result is success, then handle accordingly.*/
		   if (result.isFailure()) {
			  return;
		   }
		   else if (purchase.getSku().equals(ITEM_SKU)) {  
		
			   /** 
			   * Successfully bought an item and its sku is matched with the one
			   * that's being bought.
			   * 
			   * Keep the order id and show the success message.
			   */
			   transactionID = purchase.getOrderId();
			   // Reporting to the server waits until the user presses OK in this dialog.
			   showTransactionSuccessMessage("Transaction successful");
		   }
	   } 
	};
     
   /**
    * Declaring a  listener on Google's OnConsumeFinishedListener interface.
    */
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new
    IabHelper.OnConsumeFinishedListener() {
       public void onConsumeFinished(Purchase purchase, IabResult result) {
          result.isSuccess();
       }
    };
    
   /**
    * @desc This message displays a dialog box with ok button when Transaction has completed successfully
    */
    private void showTransactionSuccessMessage(String textMsg){
    	
    	// Declaring variables
    	AlertDialog.Builder messageStringBuilder;
    	AlertDialog alertDialog;
    	
    	// Instantiate AlertDialog.Builder with its constructor
    	messageStringBuilder = new AlertDialog.Builder(this);
    	
    	// Getting the dialog layout by inflating
 		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
 		// The shared alert layout provides both a title and a message; the title view is hidden so
 		// that only the text passed in is shown.
 		View layout = inflater.inflate(R.layout.alert_dialog_view, null);
		TextView title = (TextView) layout.findViewById(R.id.title);
		TextView message = (TextView) layout.findViewById(R.id.message);
		
		// Hiding title text view in alertDialog view 
		title.setVisibility(View.GONE);
		message.setText(textMsg);
		messageStringBuilder.setView(layout);
		
 		// Set Cancelable false so not cancel it by tapping outside. 
		messageStringBuilder.setCancelable(false).setPositiveButton("OK", new DialogInterface.OnClickListener() {
 			// Pressing OK is the only way to leave this non-cancelable dialog, and the only
 			// trigger for reporting the subscription to the server.
 			public void onClick(DialogInterface dialog, int id) {
 					new GetDataForUserSubscribedAsyncTaskClass().execute();
   			}
 		});
 		
 		// Getting custome alert dialog
 		alertDialog = messageStringBuilder.create();

 		// Showing the alert dialog
 		alertDialog.show();
  }
    
    /** 
	 * Overriding 'onDestroy' method of the Activity class.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		//Destoy reference of object to support garbage collection.
		if (mHelper != null) mHelper.dispose();
		// Cleared after dispose so that the released helper is not reused.
		mHelper = null;
	}
	
	/** 
	 * Overriding this method for handling 'Back' key tap operation. 
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is routed through title_left's click handler, so the hardware key and the on-screen
		// Back label navigate the same way; all other keys return false.
		super.onKeyDown(keyCode, event);
		boolean returnFlage = false;
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK){
			title_left.performClick();
			returnFlage = true;
		}
		return returnFlage;
	}
	
	/**
	 * @desc When transaction is done successfully then we need to call webservice UserSubscribed for
	 * 		 updating the values for subscribed values for user on server.
	 *
	 */
	private class GetDataForUserSubscribedAsyncTaskClass extends AsyncTask<String, Void, String> {
	
		/**
		 * Set by doInBackground and read by onPostExecute; null means the server accepted the
		 * request.
		 */
		private String errorMessage = null;
		private ProgressDialog dialog = null;
		
		/** 
		 * Overriding "onPreExecute" method.
		 */
		@Override
		protected void onPreExecute() {
			dialog = new ProgressDialog(SubscriptionTypeActivity.this);
			dialog.setCancelable(false);
			dialog.setTitle("Please wait...");
			dialog.setMessage("Loading...");
			dialog.show();
		}
		/** 
		 * Overriding "doInBackground" method. 
		 */
		@Override
		protected String doInBackground(String... arg) {
			JsonResponse jsonResponse = null;
			String responseStatus = null;
				
			// The request combines the user id, device id and current date and time from
			// CommonMethods with the fields filled by the subscribe button and the purchase
			// listener. A device that is offline gets checkNetMessage and no request is sent.
			try{
				
				if(new CommonMethods(SubscriptionTypeActivity.this).isOnline()){
					jsonResponse = webMethods.userSubscribed(new CommonMethods(SubscriptionTypeActivity.this).getUserID(),subscriptionType,
							subscriptionCategoryType,subscriptionAmount,transactionID,"1",new CommonMethods(SubscriptionTypeActivity.this).getDateAndTime(),
							new CommonMethods(SubscriptionTypeActivity.this).getDeviceID());
					
					if(jsonResponse != null){
						// Only code "200", compared case-insensitively, counts as success. Any
						// other code takes the server's message, and a missing code or a missing
						// response uses the generic responseError string.
						responseStatus = jsonResponse.result.code;
						if(responseStatus != null) {
							if(!responseStatus.equalsIgnoreCase("200")){
								errorMessage =  jsonResponse.result.message;
							}
						}else{
							errorMessage = getString(R.string.responseError);
						}
					}else{
						errorMessage = getString(R.string.responseError);
					}
					
				}else{
					errorMessage = getString(R.string.checkNetMessage);
				}
			}catch(Exception e){
				e.printStackTrace();
			}		
			return errorMessage;
		}

		/** 
		 * Overriding "onPostExecute" method. 
		 */
		@Override
		protected void onPostExecute(String result) {
			// Dismissed first in both branches, so the progress dialog never stays on top of the
			// error message or the next screen.
			dialog.dismiss();
			if(errorMessage != null){
				new CommonMethods(SubscriptionTypeActivity.this).showMessageDialog(errorMessage,null);
			} 
			
			/**
		        * @flow - if userSubscribed completes, open SearchActivity when activityName is 'SearchActivity',
		        * otherwise open ProfileActivity.
		        *  
		        */
			
			else {
				// After a successful report, the user goes back to SearchActivity when that screen
				// opened this one, and otherwise to ProfileActivity; this activity finishes either
				// way.
				if(activityName.equals("SearchActivity")){
				Intent act = new Intent(getApplicationContext(), SearchActivity.class);
				startActivity(act);
				finish();
				} else {
					Intent act = new Intent(getApplicationContext(), ProfileActivity.class);
					startActivity(act);
					finish();
				}
			}
		}
	}
}
