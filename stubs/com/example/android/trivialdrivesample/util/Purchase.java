/*
 * Built from sku and order id, not parsed JSON.
 */
package com.example.android.trivialdrivesample.util;

/**
 * Stand-in for the billing helper's purchase: the item bought and the store's order id.
 */
public class Purchase {
	private final String sku;
	private final String orderId;

	public Purchase(String sku, String orderId) {
		this.sku = sku;
		this.orderId = orderId;
	}

	public String getSku() {
		return sku;
	}

	public String getOrderId() {
		return orderId;
	}
}
