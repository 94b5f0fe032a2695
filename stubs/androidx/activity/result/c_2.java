/*
 * Stand-in for AndroidX's activity-result launcher: a(input) starts the contract's intent for a
 * result under the request code that ComponentActivity.D gave it.
 */
package androidx.activity.result;

import android.app.Activity;

public class c_2 {
	private final Activity activity;
	private final c.Contract contract;
	private final int requestCode;

	public c_2(Activity activity, c.Contract contract, int requestCode) {
		this.activity = activity;
		this.contract = contract;
		this.requestCode = requestCode;
	}

	public void a(Object input) {
		activity.startActivityForResult(contract.createIntent(activity, input), requestCode);
	}
}
