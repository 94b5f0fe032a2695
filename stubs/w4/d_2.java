/*
 * Stand-in for the in-app review factory: a(context) is the review manager.
 */
package w4;

import android.content.Context;

public class d_2 {
	public static c_2 a(Context context) {
		return new c_2();
	}
}
