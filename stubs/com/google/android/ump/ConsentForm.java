/*
 * Stand-in for the consent form's dismissed listener: the error, or null.
 */
package com.google.android.ump;

public class ConsentForm {
	public interface OnConsentFormDismissedListener {
		void onConsentFormDismissed(FormError formError);
	}
}
