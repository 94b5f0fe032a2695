/*
 * Stand-in for the consent SDK's entry point: getConsentInformation(context) is the consent
 * information; loadAndShowConsentFormIfRequired(activity, listener) would show the consent form
 * when one is required. No consent service is reached, so no form is ever required and the
 * listener hears of no error.
 */
package com.google.android.ump;

import android.app.Activity;
import android.content.Context;

public class UserMessagingPlatform {
	public static ConsentInformation getConsentInformation(Context context) {
		return new ConsentInformation();
	}

	public static void loadAndShowConsentFormIfRequired(Activity activity,
			ConsentForm.OnConsentFormDismissedListener onDismissed) {
		onDismissed.onConsentFormDismissed(null);
	}
}
