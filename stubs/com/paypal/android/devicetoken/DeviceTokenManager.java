/*
 * setState only records the value; nothing in this class reads it.
 */
package com.paypal.android.devicetoken;

/**
 * Stand-in for the PayPal library's device token manager: only what TokenFetchThread uses. It
 * stores no token and requests none.
 */
public class DeviceTokenManager {
	int state = -1;

	void setState(int state) {
		this.state = state;
	}

	boolean hasStoredToken() {
		return false;
	}

	void requestDeviceToken() {
	}
}
