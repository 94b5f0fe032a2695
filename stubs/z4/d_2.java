/*
 * Stand-in for the consent request parameters; the builder a_2 takes the under-age flag with b()
 * and builds with a().
 */
package z4;

public class d_2 {
	public static class a_2 {
		public a_2 b(boolean underAgeOfConsent) {
			return this;
		}

		public d_2 a() {
			return new d_2();
		}
	}
}
