/*
 * Stand-in for the billing library's result: b() is the response code (0 OK, 1 user cancelled).
 */
package com.android.billingclient.api;

public class d_2 {
	static final int OK = 0, USER_CANCELED = 1;
	private final int responseCode;

	d_2(int responseCode) {
		this.responseCode = responseCode;
	}

	public int b() {
		return responseCode;
	}
}
