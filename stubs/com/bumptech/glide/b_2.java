/*
 * Stand-in for Glide's entry point: t(context) gives a bitmap request for that context.
 */
package com.bumptech.glide;

import android.content.Context;

public class b_2 {
	public static j_2 t(Context context) {
		return new j_2(context);
	}
}
