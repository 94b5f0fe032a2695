/*
 * Stand-in for the consent SDK's entry point: a(context) is the consent information; b(activity,
 * listener) would show the consent form when one is required. No consent service is reached, so
 * no form is ever required and the listener hears of no error.
 */
package z4;

import android.app.Activity;
import android.content.Context;

public class f_2 {
	public static c_2 a(Context context) {
		return new c_2();
	}

	public static void b(Activity activity, b_2 onDismissed) {
		onDismissed.a(null);
	}
}
