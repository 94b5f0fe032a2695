/*
 * Stand-in for the Google Mobile Ads banner size: an anchored adaptive banner as wide as asked and
 * an eighth of that high, kept within 50 to 90 dp.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
	private final int heightDp;

	AdSize(int heightDp) {
		this.heightDp = heightDp;
	}

	public static AdSize getPortraitAnchoredAdaptiveBannerAdSize(Context context, int widthDp) {
		return new AdSize(Math.max(50, Math.min(90, widthDp / 8)));
	}

	public int getHeightInPixels(Context context) {
		return (int)(heightDp * context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
