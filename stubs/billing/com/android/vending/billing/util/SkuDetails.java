/*
 * Stand-in for the in-app billing helper's SKU details: the price the store gives.
 */
package com.android.vending.billing.util;

public class SkuDetails {
	private final String price;

	/**
	 * The helper's own SkuDetails parses the store's JSON; this one holds only the price string.
	 */
	SkuDetails(String price) {
		this.price = price;
	}

	public String getPrice() {
		return price;
	}
}
