/*
 * Stand-in for the in-app billing helper's exception: a query the store could not answer.
 */
package com.android.vending.billing.util;

public class IabException extends Exception {
	IabException(String message) {
		super(message);
	}
}
