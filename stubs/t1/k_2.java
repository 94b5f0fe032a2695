/*
 * Stand-in for Glide's request headers; the builder a_2 adds a header with a(name, value) and
 * builds with c().
 */
package t1;

import java.util.LinkedHashMap;
import java.util.Map;

public class k_2 {
	public final Map<String, String> headers;

	k_2(Map<String, String> headers) {
		this.headers = headers;
	}

	public static class a_2 {
		private final Map<String, String> headers = new LinkedHashMap<String, String>();

		public a_2 a(String name, String value) {
			headers.put(name, value);
			return this;
		}

		public k_2 c() {
			return new k_2(new LinkedHashMap<String, String>(headers));
		}
	}
}
