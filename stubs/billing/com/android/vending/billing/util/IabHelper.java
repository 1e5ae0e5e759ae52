/*
 * Stand-in for the in-app billing helper: the store is kept in memory. Billing is supported and
 * nothing is owned; a SKU is owned (paid) only when a test calls markPaid, until it is consumed.
 * A purchase starts an activity for result and ends in handleActivityResult, as on a device.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IabHelper {
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	static final int OK = 0, ERROR = 6, NOT_OWNED = 8, USER_CANCELLED = -1005;

	/** The store: owned SKUs and the price of each SKU it sells. */
	static final Map<String, Purchase> owned = new HashMap<String, Purchase>();
	static final Map<String, String> prices = new HashMap<String, String>();

	/** A test's call: the user has paid for sku, so it is owned and its purchase succeeds. */
	public static synchronized void markPaid(String sku) {
		owned.put(sku, new Purchase(sku));
	}

	/** A test's call: the store sells sku at price. */
	public static synchronized void setPrice(String sku, String price) {
		prices.put(sku, price);
	}

	public static synchronized boolean isOwned(String sku) {
		return owned.containsKey(sku);
	}

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Context context;
	private boolean setUp;
	private int requestCode;
	private String purchasingSku;
	private OnIabPurchaseFinishedListener purchaseListener;

	/**
	 * The key is ignored here, while the real helper keeps it to verify each purchase's signature.
	 */
	public IabHelper(Context ctx, String base64PublicKey) {
		context = ctx;
	}

	private void checkSetUp() {
		if (!setUp) {
			throw new IllegalStateException("billing helper is not set up");
		}
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		if (context == null) {
			throw new IllegalStateException("billing helper was disposed");
		}
		// Setup only posts its answer to the main looper, succeeding unless disposed; the real
		// helper first binds to the store's billing service.
		handler.post(new Runnable() {
			public void run() {
				setUp = context != null;
				listener.onIabSetupFinished(new IabResult(setUp ? OK : ERROR));
			}
		});
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetUp();
		this.requestCode = requestCode;
		purchasingSku = sku;
		purchaseListener = listener;
		act.startActivityForResult(new Intent("billing.PURCHASE").putExtra("sku", sku), requestCode);
	}

	/** Ends the purchase started with this request code; false for any other result. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// The data intent is ignored: the outcome comes only from resultCode and the owned map,
		// while the real helper reads the response code and purchase JSON from the intent.
		if (requestCode != this.requestCode || purchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		purchaseListener = null;
		Purchase purchase;
		synchronized (IabHelper.class) {
			purchase = owned.get(purchasingSku);
		}
		if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(USER_CANCELLED), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(purchase != null ? OK : ERROR), purchase);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetUp();
		handler.post(new Runnable() {
			public void run() {
				boolean consumed;
				synchronized (IabHelper.class) {
					consumed = purchase != null && owned.remove(purchase.getSku()) != null;
				}
				listener.onConsumeFinished(purchase, new IabResult(consumed ? OK : NOT_OWNED));
			}
		});
	}

	/** Owned purchases, and with querySkuDetails the details of the moreSkus the store sells. */
	public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
		if (!setUp) {
			throw new IabException("billing helper is not set up");
		}
		Inventory inventory = new Inventory();
		synchronized (IabHelper.class) {
			inventory.purchases.putAll(owned);
			if (querySkuDetails && moreSkus != null) {
				for (String sku : moreSkus) {
					if (prices.containsKey(sku)) {
						inventory.details.put(sku, new SkuDetails(prices.get(sku)));
					}
				}
			}
		}
		return inventory;
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus, final QueryInventoryFinishedListener listener) {
		checkSetUp();
		handler.post(new Runnable() {
			public void run() {
				try {
					listener.onQueryInventoryFinished(new IabResult(OK), queryInventory(querySkuDetails, moreSkus));
				} catch (IabException e) {
					listener.onQueryInventoryFinished(new IabResult(ERROR), null);
				}
			}
		});
	}

	public void dispose() {
		setUp = false;
		context = null;
		purchaseListener = null;
	}
}
