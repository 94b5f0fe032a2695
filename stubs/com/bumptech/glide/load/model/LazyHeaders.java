/*
 * Stand-in for Glide's request headers; the Builder adds a header with addHeader(name, value)
 * and builds with build().
 */
package com.bumptech.glide.load.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class LazyHeaders {
	public final Map<String, String> headers;

	LazyHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public static class Builder {
		private final Map<String, String> headers = new LinkedHashMap<String, String>();

		public Builder addHeader(String name, String value) {
			// A repeated name overwrites here, whereas Glide joins the values with commas.
			headers.put(name, value);
			return this;
		}

		public LazyHeaders build() {
			return new LazyHeaders(new LinkedHashMap<String, String>(headers));
		}
	}
}
