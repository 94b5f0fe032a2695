/*
 * Stand-in for the Google Mobile Ads banner: a plain grey box of the banner size; loading shows
 * no ad content.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class AdView extends TextView {
	public AdView(Context context) {
		super(context);
		setBackgroundColor(0xFFB0B0B0);
		setTextColor(0xFF202020);
		setGravity(android.view.Gravity.CENTER);
		setText("Ad");
	}

	public void setAdSize(AdSize adSize) {
		setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				adSize.getHeightInPixels(getContext())));
	}

	public void setAdUnitId(String adUnitId) {
	}

	/**
	 * Does nothing in this stub, whereas the SDK requests and shows an ad.
	 */
	public void loadAd(AdRequest request) {
	}

	public void pause() {
	}

	public void resume() {
	}

	public void destroy() {
	}
}
