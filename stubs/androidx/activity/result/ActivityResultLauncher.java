/*
 * Stand-in for AndroidX's activity-result launcher: launch(input) starts the contract's intent
 * for a result under the request code that ComponentActivity.registerForActivityResult gave it.
 */
package androidx.activity.result;

import android.app.Activity;

import androidx.activity.result.contract.ActivityResultContract;

public class ActivityResultLauncher<I> {
	private final Activity activity;
	private final ActivityResultContract<I, ?> contract;
	private final int requestCode;

	public ActivityResultLauncher(Activity activity, ActivityResultContract<I, ?> contract, int requestCode) {
		this.activity = activity;
		this.contract = contract;
		this.requestCode = requestCode;
	}

	/**
	 * Always starts the intent, unlike AndroidX, where a contract's synchronous result skips the
	 * launch.
	 */
	public void launch(I input) {
		activity.startActivityForResult(contract.createIntent(activity, input), requestCode);
	}
}
