/*
 * Stand-in for the in-app billing helper's result: a response code, 0 for success.
 */
package com.android.vending.billing.util;

public class IabResult {
	private final int response;

	/**
	 * Keeps no message, unlike the sample helper's IabResult.
	 */
	IabResult(int response) {
		this.response = response;
	}

	public boolean isSuccess() {
		return response == 0;
	}

	public int getResponse() {
		return response;
	}
}
