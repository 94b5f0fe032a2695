/*
 * Stand-in for Glide's URL model: an http(s) URL and the headers sent with it.
 */
package com.bumptech.glide.load.model;

public class GlideUrl {
	public final String url;
	public final LazyHeaders headers;

	public GlideUrl(String url, LazyHeaders headers) {
		this.url = url;
		this.headers = headers;
	}
}
