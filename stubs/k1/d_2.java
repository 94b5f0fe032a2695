/*
 * Stand-in for the billing library's connection listener: a(result) when set up, b() when
 * disconnected.
 */
package k1;

public interface d_2 {
	void a(com.android.billingclient.api.d_2 billingResult);

	void b();
}
