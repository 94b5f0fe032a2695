/*
 * Stand-in for the in-app review manager: requestReviewFlow() requests the review info and
 * launchReviewFlow(activity, info) launches the review flow; both complete at once with success,
 * and no review screen shows.
 */
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public class ReviewManager {
	public Task<ReviewInfo> requestReviewFlow() {
		return new Task<ReviewInfo>(new ReviewInfo());
	}

	public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
		return new Task<Void>(null);
	}
}
