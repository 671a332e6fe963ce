/*
 * Every hasPurchase query answers false.
 */
package com.example.android.trivialdrivesample.util;

/**
 * Stand-in for the billing helper's inventory: no store here, so it owns nothing.
 */
public class Inventory {

	public boolean hasPurchase(String sku) {
		return false;
	}
}
