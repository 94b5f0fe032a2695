/*
 * Stand-in for AndroidX's PreferenceManager: a(context) is the default shared preferences.
 */
package h0;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class b_2 {
	public static SharedPreferences a(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}
}
