/*
 * Stand-in for the old Market billing purchase database: open from construction until close.
 */
package com.pelrevex.CcUtils.InAppPurchases;

import android.content.Context;

public class PurchaseDatabase {
	private Context context;

	public PurchaseDatabase(Context context) {
		this.context = context;
	}

	public void close() {
		context = null;
	}
}
