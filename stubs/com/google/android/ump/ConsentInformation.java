/*
 * Stand-in for the consent information: requestConsentInfoUpdate(...) answers success later on
 * the main thread; canRequestAds() holds once an update has succeeded in this process. The
 * IABTCF_* preferences are left to the user.
 */
package com.google.android.ump;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public class ConsentInformation {
	public interface OnConsentInfoUpdateSuccessListener {
		void onConsentInfoUpdateSuccess();
	}

	public interface OnConsentInfoUpdateFailureListener {
		void onConsentInfoUpdateFailure(FormError error);
	}

	private static boolean updated;

	public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
			final OnConsentInfoUpdateSuccessListener onSuccess, OnConsentInfoUpdateFailureListener onFailure) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				updated = true;
				onSuccess.onConsentInfoUpdateSuccess();
			}
		});
	}

	public boolean canRequestAds() {
		return updated;
	}
}
