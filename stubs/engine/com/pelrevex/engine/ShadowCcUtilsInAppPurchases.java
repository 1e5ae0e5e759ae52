/*
 * Stand-in for the native engine's side of CcUtilsInAppPurchases, recorded by Engine.
 */
package com.pelrevex.engine;

import com.pelrevex.CcUtils.InAppPurchases.CcUtilsInAppPurchases;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(CcUtilsInAppPurchases.class)
public class ShadowCcUtilsInAppPurchases
{
	@Implementation protected static void informItemPurchaseResult(String sku, int result) { Engine.record("informItemPurchaseResult", sku, result); }
}
