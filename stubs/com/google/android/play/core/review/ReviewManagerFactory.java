/*
 * Stand-in for the in-app review factory: create(context) is the review manager.
 */
package com.google.android.play.core.review;

import android.content.Context;

public class ReviewManagerFactory {
	public static ReviewManager create(Context context) {
		return new ReviewManager();
	}
}
