/*
 * Holds one queued purchase result: its SKU and integer status code.
 */
package com.pelrevex.CcUtils.InAppPurchases;

class PendingPurchaseEvent {
    public PendingPurchaseEvent() {

    }

    String Sku;
    int Status;
}
