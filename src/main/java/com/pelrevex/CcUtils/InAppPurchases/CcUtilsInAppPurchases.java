/*
 * Bridges Android in-app billing to native code by turning every purchase, cancel, restore and
 * inventory result into a PendingPurchaseEvent. The IabHelper backend (useNewAPI) reports through
 * async listeners, while the BillingService backend reports through CcPurchaseObserver. Each event
 * is saved to the activity preferences by PurchaseConfig and appended to pendingPurchaseEvents.
 * dumpPurchaseEvents later drains that queue into informItemPurchaseResult and removes each saved
 * slot, so undelivered events survive a restart and are reloaded by the PurchaseConfig
 * constructor. init2 must run first, because it creates PurchaseConfig.Instance and the chosen
 * backend, and addFeature must run before queryInventory can fill prices.
 */
package com.pelrevex.CcUtils.InAppPurchases;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.android.vending.billing.util.IabException;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.pelrevex.CcUtils.CcUtils;
import com.pelrevex.CcUtils.KeyType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class CcUtilsInAppPurchases extends CcUtils {

	/**
	 * Wraps a purchase request to be pumped into C-land
	 * so that the native side can handle an InAppPurchase
	 * event at a well defined point on the timeline.
	 */
	public static native void informItemPurchaseResult(String sku, int result);

	/**
	 * When true, requestPurchase buys staticResponseSku instead of the real SKU, and result
	 * handlers map that SKU back to pendingSku.
	 */
	public static boolean useStaticResponsesOnInAppPurchases = false;
	public final static String DB_INITIALIZED = "db_initialized";
	/**
	 * Lowercased SKU of the latest requestPurchase; it labels failure and cancel events, whose
	 * callbacks are not read for a SKU, and replaces the test SKU in static mode.
	 */
	static String pendingSku;
	final static String staticResponseSku = "android.test.purchased";
	static boolean isBillingSupported = false;
	/**
	 * Set by restoreDatabase and cleared by requestPurchase; in the old backend it makes PURCHASED
	 * callbacks be queued as RESTORED and drops other states.
	 */
	public static boolean awaitingRestoreTransactions = false;
	/**
	 * Stops overlapping async inventory queries; only the query's completion callback clears it,
	 * on success and on failure.
	 */
	public static boolean queryingInventory = false;

	/**
	 * Queue of results not yet delivered to native code; index k must match persisted slot k,
	 * because removeEvent copies list entries into the shifted slots. Writers here lock
	 * CcUtils.context, except exportEvent, which locks activity.
	 */
	static public ArrayList<PendingPurchaseEvent> pendingPurchaseEvents = new ArrayList<PendingPurchaseEvent>();

	/**
	 * Persists pending purchase events in the activity preferences.
	 */
	public static class PurchaseConfig
	{
		/**
		 * Assigned by the constructor and again by init2; its monitor serializes reads and writes
		 * of the preference slots.
		 */
		public static PurchaseConfig Instance;
	    /**
	     * Events are stored as a count plus keys with the slot index appended, e.g. slot 0 uses
	     * purchasing_event_sku0 and purchasing_event_status0.
	     */
	    public final static String PURCHASING_EVENT_COUNT = "purchasing_event_count";
		public final static String PURCHASING_EVENT_SKUX = "purchasing_event_sku";
		public final static String PURCHASING_EVENT_STATUSX = "purchasing_event_status";

		/**
		 * Reloads every persisted slot into the in-memory queue; each construction appends, it
		 * does not clear the list first.
		 */
		public PurchaseConfig()
		{
			Instance = this;
			final SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
			int count = prefs.getInt(PURCHASING_EVENT_COUNT, 0);
			for(int i = 0; i < count; i++)
			{
				exportEvent(i);
			}
		}

		/**
		 * Copies slot i into the queue; a missing key yields an empty SKU or status 0.
		 */
		public void exportEvent(int i)
		{
            synchronized (Instance){
				final SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
				PendingPurchaseEvent Event = new PendingPurchaseEvent();
				Event.Sku = prefs.getString(PURCHASING_EVENT_SKUX + i, "");
				Event.Status = prefs.getInt(PURCHASING_EVENT_STATUSX + i, 0);
                synchronized (activity)
                {
                    pendingPurchaseEvents.add(Event);
                }
			}
		}

		/**
		 * Appends at slot count and then increments it, e.g. count 2 writes sku2/status2 and
		 * stores 3; the caller adds the same event to the list itself.
		 */
		public void registerEvent(PendingPurchaseEvent Event)
		{
            synchronized (Instance){
                final SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                int count = prefs.getInt(PURCHASING_EVENT_COUNT, 0);
                editor.putString(PURCHASING_EVENT_SKUX + count, Event.Sku);
                editor.putInt(PURCHASING_EVENT_STATUSX + count, Event.Status);

                count = count + 1;
                editor.putInt(PURCHASING_EVENT_COUNT, count);
                editor.commit();
            }
		}

		/**
		 * Shifts every slot after i down by one using list values, then decrements the count, e.g.
		 * count 3 and i 0 copies list entries 1 and 2 into slots 0 and 1 and stores 2. The old
		 * last slot stays in preferences but lies beyond the count; callers must call this before
		 * removing the list entry.
		 */
		public void removeEvent(int i)
		{
            synchronized (Instance){
                final SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                int count = prefs.getInt(PURCHASING_EVENT_COUNT, 0);

                for (int k = 0; k < count; k++)
                {
                    if (k > i)
                    {
                        editor.putString(PURCHASING_EVENT_SKUX + (k-1), pendingPurchaseEvents.get(k).Sku);
                        editor.putInt(PURCHASING_EVENT_STATUSX + (k-1), pendingPurchaseEvents.get(k).Status);
                    }
                }
                count = count - 1;
                editor.putInt(PURCHASING_EVENT_COUNT, count);
                editor.commit();
            }
		}
	}

	static IabHelper Helper = null;
	static boolean useNewAPI = false;

	/**
	 * Does nothing unless a Base64 key is available, leaving Helper, billingService and
	 * PurchaseConfig.Instance unset. The new backend sets up asynchronously, so isBillingSupported
	 * stays false until the setup callback succeeds; the old one registers the observer, opens the
	 * database and checks support synchronously.
	 */
	public static void init2(boolean _useNewAPI, boolean useStaticResponses)
	{
		useNewAPI = _useNewAPI;
		String Base64Key = activityInterface.getKey(KeyType.Base64);
		if(Base64Key != null)
		{
			BASE64_PUBLIC_KEY = Base64Key;
			Assert(BASE64_PUBLIC_KEY != null);
			useStaticResponsesOnInAppPurchases = useStaticResponses;
			PurchaseConfig.Instance = new PurchaseConfig();
			if(useNewAPI)
			{
				Helper = new IabHelper(activity, Base64Key);
				Helper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
					public void onIabSetupFinished(IabResult result) {
						isBillingSupported = result.isSuccess();
					}
				});
			}
			else
			{
				// Ties the old backend's debug logging to non-release builds.
				Consts.DEBUG = !isReleaseBuild;
				purchaseObserver = new CcPurchaseObserver(updater);
				ResponseHandler.register(purchaseObserver);

				purchaseDatabase = new PurchaseDatabase(CcUtils.context);

				billingService = new BillingService();
				billingService.setContext(CcUtils.context);

				isBillingSupported = billingService.checkBillingSupported();
			}
		}
	}

	public static void onPause()
	{

	}

	public static void onResume()
	{

	}

	public static void onStop()
	{

	}

	/**
	 * Releases whichever backend init2 created; the old-backend branch expects the observer,
	 * database and service to exist.
	 */
	public static void onDestroy()
	{
		if(useNewAPI)
		{
			if (Helper != null) {
				Helper.dispose();
				Helper = null;
			}
		}
		else
		{
			ResponseHandler.unregister(purchaseObserver);
            purchaseDatabase.close();
            billingService.unbind();
			Intent i = new Intent(CcUtils.context, BillingService.class);
			activity.stopService(i);
		}

	}

	/**
	 * Runs a restore once per preferences store: the flag is saved before the restore starts, so a
	 * later call skips it even if this restore fails. The new backend posts queryInventory(true)
	 * so owned items are queued as RESTORED.
	 */
	public static void restoreDatabase()
	{
		SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
		boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);

		if(!initialized)
		{
			prefs.edit().putBoolean(DB_INITIALIZED, true).commit();
			awaitingRestoreTransactions = true;
			if(useNewAPI)
			{
                updater.post(new Runnable() {
                    public void run() {
                        queryInventory(true);
                    }
                });
			}
			else
			{
				billingService.restoreTransactions();
			}
		}
	}

	/**
	 * Needs both backend support and a network connection at the moment of the call.
	 */
	public static boolean isBillingSupported()
	{
		return isBillingSupported && hasNetworkConnection();
	}

	public static boolean initedPrices = false;

	/**
	 * Delivers queued results when billing is usable. It also starts the first price query once
	 * startup ends; setting initedPrices before posting keeps it to one query per run.
	 */
	public static void dumpPurchaseEvents()
	{
		if(isBillingSupported())
		{
			if(testingPurchaseConfig == true)
			{
				if(attemptedPurchase)
				{
					// Crashes on purpose after a purchase attempt when testingPurchaseConfig is
					// set, so the next start only has the events PurchaseConfig persisted.
					triggerCrash();
				}
			}
			if(!startingUp)
			{
				if(initedPrices == false)
				{
					initedPrices = true;
					updater.post(new Runnable() {
						public void run() {
							queryInventory(false);
						}
					});
				}
			}

            synchronized (CcUtils.context)
            {
    			// Delivers the head first, then removeEvent(0) rewrites slots from the list, and
    			// only then drops the list entry, keeping list and slots aligned.
    			while (pendingPurchaseEvents.size() > 0) {
    				informItemPurchaseResult(pendingPurchaseEvents.get(0).Sku, pendingPurchaseEvents.get(0).Status);
    				PurchaseConfig.Instance.removeEvent(0);
    				pendingPurchaseEvents.remove(0);
    			}
                pendingPurchaseEvents.clear();
            }
		}
	}

	/**
	 * One product registered by addFeature; Price is filled only by a successful new-backend
	 * inventory query.
	 */
	static class Feature{
		public Feature() {
			consumable = false;
		}

        public String Price;
		public String Sku;
        public String SkuLowercase;
        public boolean consumable;
	}

	/**
	 * Looks up by the exact key, and featureMap keys are lowercase; Price is null until an
	 * inventory query fills it, and the old backend always gets "".
	 */
	public static String getProductPrice(String Sku)
	{
		if(useNewAPI)
		{
			if(featureMap.containsKey(Sku))
			{
				return featureMap.get(Sku).Price;
			}
		}
		return "";
	}

	public static TreeMap<String, Feature> featureMap = new TreeMap<String, Feature>();

	/**
	 * Keyed by lowercase SKU, so adding the same SKU in another case replaces the earlier entry.
	 */
	public static void addFeature(String Sku, boolean consumable) {
		Feature F = new Feature();
		F.Sku = Sku;
        F.SkuLowercase = Sku.toLowerCase();
        F.consumable = consumable;
		featureMap.put(F.SkuLowercase, F);
	}

	/**
	 * Returns whether the request was launched, not whether it succeeded; the outcome arrives
	 * later as a queued event.
	 */
	public static boolean requestPurchase(String Sku)
	{
		awaitingRestoreTransactions = false;
        pendingSku = Sku.toLowerCase();

		if (useStaticResponsesOnInAppPurchases)
		{
			Sku = staticResponseSku;
		}

		attemptedPurchase = true;
		// Captured after substitution, so in static mode it holds the test SKU.
		final String originalSku = Sku;
		boolean worked = false;
		if(useNewAPI)
		{
			try {
				Helper.launchPurchaseFlow(activity, Sku, 10001, new IabHelper.OnIabPurchaseFinishedListener() {
					public void onIabPurchaseFinished(IabResult result, final Purchase info) {
						if (result.isSuccess()) {
							String itemId = info.getSku();
							if( !isReleaseBuild)
							{
								Log.d("CcUtils InAppPurchases", "Purchased '" + itemId + "' (Pending Sku is '" + pendingSku + "').");
							}
							// A static test purchase is reported under the SKU the caller asked
							// for.
							if (useStaticResponsesOnInAppPurchases && itemId.compareTo(staticResponseSku) == 0)
							{
								itemId = pendingSku;
							}

							final String actualItemId = itemId;
							synchronized (context)
							{
								PendingPurchaseEvent Event = new PendingPurchaseEvent();
								Event.Sku = itemId;
								Event.Status = Consts.PurchaseState.PURCHASED.ordinal();
								PurchaseConfig.Instance.registerEvent(Event);
								pendingPurchaseEvents.add(Event);
							}


							// Test purchases and consumable features are consumed right after
							// being queued, so they can be bought again.
							if(info.getSku().compareTo(staticResponseSku) == 0 || (featureMap.get(itemId) != null && featureMap.get(itemId).consumable ) ) {
								updater.post(new Runnable() {
									public void run() {
										// Consume the product from the UI thread.
										Helper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {
											public void onConsumeFinished(Purchase purchase, IabResult result) {
												if( !isReleaseBuild)
												{
													Log.d("CcUtils InAppPurchase", "Trying to consume '" + actualItemId + "': " + (result.isSuccess() ? "OK" : "Failed"));
												}
											}
										});
									}
								});
							}

						} else if (result.getResponse() == -1005) {
							// The user cancelled the purchase flow.
							Context context = CcUtils.context;
							synchronized (context) {
								PendingPurchaseEvent Event = new PendingPurchaseEvent();
								Event.Sku = pendingSku;
								Event.Status = Consts.PurchaseState.CANCELED.ordinal();
								PurchaseConfig.Instance.registerEvent(Event);
								pendingPurchaseEvents.add(Event);
							}

						} else {
							// Failures other than cancel are queued as CANCELED under pendingSku.
							final String itemId = pendingSku;
							if( !isReleaseBuild)
							{
								Log.d("CcUtils InAppPurchases", "Failed to purchase '" + pendingSku + "'.");
							}
							synchronized (context)
							{
								PendingPurchaseEvent Event = new PendingPurchaseEvent();
								Event.Sku = itemId;
								Event.Status = Consts.PurchaseState.CANCELED.ordinal();
								PurchaseConfig.Instance.registerEvent(Event);
								pendingPurchaseEvents.add(Event);
							}


							// For a test or consumable SKU, the owned purchase is fetched with a
							// synchronous inventory query on the updater thread and then consumed.
							if(originalSku.compareTo(staticResponseSku) == 0 || (featureMap.get(itemId) != null && featureMap.get(itemId).consumable ) ) {
								updater.post(new Runnable() {
									public void run() {
										// Consume the product from the UI thread.
										try {
											ArrayList<String> Skus = new ArrayList<String>();
											Skus.add(originalSku.compareTo(staticResponseSku) == 0 ? staticResponseSku : originalSku);
											Inventory i = Helper.queryInventory(true, Skus);
											Helper.consumeAsync(i.getPurchase(originalSku.compareTo(staticResponseSku) == 0 ? staticResponseSku : originalSku), new IabHelper.OnConsumeFinishedListener() {
												public void onConsumeFinished(Purchase purchase, IabResult result) {
													if( !isReleaseBuild)
													{
													 	Log.d("CcUtils InAppPurchase", "Trying to consume '" + itemId + "': " + (result.isSuccess() ? "OK" : "Failed"));
													}
												}
											});
										} catch (IabException e) {
											e.printStackTrace();
										}
									}
								});
							}
						}
					}
				}, "");
				// Only means launchPurchaseFlow returned without throwing.
				worked =  true;
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			// The old backend takes the lowercased SKU, or the test SKU in static mode.
			worked = billingService.requestPurchase(Sku.toLowerCase(), null);
		}
		return worked;
	}

	/**
	 * restoring picks RESTORED rather than PURCHASED as the status of owned items; a call made
	 * while a query is running is dropped.
	 */
	public static void queryInventory(final boolean restoring)
	{
		if(useNewAPI)
        {
            if(!queryingInventory)
            {
                queryingInventory = true;

				if(!isReleaseBuild)
				{
					Log.d("CcUtils InAppPurchases", "Query Inventory starting!");
				}
                ArrayList<String> Skus = new ArrayList<String>();
                for(Map.Entry<String, Feature> Entry1 : featureMap.entrySet())
                {
                    // Queries use the original-case SKU, while ownership checks below use the
                    // lowercase one.
                    Skus.add(Entry1.getValue().Sku);
                    if(!isReleaseBuild)
                    {
                        Log.d("CcUtils InAppPurchases", "Added Sku '" +  Entry1.getValue().Sku + "'");
                    }
                }

                Helper.queryInventoryAsync(true, Skus, new IabHelper.QueryInventoryFinishedListener() {
                    @Override
                    public void onQueryInventoryFinished(final IabResult result, final Inventory inventory)
                    {

						if(!isReleaseBuild)
						{
							Log.d("CcUtils InAppPurchases", "Inventory Query finished!");
						}
                        if (result.isSuccess())
                        {
                            Iterator<Map.Entry<String, Feature>> iterator = featureMap.entrySet().iterator();
                            while (iterator.hasNext())
                            {
                                Map.Entry<String, Feature> Entry2 = iterator.next();
								final Feature feature = Entry2.getValue();
								if(!isReleaseBuild)
								{
									Log.d("CcUtils InAppPurchases", "Inventory has Sku '" +  feature.Sku + "': " + inventory.hasPurchase(feature.SkuLowercase));
								}
								// Every registered feature gets its price from the details fetched
								// for its original-case SKU.
								feature.Price = inventory.getSkuDetails(feature.Sku).getPrice();
								if (inventory.hasPurchase(feature.SkuLowercase))
                                {
									synchronized (context)
									{
										PendingPurchaseEvent Event = new PendingPurchaseEvent();
										Event.Sku = feature.SkuLowercase;
										Event.Status = restoring ? Consts.PurchaseState.RESTORED.ordinal() : Consts.PurchaseState.PURCHASED.ordinal();
										PurchaseConfig.Instance.registerEvent(Event);
										pendingPurchaseEvents.add(Event);
									}

                                    // An owned consumable is queued and then consumed, so each
                                    // later query reports it again only if it was bought again.
                                    if (feature.consumable) {
                                        updater.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                // Consume the product from the UI thread.
                                                Helper.consumeAsync(inventory.getPurchase(feature.SkuLowercase), new IabHelper.OnConsumeFinishedListener() {
                                                    public void onConsumeFinished(Purchase purchase, IabResult result) {
                                                        if (result.isSuccess()) {}
													}
                                                });
                                            }
                                        });
                                    }
                                }
                            }
                        }
                        else
						{
							if(!isReleaseBuild)
							{
								Log.d("CcUtils InAppPurchases", "Failed to query inventory!");
							}
						}

                        // Reset after both branches so the next query can start.
                        queryingInventory = false;
                    }
                });
            }
        }
	}

	/**
	 * Together these trigger the test crash in dumpPurchaseEvents; requestPurchase sets
	 * attemptedPurchase.
	 */
	public static boolean testingPurchaseConfig = false;
	public static boolean attemptedPurchase = false;


	/**
	 * Old-backend objects, created only by init2 when useNewAPI is false.
	 */
	public static CcPurchaseObserver purchaseObserver = null;
	public static BillingService billingService = null;
	public static PurchaseDatabase purchaseDatabase = null;

	/**
	 * A {@link PurchaseObserver} is used to get callbacks when Android Market sends
	 * messages to this application.
	 */
	static class CcPurchaseObserver extends PurchaseObserver {
		public CcPurchaseObserver(Handler handler) {
			super(CcUtils.activity, handler);
		}

		@Override
		public void onBillingSupported(boolean supported)
		{
			if (Consts.DEBUG) {
				Log.i("CcPurchaseObserver", "supported: " + supported);
			}

			// Support reported by the service starts the one-time restore.
			if(supported)
			{
				restoreDatabase();
			}
		}

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
                                          int quantity, long purchaseTime, String developerPayload) {
            if (Consts.DEBUG)
            {
                Log.i("CcPurchaseObserver", "onPurchaseStateChange() itemId: " + itemId + " " + purchaseState + "; awaitingRestoreTransactions: " + (awaitingRestoreTransactions ? "YES" : "NO"));
            }

            if (useStaticResponsesOnInAppPurchases && itemId.compareTo(staticResponseSku) == 0)
			{
				itemId = pendingSku;
			}

            // During a restore only PURCHASED items are queued, as RESTORED; other states are
            // dropped.
            if(awaitingRestoreTransactions)
            {
                if (purchaseState == Consts.PurchaseState.PURCHASED)
                {
					synchronized (context)
					{
						PendingPurchaseEvent Event = new PendingPurchaseEvent();
						Event.Sku = itemId;
						Event.Status = Consts.PurchaseState.RESTORED.ordinal();
						PurchaseConfig.Instance.registerEvent(Event);
						pendingPurchaseEvents.add(Event);
					}
                }
            }
            else
            {
				Context context = CcUtils.context;
				synchronized (context)
				{
					PendingPurchaseEvent Event = new PendingPurchaseEvent();
					Event.Sku = itemId;
					// Outside a restore the state's ordinal is passed through as the status.
					Event.Status = purchaseState.ordinal();
					PurchaseConfig.Instance.registerEvent(Event);
					pendingPurchaseEvents.add(Event);
				}

            }
        }

        @Override
		public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
				Consts.ResponseCode responseCode) {
			if (Consts.DEBUG) {
				Log.d("CcPurchaseObserver", request.mProductId + ": " + responseCode);
			}

			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				if (Consts.DEBUG) {
					Log.i("CcPurchaseObserver", "purchase was successfully sent to server");
				}
			}
			else
			{
				if (Consts.DEBUG) {
					Log.i("CcPurchaseObserver", "purchase failed");
				}

				synchronized(context)
				{
                    PendingPurchaseEvent Event = new PendingPurchaseEvent();
                    Event.Sku = pendingSku;
                    // A user cancel gets a status one past the last PurchaseState ordinal,
                    // distinct from every state; other failures become CANCELED.
                    Event.Status = responseCode == Consts.ResponseCode.RESULT_USER_CANCELED ? Consts.PurchaseState.values().length : Consts.PurchaseState.CANCELED.ordinal();
                    PurchaseConfig.Instance.registerEvent(Event);
                    pendingPurchaseEvents.add(Event);
				}
			}
		}

		@Override
		public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
				Consts.ResponseCode responseCode) {
			// Saves the flag again after a successful restore; restoreDatabase already saved it
			// before starting.
			if (responseCode == Consts.ResponseCode.RESULT_OK) {
				if (Consts.DEBUG) {
					Log.d("CcPurchaseObserver", "completed RestoreTransactions request");
				}
				// Update the shared preferences so that we don't perform
				// a RestoreTransactions again.
				SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = prefs.edit();
				edit.putBoolean(DB_INITIALIZED, true);
				edit.commit();
			} else {
				if (Consts.DEBUG) {
					Log.d("CcPurchaseObserver", "RestoreTransactions error: " + responseCode);
				}
			}
		}
	}
	/**
	 * The new backend needs the activity result forwarded so the purchase-flow listener in
	 * requestPurchase fires.
	 */
	public static void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if(useNewAPI)
		{
			Helper.handleActivityResult(requestCode, resultCode, data);
		}
	}
}
