/*
 * Stand-in for the old Market billing observer: the callbacks a registered observer receives,
 * run on the handler it was built with.
 */
package com.pelrevex.CcUtils.InAppPurchases;

import android.app.Activity;
import android.os.Handler;

public abstract class PurchaseObserver {
	final Activity activity;
	final Handler handler;

	public PurchaseObserver(Activity activity, Handler handler) {
		this.activity = activity;
		this.handler = handler;
	}

	public abstract void onBillingSupported(boolean supported);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);
}
