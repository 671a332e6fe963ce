/*
 * Listeners run at once on the calling thread and no billing activity starts, and
 * handleActivityResult always answers false. The purchase is static, so it lasts across tests.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the in-app billing helper (no store here): setup succeeds, the inventory holds no
 * purchase and the purchase flow fails, unless a test's own call to setPurchase gives one.
 */
public class IabHelper {
	private static Purchase purchase = null;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
	}

	/** For tests only: the purchase the next purchase flow ends with (null: unpaid). */
	public static void setPurchase(Purchase paid) {
		purchase = paid;
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory());
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		if (purchase == null) {
			listener.onIabPurchaseFinished(new IabResult(6, "Purchase failed: no billing service."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
		}
	}

	public void dispose() {
	}
}
