/*
 * Stand-in for the billing library's product details listener.
 */
package k1;

import com.android.billingclient.api.d_2;

import java.util.List;

public interface e_2 {
	void a(d_2 billingResult, List<com.android.billingclient.api.e_2> productDetailsList);
}
