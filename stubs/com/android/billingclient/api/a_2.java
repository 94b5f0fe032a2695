/*
 * Stand-in for the billing library's client. No store is reached: the connection succeeds, the
 * queried products are offered, and a purchase flow ends cancelled, so nothing is ever bought.
 * Only a test's own call to recordPurchase adds a purchase, which later queries then return.
 * Every answer comes later on the main thread.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class a_2 {
	private static final List<Purchase> purchases = new ArrayList<Purchase>();
	private final Handler main = new Handler(Looper.getMainLooper());
	private final k1.g_2 purchasesListener;

	a_2(k1.g_2 purchasesListener) {
		this.purchasesListener = purchasesListener;
	}

	/** For tests alone: records a paid purchase of the product, or with null forgets all. */
	public static void recordPurchase(String productId) {
		if (productId == null) purchases.clear();
		else purchases.add(new Purchase(productId, "token-" + productId));
	}

	public static Builder c(Context context) {
		return new Builder();
	}

	public static class Builder {
		private k1.g_2 listener;

		public Builder c(k1.g_2 listener) {
			this.listener = listener;
			return this;
		}

		public Builder b() {
			return this;
		}

		public a_2 a() {
			return new a_2(listener);
		}
	}

	public void f(final k1.d_2 listener) {
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.a(new d_2(d_2.OK));
			}
		});
	}

	public void e(k1.h_2 params, final k1.f_2 listener) {
		final List<Purchase> found = new ArrayList<Purchase>(purchases);
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.a(new d_2(d_2.OK), found);
			}
		});
	}

	public void d(f_2 params, final k1.e_2 listener) {
		final List<e_2> details = new ArrayList<e_2>();
		for (f_2.b_2 product : params.products)
			details.add(new e_2(product.productId));
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.a(new d_2(d_2.OK), details);
			}
		});
	}

	public d_2 b(Activity activity, c_2 params) {
		main.post(new Runnable() {
			@Override
			public void run() {
				purchasesListener.e(new d_2(d_2.USER_CANCELED), null);
			}
		});
		return new d_2(d_2.OK);
	}

	public void a(final k1.a_2 params, final k1.b_2 listener) {
		for (Purchase purchase : purchases)
			if (purchase.d().equals(params.getPurchaseToken())) purchase.acknowledged = true;
		main.post(new Runnable() {
			@Override
			public void run() {
				listener.a(new d_2(d_2.OK));
			}
		});
	}
}
