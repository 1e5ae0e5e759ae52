/*
 * Stand-in for the old Market billing service: the store is kept in memory. Billing is supported
 * and nothing is owned; a purchase comes back user-cancelled unless a test's own call marked its
 * SKU paid. Answers go through ResponseHandler. Requests fail once unbound.
 */
package com.pelrevex.CcUtils.InAppPurchases;

import android.content.Context;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class BillingService {
	public static class RequestPurchase {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public static class RestoreTransactions {
	}

	/** SKUs the user has paid for, in the order paid. */
	static final Set<String> paid = new LinkedHashSet<String>();

	/** A test's call: the user has paid for sku. */
	public static synchronized void markPaid(String sku) {
		paid.add(sku);
	}

	private Context context;

	public void setContext(Context context) {
		this.context = context;
	}

	public boolean checkBillingSupported() {
		if (context == null) {
			return false;
		}
		ResponseHandler.answer(o -> o.onBillingSupported(true));
		return true;
	}

	public boolean requestPurchase(final String productId, final String developerPayload) {
		if (context == null) {
			return false;
		}
		final RequestPurchase request = new RequestPurchase(productId);
		final boolean isPaid;
		synchronized (BillingService.class) {
			isPaid = paid.contains(productId);
		}
		ResponseHandler.answer(o -> o.onRequestPurchaseResponse(request,
				isPaid ? Consts.ResponseCode.RESULT_OK : Consts.ResponseCode.RESULT_USER_CANCELED));
		if (isPaid) {
			final long time = System.currentTimeMillis();
			ResponseHandler.answer(o -> o.onPurchaseStateChange(Consts.PurchaseState.PURCHASED, productId, 1, time, developerPayload));
		}
		return true;
	}

	/** Reports each paid SKU as PURCHASED, then the end of the restore. */
	public void restoreTransactions() {
		if (context == null) {
			return;
		}
		final List<String> owned;
		synchronized (BillingService.class) {
			owned = new ArrayList<String>(paid);
		}
		for (final String sku : owned) {
			ResponseHandler.answer(o -> o.onPurchaseStateChange(Consts.PurchaseState.PURCHASED, sku, 1, 0, null));
		}
		ResponseHandler.answer(o -> o.onRestoreTransactionsResponse(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK));
	}

	public void unbind() {
		context = null;
	}
}
