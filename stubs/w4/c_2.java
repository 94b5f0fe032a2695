/*
 * Stand-in for the in-app review manager: a() requests the review info and b(activity, info)
 * launches the review flow; both complete at once with success, and no review screen shows.
 */
package w4;

import android.app.Activity;

import z3.i_2;

public class c_2 {
	public i_2 a() {
		return new i_2(new b_2());
	}

	public i_2 b(Activity activity, b_2 reviewInfo) {
		return new i_2(null);
	}
}
