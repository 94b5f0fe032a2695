/*
 * Stand-in for the billing library's purchases query parameters: a() gives the builder, b(type)
 * sets the product type.
 */
package k1;

public class h_2 {
	public static Builder a() {
		return new Builder();
	}

	public static class Builder {
		/**
		 * Type is ignored; the billing library keeps it.
		 */
		public Builder b(String productType) {
			return this;
		}

		public h_2 a() {
			return new h_2();
		}
	}
}
