/*
 * Stand-in for AndroidX's activity-result callback: onActivityResult(result) gets the contract's
 * parsed result.
 */
package androidx.activity.result;

public interface ActivityResultCallback<O> {
	void onActivityResult(O result);
}
