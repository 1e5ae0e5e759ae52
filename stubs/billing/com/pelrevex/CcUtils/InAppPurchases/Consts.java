/*
 * Stand-in for the old Market billing constants. The engine reads PurchaseState ordinals
 * (PURCHASED 0, CANCELED 1, RESTORED 2; a user cancel is values().length, 3): keep this order.
 */
package com.pelrevex.CcUtils.InAppPurchases;

public class Consts {
	public static boolean DEBUG = false;

	public enum PurchaseState { PURCHASED, CANCELED, RESTORED }

	public enum ResponseCode { RESULT_OK, RESULT_USER_CANCELED }
}
