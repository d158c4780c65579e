/*
 * Two review-flow operations: requestReviewFlow yields a ReviewInfo, which launchReviewFlow then
 * takes along with an Activity.
 */
package app.review;

import android.app.Activity;

import tasks.TaskResult;

import com.google.android.play.core.review.ReviewInfo;

public interface ReviewManager {
    TaskResult<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo);

    TaskResult<ReviewInfo> requestReviewFlow();
}
