/*
 * Stand-in for the billing library's acknowledge parameters: b() gives the builder, b(token) sets
 * the purchase token.
 */
package k1;

public class a_2 {
	private final String purchaseToken;

	a_2(String purchaseToken) {
		this.purchaseToken = purchaseToken;
	}

	public String getPurchaseToken() {
		return purchaseToken;
	}

	public static Builder b() {
		return new Builder();
	}

	public static class Builder {
		private String purchaseToken;

		public Builder b(String purchaseToken) {
			this.purchaseToken = purchaseToken;
			return this;
		}

		/**
		 * Builds without a token; the billing library throws instead.
		 */
		public a_2 a() {
			return new a_2(purchaseToken);
		}
	}
}
