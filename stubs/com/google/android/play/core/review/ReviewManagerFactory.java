/* Stand-in for Play Core's review manager factory: every review request and launch succeeds at once. */
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;

import app.review.ReviewManager;
import tasks.TaskResult;

public final class ReviewManagerFactory {

	public static ReviewManager create(final Context context) {
		return new ReviewManager() {
			@Override
			public TaskResult<ReviewInfo> requestReviewFlow() {
				return new TaskResult<ReviewInfo>(true, new ReviewInfo());
			}

			@Override
			public TaskResult<Void> launchReviewFlow(final Activity activity, final ReviewInfo reviewInfo) {
				return new TaskResult<Void>(true, null);
			}
		};
	}
}
