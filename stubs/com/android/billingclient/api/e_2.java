/*
 * Stand-in for the billing library's product details: b() the product id, a() the one-time offer
 * whose a() is its offer token.
 */
package com.android.billingclient.api;

public class e_2 {
	private final String productId;

	e_2(String productId) {
		this.productId = productId;
	}

	public String b() {
		return productId;
	}

	public Offer a() {
		return new Offer("offer-" + productId);
	}

	public static class Offer {
		private final String token;

		Offer(String token) {
			this.token = token;
		}

		public String a() {
			return token;
		}
	}
}
