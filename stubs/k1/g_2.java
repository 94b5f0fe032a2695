/*
 * Stand-in for the billing library's purchases updated listener.
 */
package k1;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.d_2;

import java.util.List;

public interface g_2 {
	void e(d_2 billingResult, List<Purchase> purchases);
}
