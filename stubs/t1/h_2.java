/*
 * Stand-in for Glide's URL model: an http(s) URL and the headers sent with it.
 */
package t1;

public class h_2 {
	public final String url;
	public final k_2 headers;

	public h_2(String url, k_2 headers) {
		this.url = url;
		this.headers = headers;
	}
}
