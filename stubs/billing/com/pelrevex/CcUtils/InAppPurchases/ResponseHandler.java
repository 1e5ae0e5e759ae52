/*
 * Stand-in for the old Market billing response handler: passes the billing service's answers to
 * the registered observer, on the observer's handler. With no observer an answer is dropped.
 */
package com.pelrevex.CcUtils.InAppPurchases;

public class ResponseHandler {
	interface Answer {
		void deliver(PurchaseObserver observer);
	}

	private static PurchaseObserver observer;

	public static synchronized void register(PurchaseObserver purchaseObserver) {
		observer = purchaseObserver;
	}

	public static synchronized void unregister(PurchaseObserver purchaseObserver) {
		if (observer == purchaseObserver) {
			observer = null;
		}
	}

	static synchronized void answer(final Answer answer) {
		final PurchaseObserver to = observer;
		if (to != null) {
			to.handler.post(new Runnable() {
				public void run() {
					answer.deliver(to);
				}
			});
		}
	}
}
