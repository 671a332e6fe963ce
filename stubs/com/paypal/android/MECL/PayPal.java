/*
 * Every getInstance call returns one instance made at class load.
 */
package com.paypal.android.MECL;

import android.content.Context;

/**
 * Stand-in for the PayPal library's entry point: only what TokenFetchThread calls. No payment
 * service here, so it holds no context and no token.
 */
public class PayPal {
	private static final PayPal instance = new PayPal();

	public static PayPal getInstance() {
		return instance;
	}

	public Context getParentContext() {
		return null;
	}

	public void receivedDeviceReferenceToken(String token) {
	}

	public void couldNotFetchDeviceReferenceToken() {
	}
}
