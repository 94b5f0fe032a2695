/*
 * Stand-in for the billing library's purchase: b() the products, c() the state (1 purchased),
 * d() the token, f() whether it is acknowledged.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public class Purchase {
	private final String productId, token;
	boolean acknowledged;

	Purchase(String productId, String token) {
		this.productId = productId;
		this.token = token;
	}

	public List<String> b() {
		return Collections.singletonList(productId);
	}

	public int c() {
		return 1;
	}

	public String d() {
		return token;
	}

	public boolean f() {
		return acknowledged;
	}
}
