/*
 * Drives in-app purchases end to end: each test registers gems and Level with prices, buys or
 * restores through the in-memory store, then calls dumpPurchaseEvents and compares what reached
 * the engine's informItemPurchaseResult. Events wait in preferences until a dump delivers them, so
 * storedCount shows what is still pending. Network state, engine start and TestApp.idle decide
 * when queued work and store answers run, so the order of these calls is part of each check.
 */
package com.pelrevex.CcUtils.InAppPurchases;

import static com.pelrevex.CcUtils.InAppPurchases.CcUtilsInAppPurchases.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.vending.billing.util.IabHelper;
import com.brivibex.dfgl.dada.sasdfiu.Main;
import com.brivibex.dfgl.dada.sasdfiu.TestApp;
import com.pelrevex.engine.Engine;

import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchasesTest {
	private Main main;

	@Before
	public void start() {
		main = TestApp.start();
		// The true flag marks gems as consumed after purchase: the paid and restore tests expect
		// gems no longer owned while Level stays owned.
		addFeature("gems", true);
		addFeature("Level", false);
		IabHelper.setPrice("gems", "0.99");
		IabHelper.setPrice("Level", "2.49");
	}

	/** Plays the store's purchase screen: it ends with resultCode, handed back through Main. */
	private void buy(String sku, int resultCode) {
		assertTrue(requestPurchase(sku));
		ShadowActivity activity = shadowOf(main);
		ShadowActivity.IntentForResult started = activity.getNextStartedActivityForResult();
		// The purchase screen must be started with request code 10001; receiveResult returns it
		// with null data, so only resultCode and the store's owned set decide the outcome.
		assertEquals(10001, started.requestCode);
		activity.receiveResult(started.intent, resultCode, null);
		TestApp.idle();
	}

	private static String reported() {
		// Each call becomes "sku=code" from its first two arguments, in call order; no calls give
		// an empty string.
		return Engine.calls("informItemPurchaseResult").stream().map(a -> a[0] + "=" + a[1]).collect(Collectors.joining(" "));
	}

	private int storedCount() {
		return main.getPreferences(0).getInt(PurchaseConfig.PURCHASING_EVENT_COUNT, 0);
	}

	@Test
	public void cancelledAndUnpaidPurchasesReachTheEngineAsCanceledOnlyWhenOnline() {
		// The mixed-case "Gems" must be reported as gems, and the unpaid level buy ends like the
		// cancel: both are expected as code 1.
		buy("Gems", Activity.RESULT_CANCELED);
		buy("level", Activity.RESULT_OK);
		buy("gems", Activity.RESULT_OK);
		TestApp.startEngine();
		// Offline, a dump delivers nothing and keeps all three events for the online dump, which
		// sends them in buy order and empties the stored count.
		TestApp.network(false);
		dumpPurchaseEvents();
		assertEquals("", reported());

		TestApp.network(true);
		dumpPurchaseEvents();
		assertEquals("gems=1 level=1 gems=1", reported());
		assertEquals(0, storedCount());
	}

	@Test
	public void paidPurchasesReachTheEngineAsPurchasedAndConsumablesAreConsumed() {
		IabHelper.markPaid("gems");
		IabHelper.markPaid("level");
		buy("gems", Activity.RESULT_OK);
		buy("level", Activity.RESULT_OK);
		dumpPurchaseEvents();
		assertEquals("gems=0 level=0", reported());
		assertFalse(IabHelper.isOwned("gems"));
		assertTrue(IabHelper.isOwned("level"));
	}

	@Test
	public void restoreRunsOncePerInstallAndReportsOwnedItemsAsRestored() {
		IabHelper.markPaid("gems");
		IabHelper.markPaid("level");
		restoreDatabase();
		TestApp.idle();
		// The second restore must add no reports: each item appears once, and the restore consumes
		// gems as a purchase would.
		restoreDatabase();
		TestApp.idle();
		dumpPurchaseEvents();
		assertEquals("gems=2 level=2", reported());
		assertFalse(IabHelper.isOwned("gems"));

		// A later price query reports what is still owned as bought.
		TestApp.startEngine();
		// This dump finds nothing new; the price query answers only on idle, and the next dump
		// then reports the still-owned level as code 0.
		dumpPurchaseEvents();
		TestApp.idle();
		dumpPurchaseEvents();
		assertEquals("gems=2 level=2 level=0", reported());
	}

	@Test
	public void pricesComeFromTheFirstQueryAfterStartUp() {
		assertNull(getProductPrice("gems"));
		dumpPurchaseEvents();
		TestApp.idle();
		assertNull(getProductPrice("level"));

		TestApp.startEngine();
		dumpPurchaseEvents();
		TestApp.idle();
		assertEquals("0.99", getProductPrice("gems"));
		assertEquals("2.49", getProductPrice("level"));
		// After the query the lower-case name has its price, while "Level" gives an empty string
		// rather than null.
		assertEquals("", getProductPrice("Level"));
	}

	@Test
	public void undeliveredEventsComeBackAfterARestartAndRemovalShiftsLaterOnesDown() {
		IabHelper.markPaid("level");
		buy("gems", Activity.RESULT_CANCELED);
		buy("level", Activity.RESULT_OK);
		buy("gems", Activity.RESULT_OK);
		// Dropping slot 1 from both the stored and in-memory lists removes the level event; after
		// the restart the last gems event has moved down into slot 1, so two remain.
		PurchaseConfig.Instance.removeEvent(1);
		pendingPurchaseEvents.remove(1);

		main = TestApp.start();
		TestApp.idle();
		assertEquals(2, storedCount());
		dumpPurchaseEvents();
		assertEquals("gems=1 gems=1", reported());
		assertEquals(0, storedCount());
	}

	@Test
	public void oldServiceRestoresOnceSupportedAndReportsAUserCancelPastTheLastState() {
		BillingService.markPaid("level");
		PurchaseConfig.Instance = null; // as in a process that never used the new API
		init2(false, false);
		TestApp.idle();
		buy2("gems");
		buy2("level");
		dumpPurchaseEvents();
		// The old service reports owned level as 2 from its restore, the unpaid gems buy as 3,
		// then the level buy as 0, and it leaves prices empty.
		assertEquals("level=2 gems=3 level=0", reported());
		assertEquals(0, storedCount());
		assertEquals("", getProductPrice("gems"));
	}

	private static void buy2(String sku) {
		assertTrue(requestPurchase(sku));
		TestApp.idle();
	}
}
