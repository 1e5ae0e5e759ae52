/*
 * Stand-in for the in-app billing helper's inventory: owned purchases and SKU details by SKU.
 */
package com.android.vending.billing.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory {
	final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
	final Map<String, SkuDetails> details = new HashMap<String, SkuDetails>();

	public boolean hasPurchase(String sku) {
		return purchases.containsKey(sku);
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}

	/** null for a SKU the store does not sell. */
	public SkuDetails getSkuDetails(String sku) {
		return details.get(sku);
	}
}
