/*
 * Stand-in for the billing library's product details query: a() gives the builder, b(products)
 * sets the products; b_2 is one product, built with b(id) and c(type).
 */
package com.android.billingclient.api;

import java.util.List;

public class f_2 {
	final List<b_2> products;

	f_2(List<b_2> products) {
		this.products = products;
	}

	public static Builder a() {
		return new Builder();
	}

	public static class Builder {
		private List<b_2> products;

		public Builder b(List<b_2> products) {
			this.products = products;
			return this;
		}

		public f_2 a() {
			return new f_2(products);
		}
	}

	public static class b_2 {
		final String productId;

		b_2(String productId) {
			this.productId = productId;
		}

		public static Builder a() {
			return new Builder();
		}

		public static class Builder {
			private String productId;

			public Builder b(String productId) {
				this.productId = productId;
				return this;
			}

			public Builder c(String productType) {
				return this;
			}

			public b_2 a() {
				return new b_2(productId);
			}
		}
	}
}
